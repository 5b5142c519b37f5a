/*
 * Gives the values bound to a callback argument from a call's argument values, and can change its
 * value type.
 */
package io.mend.analysis.callbacks;

import io.mend.analysis.AnalysisCompiler;

import java.util.Set;

public interface CallbackArgumentBinder<V> {
    Set<V> resolve(AnalysisCompiler.ArgumentValues<V> argsValues);

    Integer getLinkedCallingMethodArgumentIndexOrNull();

    <T> CallbackArgumentBinder<T> convertToTargetGeneric();
}
