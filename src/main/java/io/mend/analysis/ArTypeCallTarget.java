/*
 * Wraps an ArType as a call target and adds two mutable marks to it: analysis-limit flags, stored
 * compactly as a single byte, and a flag for similarity to an external type. The static factory
 * maps a set of types to a set of targets. Ordering between two targets of this class follows
 * ArType's own ordering.
 */
package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;
import java.util.stream.Collectors;

public final class ArTypeCallTarget implements ICallTarget {
    private final ArType arType;
    /**
     * Starts at zero. The getter builds a new AnalysisLimitsFlags from this byte on each call, and
     * only the setter writes it back.
     */
    private byte analysisLimitsFlags = 0;
    private boolean similarToExternalType;

    public static Set<ICallTarget> mkArTypeCallTargets(final Set<ArType> arTypes) {
        return arTypes.stream()
                .map(ArTypeCallTarget::new)
                .collect(Collectors.toSet());
    }

    public ArTypeCallTarget(ArType arType) {
        this.similarToExternalType = false;
        this.arType = arType;
    }


    @Override
    public ArType getArType() {
        return arType;
    }

    @Override
    public AnalysisLimitsFlags getAnalysisLimitsFlags() {
        return new AnalysisLimitsFlags(analysisLimitsFlags);
    }

    @Override
    public void setAnalysisLimitsFlags(AnalysisLimitsFlags analysisLimitsFlags) {
        this.analysisLimitsFlags = analysisLimitsFlags.asByte();
    }

    @Override
    public boolean isSimilarToExternalType() {
        return similarToExternalType;
    }

    @Override
    public void setSimilarToExternalType(boolean similarToExternalType) {
        this.similarToExternalType = similarToExternalType;
    }

    @Override
    public int compareToForSameClass(ICallTarget other) {
        // The cast is unchecked, so the caller must pass another ArTypeCallTarget; any other
        // ICallTarget throws ClassCastException here.
        return this.arType.compareTo(((ArTypeCallTarget) other).arType);
    }

    @Override
    public String toString() {
        return String.format("{TypeCallTarget-id=%d,fqn=%s,line=%d}",
                             arType.getId(),
                             arType.getFullyQualifiedName(),
                             ArUtils.mkStartLineNoOrMinus1(arType));
    }
}
