package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.callbacks.CallbackArgumentBinder;

import java.util.Map;

import lombok.Setter;

import static io.mend.analysis.ar.ArUtils.mkStartLineNoOrMinus1;
import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElseGet;

/**
 * Call target for a method whose parameters are bound apart from the call's arguments; a callback
 * position of -1 and a null this-node mean the call carries no callback.
 */
public final class MethodCallTargetIsolatingParametersFromArguments<V> implements ICallTarget {
    private final ArMethod arMethod;
    private boolean arMethodIsSimilarToExternalType = false;
    private final ArNode thisNodeOfCallbackExpressionOrNull;
    private final int argPosOfCallbackOrMinus1;
    private final transient IEntryStateProcessor entryStateProcessor;
    @Setter
    private transient Map<Integer,CallbackArgumentBinder<V>> callbackArgumentResolvers = Map.of();
    /**
     * Limits are stored as one byte and wrapped in a new AnalysisLimitsFlags on each read, so a
     * returned object is a copy and changing it does not change this target.
     */
    private byte analysisLimitsFlags;

    public MethodCallTargetIsolatingParametersFromArguments(final ArMethod arMethod,
                                                            final int argPosOfCallbackOrMinus1) {
        // With no processor given, a no-op lambda is used, so the field is never null and callers
        // need no null check.
        this(arMethod, (x,y,z)->{}, null, argPosOfCallbackOrMinus1);
    }

    public MethodCallTargetIsolatingParametersFromArguments(final ArMethod arMethod,
                                                            final ArNode thisNodeOfCallbackExpressionOrNull,
                                                            final int argPosOfCallbackOrMinus1) {
        this(arMethod, (x,y,z)->{}, thisNodeOfCallbackExpressionOrNull, argPosOfCallbackOrMinus1);
    }

    public MethodCallTargetIsolatingParametersFromArguments(final ArMethod arMethod,
                                                            final IEntryStateProcessor entryStateProcessor,
                                                            final int argPosOfCallbackOrMinus1) {
        this(arMethod, entryStateProcessor, null, argPosOfCallbackOrMinus1);
    }

    /**
     * All public constructors delegate here; arMethod and entryStateProcessor must be non-null or
     * this throws NullPointerException.
     */
    private MethodCallTargetIsolatingParametersFromArguments(final ArMethod arMethod,
                                                             final IEntryStateProcessor entryStateProcessor,
                                                             final ArNode thisNodeOfCallbackExpressionOrNull,
                                                             final int argPosOfCallbackOrMinus1) {
        this.arMethod = requireNonNull(arMethod);
        this.thisNodeOfCallbackExpressionOrNull = thisNodeOfCallbackExpressionOrNull;
        this.entryStateProcessor = requireNonNull(entryStateProcessor);
        this.argPosOfCallbackOrMinus1 = argPosOfCallbackOrMinus1;
    }

    public int getArgPosOfCallbackOrMinus1() {
        return argPosOfCallbackOrMinus1;
    }

    public ArNode getThisNodeOfCallbackExpressionOrNull() {
        return thisNodeOfCallbackExpressionOrNull;
    }

    @Override
    public ArMethod getArType() {
        return arMethod;
    }

    @Override
    public AnalysisLimitsFlags getAnalysisLimitsFlags() {
        return new AnalysisLimitsFlags(analysisLimitsFlags);
    }

    @Override
    public void setAnalysisLimitsFlags(final AnalysisLimitsFlags analysisLimitsFlags) {
        this.analysisLimitsFlags = analysisLimitsFlags.asByte();
    }

    @Override
    public boolean isSimilarToExternalType() {
        return arMethodIsSimilarToExternalType;
    }

    @Override
    public void setSimilarToExternalType(final boolean similarToExternalType) {
        arMethodIsSimilarToExternalType = similarToExternalType;
    }

    /**
     * A null map from the Lombok setter is read back as an empty map, so callers can iterate
     * without a null check.
     */
    public Map<Integer,CallbackArgumentBinder<V>> getCallbackArgumentResolvers() {
        return requireNonNullElseGet(callbackArgumentResolvers, Map::of);
    }

    @Override
    public int compareToForSameClass(final ICallTarget other) {
        // Orders by method id; the cast throws ClassCastException unless the other target is of
        // this same class. The subtraction can overflow for ids of opposite sign far apart, e.g.
        // MAX_VALUE minus -1.
        return arMethod.getId()-((MethodCallTargetIsolatingParametersFromArguments<?>)other).arMethod.getId();
    }

    @Override
    public String toString() {
        // The line is -1 when the method has no start position.
        return String.format("{MethodCallTarget-id=%d,fqn=%s,line=%d}", arMethod.getId(),
                arMethod.getFullyQualifiedName(), mkStartLineNoOrMinus1(arMethod));
    }

    public IEntryStateProcessor getEntryStateProcessor() {
        return entryStateProcessor;
    }

}
