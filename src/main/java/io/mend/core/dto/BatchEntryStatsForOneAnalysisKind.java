package io.mend.core.dto;

/**
 * The statistics of one analysis kind (TYPE, MEMORY or PROTOCOL) for one batch entry; BatchEntryStats
 * writes each component as one CSV column.
 */
public record BatchEntryStatsForOneAnalysisKind(
        long stepCount,
        long callTargets,
        long wallClockTime,
        long cpuClockTime,
        int maximalCallDepthActuallyReached,
        boolean hasHitCallDepthLimit,
        double averageStepWallClockTime,
        double averageStepCpuClockTime,
        double averageStateKeySize,
        double averageStateValueSize) {
}
