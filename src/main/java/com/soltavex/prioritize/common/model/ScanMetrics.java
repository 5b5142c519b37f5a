package com.soltavex.prioritize.common.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metrics of one language's scan; a failed language carries only the failure fields.
 */
@Data
@NoArgsConstructor
public class ScanMetrics {
    private long analysisDurationMillis;
    private long buildDepGraphsDurationMillis;
    private int localCacheHits;
    private int globalCacheHits;
    private int globalCacheMisses;
    private Map<String, Set<String>> badElementVuls = new HashMap<>();
    private boolean invalidDepFailure;
    private String failureType;
    private String failureMessage;

    public ScanMetrics(long analysisDurationMillis, long buildDepGraphsDurationMillis, int localCacheHits,
                       int globalCacheHits, int globalCacheMisses, Map<String, Set<String>> badElementVuls) {
        this.analysisDurationMillis = analysisDurationMillis;
        this.buildDepGraphsDurationMillis = buildDepGraphsDurationMillis;
        this.localCacheHits = localCacheHits;
        this.globalCacheHits = globalCacheHits;
        this.globalCacheMisses = globalCacheMisses;
        // The map is kept as given, not copied, so later merges into this object also change the
        // caller's map.
        this.badElementVuls = badElementVuls;
    }

    /**
     * Durations add up. The cache counts are running totals of the run's repository, so the larger
     * one is kept. Bad-element hashes are joined per vulnerability name.
     */
    public void merge(ScanMetrics other) {
        // The failure fields are not merged; this object keeps its own.
        analysisDurationMillis += other.analysisDurationMillis;
        buildDepGraphsDurationMillis += other.buildDepGraphsDurationMillis;
        // E.g. hits of 3 and 5 merge to 5, not 8, while durations of 100 and 250 merge to 350.
        localCacheHits = Math.max(localCacheHits, other.localCacheHits);
        globalCacheHits = Math.max(globalCacheHits, other.globalCacheHits);
        globalCacheMisses = Math.max(globalCacheMisses, other.globalCacheMisses);
        // Hash sets under a name present in both are unioned, and new names get a fresh set.
        other.badElementVuls.forEach((name, hashes) -> badElementVuls.computeIfAbsent(name, n -> new HashSet<>()).addAll(hashes));
    }
}
