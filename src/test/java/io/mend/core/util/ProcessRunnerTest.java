/*
 * Runs a shell pipeline that prints 200000 x characters, more than a pipe buffer usually holds,
 * and expects runSynchronously with getOutput to collect all of it and exit with code 0.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessRunnerTest {

    @Test
    void outputLargerThanThePipeIsReadWithoutAConsumer() {
        ProcessRunner runner = new ProcessRunner(20_000);
        runner.setProcessArgs(List.of("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x"));

        ProcessRunner.ProcessRunnerResult result =
                runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder().getOutput(true).build());

        assertEquals(0, result.getCode());
        assertEquals(200000, result.getOutput().length());
    }
}
