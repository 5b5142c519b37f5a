package io.mend.core.exceptions;

/**
 * An engine failure, carrying its message.
 */
public class SastRuntimeException extends RuntimeException {

    public SastRuntimeException(MessageDto messageDto) {
        // Only the formatted text is kept; a null messageDto throws here.
        super(messageDto.message());
    }
}
