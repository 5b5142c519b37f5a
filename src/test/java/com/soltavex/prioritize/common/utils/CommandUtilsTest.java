/*
 * Runs one shell command through CommandUtils.executeCommand in a temporary folder with one extra
 * environment variable, then checks its exit code and stdout lines. It also checks that a command
 * running past its timeout throws IOException.
 */
package com.soltavex.prioritize.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandUtilsTest {

    @TempDir
    Path dir;

    @Test
    void commandGivesExitCodeAndOutputLinesOrFailsAtTimeout() throws IOException, InterruptedException {
        File folder = dir.toFile();
        CommandUtils.CmdResponse response = CommandUtils.executeCommand(folder,
                List.of("sh", "-c", "echo \"{\\\"a\\\":\"; echo \"$X}\"; pwd; echo oops >&2; exit 3"), Map.of("X", "1"), 1, TimeUnit.MINUTES);

        assertEquals(3, response.getExitCode());
        assertEquals(List.of("{\"a\":", "1}", folder.getCanonicalPath()), response.getJsonLines());
        // A sleep of 5 seconds against a 200 ms limit has to fail with the timeout.
        assertThrows(IOException.class, () -> CommandUtils.executeCommand(folder, List.of("sleep", "5"), Map.of(), 200, TimeUnit.MILLISECONDS));
    }
}
