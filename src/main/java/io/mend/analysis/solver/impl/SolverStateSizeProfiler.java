package io.mend.analysis.solver.impl;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Accumulator that records per-step state sizes (variable count + total value count)
 * keyed by call target, and reports the top-N call targets by average value count.
 * Sizes are taken as primitive counts passed in by the caller.
 */
@Slf4j
class SolverStateSizeProfiler {

    /**
     * Per-call-target accumulator: how many steps had this call target, the sum and max of value counts
     * across those steps, and the corresponding sum for variable counts.
     */
    private static final class RunningStats {
        /**
         * All counters are longs, so summing int counts over many steps cannot overflow an int.
         */
        private long stepCount = 0L;
        private long sumVarCount = 0L;
        private long sumValueCount = 0L;
        private long maxValueCount = 0L;

        private void record(int varCount, int valueCount) {
            stepCount++;
            sumVarCount += varCount;
            sumValueCount += valueCount;
            if (valueCount > maxValueCount) {
                maxValueCount = valueCount;
            }
        }

        private double averageVarCount() {
            // Multiplying by 1D forces floating-point division, so sums 7 over 2 steps give 3.5
            // rather than 3. An empty accumulator reports 0.
            return stepCount == 0L ? 0D : (1D * sumVarCount) / stepCount;
        }

        private double averageValueCount() {
            return stepCount == 0L ? 0D : (1D * sumValueCount) / stepCount;
        }
    }

    private final Map<ArType, RunningStats> statsByCallTarget = new HashMap<>();

    void record(final ArType callTarget, final int varCount, final int valueCount) {
        // Each distinct call target gets its own accumulator on first use. The map is a plain
        // HashMap, so callers must not record from several threads at once.
        statsByCallTarget.computeIfAbsent(callTarget, ct -> new RunningStats()).record(varCount, valueCount);
    }

    int distinctCallTargetCount() {
        return statsByCallTarget.size();
    }

    void logTopCallTargetsByAverageValueCount(final int topN,
                                              final Object analysisKind,
                                              final int batchNum,
                                              final int subBatchNum) {
        // Sorting is descending by average value count, and topN larger than the map size just
        // logs every entry. A negative topN makes limit throw IllegalArgumentException.
        statsByCallTarget.entrySet().stream()
            .sorted(Comparator.comparingDouble((Map.Entry<ArType, RunningStats> e) -> e.getValue().averageValueCount()).reversed())
            .limit(topN)
            .forEach(entry -> {
                RunningStats stats = entry.getValue();
                log.info("{} solver state-size profile for batch #{}.{}: call target {} had {} steps, average {} keys (variables) and {} values, maximal values size was {}",
                        analysisKind,
                        batchNum, subBatchNum,
                        entry.getKey().getName(),
                        stats.stepCount,
                        stats.averageVarCount(),
                        stats.averageValueCount(),
                        stats.maxValueCount);
            });
    }
}
