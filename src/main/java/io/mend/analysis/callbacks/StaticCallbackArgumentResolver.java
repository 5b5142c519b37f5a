/*
 * Binds a callback argument to a fixed set of values given at construction, ignoring the call's
 * arguments.
 */
package io.mend.analysis.callbacks;

import io.mend.analysis.AnalysisCompiler;

import java.util.HashSet;
import java.util.Set;

public class StaticCallbackArgumentResolver<V> implements CallbackArgumentBinder<V> {
    private final Set<V> resolvedTypes;

    public StaticCallbackArgumentResolver(Set<V> resolvedTypes) {
        // The input is copied, so later changes by the caller don't alter the binder.
        this.resolvedTypes = new HashSet<>(resolvedTypes);
    }

    @Override
    public Set<V> resolve(AnalysisCompiler.ArgumentValues<V> argsValues) {
        // A fresh copy is returned on each call, so callers may change the result without
        // affecting later calls.
        return new HashSet<>(resolvedTypes);
    }

    @Override
    public Integer getLinkedCallingMethodArgumentIndexOrNull() {
        // Null signals that no calling-method argument is linked.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CallbackArgumentBinder<T> convertToTargetGeneric() {
        // The stored values are carried over as they are; only the binder's type changes.
        return new StaticCallbackArgumentResolver<>((Set<T>) resolvedTypes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StaticCallbackArgumentResolver<?> that
                && this.resolvedTypes.equals(that.resolvedTypes);
    }

    @Override
    public int hashCode() {
        return this.resolvedTypes.hashCode();
    }
}
