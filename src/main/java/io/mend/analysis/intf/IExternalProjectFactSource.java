package io.mend.analysis.intf;

/**
 * Source of external project facts, queried with a single string.
 */
@FunctionalInterface
public interface IExternalProjectFactSource {

    /**
     * Return the value of the given fact, or {@code null} when the source has no fact for it.
     */
    String factOrNull(String fact);
}
