/*
 * Binds a callback argument to one argument of the calling method, picked by index, and reads that
 * argument's values from each call when resolving.
 */
package io.mend.analysis.callbacks;

import io.mend.analysis.AnalysisCompiler;

import java.util.Set;

public class DynamicCallbackArgumentResolver<V> implements CallbackArgumentBinder<V> {
    private final int linkedCallingMethodArgumentIndex;

    public DynamicCallbackArgumentResolver(int linkedCallingMethodArgumentIndex) {
        this.linkedCallingMethodArgumentIndex = linkedCallingMethodArgumentIndex;
    }

    @Override
    public Set<V> resolve(AnalysisCompiler.ArgumentValues<V> argsValues) {
        // when the index is zero, the arg is the instance the method is called on
        if (linkedCallingMethodArgumentIndex == 0)
            return argsValues.instanceValuesOrNull() == null
                    ? Set.of() : argsValues.instanceValuesOrNull().first;

        // Explicit arguments count from one here: index 2 with three explicit arguments reads
        // position 1. An index past the list's size yields an empty set.
        if (argsValues.explicitArgumentsValues().size() >= linkedCallingMethodArgumentIndex)
            return argsValues.explicitArgumentsValues().get(linkedCallingMethodArgumentIndex - 1).first;

        return Set.of();
    }

    @Override
    public Integer getLinkedCallingMethodArgumentIndexOrNull() {
        return linkedCallingMethodArgumentIndex;
    }

    @Override
    public <T> CallbackArgumentBinder<T> convertToTargetGeneric() {
        // Only the index carries over, so the new binder resolves the same argument position under
        // the target type.
        return new DynamicCallbackArgumentResolver<>(linkedCallingMethodArgumentIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Two binders are equal exactly when they link the same index.
        return o instanceof DynamicCallbackArgumentResolver<?> that
                && this.linkedCallingMethodArgumentIndex == that.linkedCallingMethodArgumentIndex;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.linkedCallingMethodArgumentIndex);
    }
}
