package io.mend.analysis.utils;

/**
 * Min-path-length merge semantics for analysis state implementations.
 * <p>
 * Rules:
 * <ul>
 *   <li>If existing is {@link #NO_MIN_PATH_LENGTH} ({@code -1}), the incoming length is taken.</li>
 *   <li>When content grew, keep the larger of existing/incoming ({@code max()}).</li>
 *   <li>When content did not grow but {@code incomingEqualsExisting} is set, keep the smaller
 *       value ({@code min()}).</li>
 *   <li>Otherwise keep existing.</li>
 * </ul>
 */
public final class MinPathLengthPolicy {

    public static final int NO_MIN_PATH_LENGTH = -1;

    private MinPathLengthPolicy() {
    }

    /**
     * Combines an existing min-path-length with an incoming one, returning the resolved value.
     *
     * @param existing            the current min-path-length
     * @param incoming            the incoming min-path-length to merge in
     * @param contentGrew         true when at least one entry/path was added
     * @param incomingEqualsExisting
     *                            true when the incoming source's length matches the existing one
     *                            (only consulted when {@code contentGrew == false})
     * @return the resolved min-path-length
     */
    public static int combine(
            final int existing,
            final int incoming,
            final boolean contentGrew,
            final boolean incomingEqualsExisting) {
        // The sentinel means no length was set yet, so incoming is taken even when it is also the
        // sentinel.
        if (existing == NO_MIN_PATH_LENGTH) {
            return incoming;
        }
        if (contentGrew) {
            // When content grew, longer incoming paths win, for example existing 3 and incoming 5
            // gives 5.
            return Math.max(existing, incoming);
        }
        if (incomingEqualsExisting) {
            // With no growth but an equal incoming source, the smaller length wins, for example 5
            // and 3 gives 3.
            return Math.min(existing, incoming);
        }
        // No growth and incoming not equal to existing: keep existing.
        return existing;
    }
}
