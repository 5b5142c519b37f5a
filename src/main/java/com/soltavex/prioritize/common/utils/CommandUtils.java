package com.soltavex.prioritize.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an outside command in a folder and hands back its exit code and standard output.
 */
public class CommandUtils {
    private static final Logger logger = LoggerFactory.getLogger(CommandUtils.class);

    private static final long DEFAULT_TIMEOUT_MINUTES = 5;

    public static CmdResponse executeCommand(File directory, List<String> command) throws IOException, InterruptedException {
        // No extra environment and a five minute limit.
        return executeCommand(directory, command, new HashMap<>(), DEFAULT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * The environment's variables are added to this process' own. Output goes through temporary
     * files, so a command writing much cannot block on a full pipe; a command still running at
     * the timeout is killed and fails with an IOException.
     */
    public static CmdResponse executeCommand(File directory, List<String> command, Map<String, String> environment,
                                             long timeout, TimeUnit unit) throws IOException, InterruptedException {
        Path stdout = Files.createTempFile("command-", ".out");
        Path stderr = Files.createTempFile("command-", ".err");
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command).directory(directory)
                    .redirectOutput(stdout.toFile()).redirectError(stderr.toFile());
            // A caller's value replaces an inherited variable of the same name.
            processBuilder.environment().putAll(environment);
            logger.debug("Running {} in {}", command, directory);
            Process process = processBuilder.start();
            // waitFor returns false only when the time ran out before the process ended.
            if (!process.waitFor(timeout, unit)) {
                // Does not wait for the process to end. The output files are still deleted in the
                // finally block.
                process.destroyForcibly();
                throw new IOException("Command timed out after " + timeout + " " + unit + ": " + command);
            }
            // Standard error is only logged, each line prefixed with the program name. It is never
            // returned.
            Files.readAllLines(stderr, StandardCharsets.UTF_8).forEach(line -> logger.debug("{}: {}", command.get(0), line));
            // A non-zero exit code is returned as is, not thrown, so callers must check it.
            return new CmdResponse(process.exitValue(), Files.readAllLines(stdout, StandardCharsets.UTF_8));
        } finally {
            // Runs on every path, including a timeout or a failed start.
            Files.deleteIfExists(stdout);
            Files.deleteIfExists(stderr);
        }
    }

    /**
     * A finished command: its exit code and the lines it wrote to standard output (for npm view
     * --json, the JSON text).
     */
    @Getter
    @AllArgsConstructor
    public static class CmdResponse {
        private final int exitCode;
        /**
         * All standard output lines, whatever the command printed.
         */
        private final List<String> jsonLines;
    }
}
