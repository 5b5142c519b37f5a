package io.mend.core.util;

/**
 * How likely a finding is; read from JSON by constant name.
 */
public enum ProbabilityLevel {
    /**
     * Renaming a constant breaks reading JSON that uses the old name.
     */
    HIGH,
}
