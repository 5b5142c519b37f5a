package io.mend.analysis.utils;

import io.mend.analysis.CopyOnWriteAnalysisState;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Static helpers that copy values between a caller's containing scope and a called ArFile's scope.
 * All four methods apply the same guards: the target must be an ArFile, and the caller must carry
 * the marker data.
 */
public final class SharedScopeWritebackUtil {

    private SharedScopeWritebackUtil() {
    }

    /**
     * Iterates over the names used in a called file and writes their resolved values back
     * into the caller's own scope. Bounded to names that are not temp vars and pass
     * {@code nameFilter}. Skipped for non-{@link ArFile} call targets, callers without the
     * shared-scope writeback marker, or when the caller's scope is the target file itself.
     *
     * @param nameFilter decides which names are treated as shared-scope.
     */
    public static <V extends Serializable> void writeBackSharedScopeAssignments(
            final CopyOnWriteAnalysisState<V> summaryAccu,
            final ArInvocation caller,
            final ArType target,
            final Predicate<String> nameFilter) {
        if (!(target instanceof ArFile targetArFile)) {
            return;
        }
        // Only write back when the caller carries the shared-scope writeback marker
        if (caller.getLanguageSpecificDataOrNull("sharedScopeWritebackTargetAbsPaths") == null) {
            return;
        }
        // Get the caller's containing scope
        ArType callerScope = caller.getContainingType();
        // Copying a file's scope into itself would only re-add existing mappings, and a null scope
        // gives no destination.
        if (callerScope == null || callerScope.equals(targetArFile)) {
            return;
        }
        // A name is skipped when its mapping set is empty, so no empty entry is ever added to the
        // caller's scope.
        for (String name : targetArFile.getNamesUsedInType()) {
            if (ArType.isTempVarName(name)) {
                continue;
            }
            if (!nameFilter.test(name)) {
                continue;
            }
            // Values are only added, never replaced, so earlier mappings in the caller's scope for
            // the same name are kept.
            Set<V> values = summaryAccu.getMappings(targetArFile, name);
            if (!values.isEmpty()) {
                summaryAccu.addMappings(callerScope, name, values);
            }
        }
    }

    /**
     * Complement to {@link #writeBackSharedScopeAssignments}: the caller's values for the
     * names used in the target file are written into the target file's scope.
     */
    public static <V extends Serializable> void writeInSharedScopeAssignments(
            final CopyOnWriteAnalysisState<V> stateAccu,
            final ArInvocation caller,
            final ArType target,
            final Predicate<String> nameFilter) {
        if (!(target instanceof ArFile targetArFile)) {
            return;
        }
        // Same marker as used by writeback
        if (caller.getLanguageSpecificDataOrNull("sharedScopeWritebackTargetAbsPaths") == null) {
            return;
        }
        ArType callerScope = caller.getContainingType();
        if (callerScope == null || callerScope.equals(targetArFile)) {
            return;
        }
        for (String name : targetArFile.getNamesUsedInType()) {
            if (ArType.isTempVarName(name)) {
                continue;
            }
            if (!nameFilter.test(name)) {
                continue;
            }
            // Reads come from the caller's scope and writes go to the target file, which mirrors
            // the writeback direction.
            Set<V> callerValues = stateAccu.getMappings(callerScope, name);
            if (!callerValues.isEmpty()) {
                stateAccu.addMappings(targetArFile, name, callerValues);
            }
        }
    }

    /**
     * Registers the caller's variable as cause of the written-back variable in the
     * {@link MemoryLocationMapping}, mapping {@code candidateCallerScope.candidateVarName}
     * to the same name in {@code target}. Only applies to {@link ArFile} targets, callers
     * with the shared-scope writeback marker, and when {@code candidateCallerScope} is the
     * caller's containing type.
     */
    public static void registerWriteBackCausesInMemoryLocationMapping(
            final MemoryLocationMapping memoryLocationMappingAccu,
            final ArInvocation caller,
            final ArType target,
            final ArType candidateCallerScope,
            final String candidateVarName) {
        if (!(target instanceof ArFile)) {
            return;
        }
        if (caller.getLanguageSpecificDataOrNull("sharedScopeWritebackTargetAbsPaths") == null) {
            return;
        }
        // The candidate scope must equal the caller's containing type, so a null containing type
        // always returns here. The candidate scope is dereferenced, so it must not be null.
        if (!candidateCallerScope.equals(caller.getContainingType())) {
            return;
        }
        // The same variable name is used on both sides because writeback preserves names across
        // scopes.
        memoryLocationMappingAccu.addMapping(
                candidateCallerScope, candidateVarName, target, candidateVarName);
    }

    /**
     * Companion of {@link #registerWriteBackCausesInMemoryLocationMapping} for the write-in
     * path of {@link #writeInSharedScopeAssignments}: for each name used in the target file
     * for which the caller's scope has values, maps the target file's variable to the
     * caller's variable of the same name.
     */
    public static <V extends Serializable> void registerWriteInCausesInMemoryLocationMapping(
            final MemoryLocationMapping memoryLocationMappingAccu,
            final CopyOnWriteAnalysisState<V> stateAccu,
            final ArInvocation caller,
            final ArType target,
            final Predicate<String> nameFilter) {
        if (!(target instanceof ArFile targetArFile)) {
            return;
        }
        if (caller.getLanguageSpecificDataOrNull("sharedScopeWritebackTargetAbsPaths") == null) {
            return;
        }
        ArType callerScope = caller.getContainingType();
        if (callerScope == null || callerScope.equals(targetArFile)) {
            return;
        }
        for (String name : targetArFile.getNamesUsedInType()) {
            if (ArType.isTempVarName(name)) {
                continue;
            }
            if (!nameFilter.test(name)) {
                continue;
            }
            // Only names for which write-in would actually copy values get a mapping, which keeps
            // this method in step with writeInSharedScopeAssignments.
            Set<V> callerValues = stateAccu.getMappings(callerScope, name);
            if (!callerValues.isEmpty()) {
                memoryLocationMappingAccu.addMapping(
                        targetArFile, name,
                        callerScope, name);
            }
        }
    }
}
