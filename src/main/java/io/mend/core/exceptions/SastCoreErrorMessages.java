package io.mend.core.exceptions;

/**
 * The engine's error messages, each a format whose arguments withArguments fills in.
 */
public enum SastCoreErrorMessages {
    /**
     * Needs two arguments: with fewer, String.format throws MissingFormatArgumentException; extra
     * ones are ignored.
     */
    FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND("Failed to execute command: %s; %s");

    private final String format;

    SastCoreErrorMessages(String format) {
        this.format = format;
    }

    public MessageDto withArguments(Object... arguments) {
        return new MessageDto(String.format(format, arguments));
    }
}
