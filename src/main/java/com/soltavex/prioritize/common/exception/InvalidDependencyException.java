package com.soltavex.prioritize.common.exception;

/**
 * Thrown when dependencies needed by the analysis are invalid, e.g. without a hash or a graph.
 */
public class InvalidDependencyException extends Exception {

    /**
     * This is a checked exception, so callers of the graph lookups and of the service must handle
     * or declare it.
     */
    public InvalidDependencyException(String message) {
        super(message);
    }
}
