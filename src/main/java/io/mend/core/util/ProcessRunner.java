/*
 * Runs a native command described by processArgs in an optional workingDirectory, waits up to
 * processTimeoutMs, and returns the exit code plus, when asked, stdout and stderr as strings.
 * Before starting, it searches for the executable on the absolute path, in the working directory
 * and along PATH, trying PATHEXT extensions on Windows, but a miss is only logged. Output streams
 * are drained on a short-lived thread pool, either line by line into the configured consumer or
 * fully into memory. runAsynchronously submits the same synchronous run to a caller's executor
 * with the default configuration. The runner keeps its settings in mutable fields, so they must be
 * set before a run starts.
 */
package io.mend.core.util;

import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.SastCoreErrorMessages;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.file.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Provides the runner that executes native processes
 */
@Slf4j
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ProcessRunner {
    private Path workingDirectory;
    /**
     * The first element is the executable and must be present; the rest are passed as its
     * arguments without shell interpretation.
     */
    private List<String> processArgs = new ArrayList<>();

    /**
     * When set, it receives every line of both stdout and stderr, possibly from two threads at
     * once.
     */
    private Consumer<String> consumer;

    /**
     * Computed in int arithmetic as 3,600,000 ms before widening to long.
     */
    private long processTimeoutMs = 60 * 1000 * 60; // 60 minutes -default timeout

    public ProcessRunner(long processTimeoutMs) {
        this.processTimeoutMs = processTimeoutMs;
    }

    public ProcessRunner() {
    }

    /**
     * The default configuration captures neither stream, so this overload fills in only the exit
     * code.
     */
    public ProcessRunnerResult runSynchronously() {
        return runSynchronously(ProcessRunnerConfig.builder().build());
    }

    /**
     * runs a process synchronously
     * @param config runner configuration
     * @return results or throws an exception on failure
     */
    public ProcessRunnerResult runSynchronously(ProcessRunnerConfig config) {
        log.debug(">> runSynchronously");
        // A new pool is created per call and at most two tasks use it; it is shut down in the
        // finally block on every path.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        ProcessRunnerResult.ProcessRunnerResultBuilder processRunnerResultBuilder = ProcessRunnerResult.builder();

        // An empty argument list throws IndexOutOfBoundsException here, before the try, so it is
        // not mapped to SastRuntimeException.
        String executable = processArgs.get(0);
        // A lookup miss is only logged; start() is still attempted and its IOException is reported
        // through the catch below.
        if (!resolveExecutable(executable)) {
            log.error("Executable: {} does not exist", executable);
        }

        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(processArgs.toArray(new String[0]));
            // A null directory makes the child run in the JVM's current working directory.
            processBuilder.directory(workingDirectory == null ? null : workingDirectory.toFile());
            Process process = processBuilder.start();

            // Both streams are drained concurrently so a full output pipe cannot block the child:
            // into the consumer when one is set, else into memory.
            Future<byte[]> output = null;
            Future<byte[]> errorOutput = null;
            if (consumer != null) {
                var inputGobbler = new StreamGobbler(process.getInputStream(), consumer);
                executor.submit(inputGobbler);
                var errorGobbler = new StreamGobbler(process.getErrorStream(), consumer);
                executor.submit(errorGobbler);
            } else {
                output = executor.submit(() -> process.getInputStream().readAllBytes());
                errorOutput = executor.submit(() -> process.getErrorStream().readAllBytes());
            }

            // On timeout the process is killed, and the result has null code, output and
            // errorOutput.
            if (process.waitFor(processTimeoutMs, TimeUnit.MILLISECONDS)) {
                // The exit code is set only when the process finished within the timeout.
                processRunnerResultBuilder.code(process.exitValue());

                // Uses the buffered future when one exists, otherwise reads the process stream
                // directly; bytes are decoded with the platform default charset.
                if (config.isGetOutput()) {
                    processRunnerResultBuilder.output(new String(output != null ? output.get() : process.getInputStream().readAllBytes()));
                }

                if (config.isGetErrorOutput()) {
                    processRunnerResultBuilder.errorOutput(new String(errorOutput != null ? errorOutput.get() : process.getErrorStream().readAllBytes()));
                }
            } else {
                // After a forced kill the method still returns normally, with every result field
                // left null.
                process.destroyForcibly();
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Every failure is rethrown as SastRuntimeException, carrying the space-joined command
            // and the cause message.
            log.error("Failed to execute process");
            String command = String.join(" ", processArgs);
            MessageDto messageDto = SastCoreErrorMessages.FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND.withArguments(
                    command,
                    e.getMessage());
            throw new SastRuntimeException(messageDto);
        } finally {
            // shutdownNow interrupts any reader task still running.
            executor.shutdownNow();
        }

        ProcessRunnerResult result = processRunnerResultBuilder.build();

        // The logged code is null after a timeout.
        log.debug("<< runSynchronously returns: {}", result.code);
        return result;
    }

    /**
     * Resolves executable according to platform conventions:
     * - Linux: direct file lookup (no extensions)
     * - Windows: lookup using PATHEXT extensions (.exe, .cmd, .bat, etc.)
     */
    private boolean resolveExecutable(String executable) {
        try {
            // An invalid path string throws here and ends in the catch, which reports the
            // executable as not found.
            Path execPath = Path.of(executable);
            List<String> extensions = getPathExtensions();

            // An absolute path is checked only at its own location, never against the working
            // directory or PATH.
            if (execPath.isAbsolute()) {
                return existsWithExtensions(execPath, extensions);
            }

            // A relative executable is tried against the working directory first, then against
            // each PATH entry in order.
            if (workingDirectory != null) {
                if (existsWithExtensions(workingDirectory.resolve(execPath), extensions)) {
                    return true;
                }
            }

            String pathEnv = System.getenv("PATH");
            if (pathEnv != null) {
                // Entries are split on the platform path separator, ':' on Linux and ';' on
                // Windows.
                for (String dir : pathEnv.split(File.pathSeparator)) {
                    Path candidate = Path.of(dir).resolve(executable);
                    if (existsWithExtensions(candidate, extensions)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            log.error("Failed checking if file: {} exists", executable);
            return false;
        }
    }

    /**
     * Checks if the file exists, trying extensions only on Windows
     */
    private boolean existsWithExtensions(Path candidate, List<String> extensions) {
        // The bare name is tried first, so a file with no extension wins over one with an
        // extension.
        if (candidate.toFile().exists()) return true;

        for (String ext : extensions) {
            // Extensions are appended as text, so "tool" with ".exe" becomes "tool.exe", not a
            // sibling path.
            Path extCandidate = Path.of(candidate + ext);
            if (extCandidate.toFile().exists()) return true;
        }

        return false;
    }

    /**
     * Returns executable extensions, only relevant for Windows
     */
    private List<String> getPathExtensions() {
        // The empty list makes existsWithExtensions check only the bare path on non-Windows
        // systems.
        if (!SystemUtils.isWindows()) return List.of();

        String pathExt = System.getenv("PATHEXT");
        if (pathExt == null || pathExt.isEmpty()) {
            return List.of(".exe", ".cmd", ".bat");
        }

        // PATHEXT entries are used exactly as given, case included.
        return List.of(pathExt.split(File.pathSeparator));
    }


    /**
     * runs a process asynchronously
     * @param executor thread pool
     * @return future wrapper for results or throws an exception on failure
     */
    public Future<ProcessRunnerResult> runAsynchronously(ExecutorService executor) {
        // The submitted task calls the no-argument runSynchronously, so the future's result holds
        // only the exit code, and failures surface as ExecutionException from get().
        return executor.submit(() -> {
            log.debug(">> runAsynchronously");
            return runSynchronously();
        });
    }

    /**
     * List of configurations supported by ProcessRunner
     */
    @Builder
    @Getter
    public static class ProcessRunnerConfig {
        /**
         * Both flags default to false, so each stream must be requested explicitly.
         */
        @Builder.Default
        private boolean getErrorOutput = false;
        @Builder.Default
        private boolean getOutput = false;
    }

    /**
     * The result of a process run
     */
    @Builder
    @Getter
    public static class ProcessRunnerResult {
        /**
         * Boxed so a timed-out run can report null instead of a real exit code.
         */
        private Integer code;
        private String output;

        private String errorOutput;
    }

    /**
     * Discards every line it receives.
     */
    private static class BlackHoleConsumer implements Consumer<String> {
        @Override
        public void accept(String s) {

        }
    }

    /**
     * Drains one process stream line by line into a consumer, so the child never stalls on a full
     * output pipe.
     */
    private static class StreamGobbler implements Runnable {
        private InputStream inputStream;
        private Consumer<String> consumer;

        public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
            this.inputStream = inputStream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            // Decodes with the platform default charset and stops at end of stream; a null
            // consumer makes lines go to the discarding consumer instead.
            new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .forEach(consumer == null ? new BlackHoleConsumer() : consumer);
        }
    }
}
