package com.soltavex.prioritize.common.exception;

/**
 * Thrown when an analysis exceeds its timeout.
 */
public class AnalysisTimeoutException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it when a timeout aborts an analysis.
     */
    public AnalysisTimeoutException(String message) {
        super(message);
    }
}
