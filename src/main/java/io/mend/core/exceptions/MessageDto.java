package io.mend.core.exceptions;

/**
 * An error message with its arguments filled in.
 */
public record MessageDto(String message) {
}
