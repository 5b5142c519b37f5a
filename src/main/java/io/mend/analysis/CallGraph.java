/*
 * Records which types each invocation can reach during an analysis, starting from a fixed list of
 * entry types. addTarget is the single write path. It grows the set of seen types, adds the
 * invoking state under the invocation's CallSite, and records the reverse caller edge. For
 * isolating method targets it also stores their entry state processor and callback binders, keyed
 * by invocation and target type id. Readers then query call sites, invoking states, callers and
 * those per-call extras; after deserialization the edges remain but the isolating extras start
 * empty.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.core.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CallGraph<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 3495502273377887651L;

    private final List<ArType> entryTypes;
    /**
     * Insertion-ordered: entry types come first in their given order, then targets in the order
     * addTarget first saw them, with duplicates dropped.
     */
    private final Set<ArType> types;

    private final Map<ArInvocation, CallSite<T>> invocationToCallSites = new HashMap<>();
    /**
     * Transient: isolating processors and callback binders are lost on serialization, so after
     * deserializing, readObject starts them empty and lookups return null or empty maps.
     */
    private transient Map<ArInvocation, Map<Integer, IEntryStateProcessor>> isolatingCalls = new HashMap<>();
    /**
     * Nested by invocation, then target type id, then the Integer keys of the isolating target's
     * own resolver map.
     */
    private transient Map<ArInvocation, Map<Integer, Map<Integer, CallbackArgumentBinder<T>>>> callbacksArgumentsResolvers
            = new HashMap<>();
    /**
     * Reverse edges: for each target type, the invocations that reach it, in first-added order.
     */
    private final Map<ArType, Set<ArInvocation>> callers = new HashMap<>();

    public CallGraph(List<ArType> entryTypes) {
        // entryTypes is an immutable copy (List.copyOf rejects null elements), while types is a
        // separate mutable set seeded with the same types.
        this.entryTypes = List.copyOf(entryTypes);
        this.types = new LinkedHashSet<>(entryTypes);
    }

    /**
     * Transient fields come back null from default deserialization; without reinitializing them,
     * the lookups and addTarget would throw NullPointerException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        isolatingCalls = new HashMap<>();
        callbacksArgumentsResolvers = new HashMap<>();
    }

    /**
     * Null when either the invocation or the target's id has no stored processor, which is always
     * the case for graphs just deserialized.
     */
    public IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(ArInvocation invocation, ArType called) {
        return isolatingCalls.getOrDefault(invocation, Map.of())
                .get(called.getId());
    }

    /**
     * Never null: a missing invocation or type id each give an empty immutable map.
     */
    public Map<Integer, CallbackArgumentBinder<T>> getCallbackArgumentBinders(ArInvocation invocation, ArType called) {
        return callbacksArgumentsResolvers.getOrDefault(invocation, Map.of())
                .getOrDefault(called.getId(), Map.of());
    }

    /**
     * Returns the live map, so edits by the caller change the graph.
     */
    public Map<ArType, Set<ArInvocation>> getCallers() {
        return callers;
    }

    public Map<ArInvocation, CallSite<T>> getInvocationToCallSites() {
        return invocationToCallSites;
    }

    public void addTarget(ArInvocation invocation, ICallTarget target, AnalysisState<T> invocationState) {
        types.add(target.getArType());

        // States are kept in a HashSet, so adding an equal state for the same invocation and
        // target again changes nothing.
        invocationToCallSites
                .computeIfAbsent(invocation, CallSite::new)
                .addTarget(target.getArType(), invocationState);

        callers.computeIfAbsent(target.getArType(), x -> new LinkedHashSet<>())
                .add(invocation);

        // Entries are keyed by type id, so a later isolating target with the same id for the same
        // invocation replaces the earlier processor and binders.
        if (target instanceof MethodCallTargetIsolatingParametersFromArguments) {
            try {
                //TODO: Lets consider to add interface with extracting all unique state processors
                // and bind that to target.
                MethodCallTargetIsolatingParametersFromArguments<T> isolatingCallTarget
                        = (MethodCallTargetIsolatingParametersFromArguments<T>)target;
                isolatingCalls.computeIfAbsent(invocation, x -> new HashMap<>())
                              .put(
                                      target.getArType().getId(),
                                      isolatingCallTarget.getEntryStateProcessor()
                              );
                callbacksArgumentsResolvers.computeIfAbsent(invocation, x -> new HashMap<>())
                        .put(
                                target.getArType().getId(),
                                isolatingCallTarget.getCallbackArgumentResolvers()
                        );
            } catch (ClassCastException e) {
                // not treated as an isolating call; ignored
            }
        }
    }

    public CallSite<T> getCallSite(ArInvocation invocation) {
        return invocationToCallSites.get(invocation);
    }

    /**
     * Null both when the invocation has no call site and when its call site has no entry for
     * target.
     */
    public Set<AnalysisState<T>> getInvokingStates(ArInvocation invocation, ArType target) {
        final CallSite<T> callSite = getCallSite(invocation);
        if (callSite != null) {
            return callSite.getInvocationStates(target);
        }
        return null;
    }

    public Set<ArInvocation> getCallers(ArType type) {
        // The default set is new and not stored, so adding to it for an unknown type registers no
        // caller.
        return callers.getOrDefault(type, new LinkedHashSet<>());
    }

    public List<ArType> getEntryTypes() {
        return entryTypes;
    }

    public Set<ArType> getTypes() {
        // Read-only view backed by the live set, so it reflects later addTarget calls.
        return Collections.unmodifiableSet(types);
    }

    /**
     * Targets of one invocation, each with the set of analysis states in which the call to it was
     * seen.
     */
    public static class CallSite<T extends Serializable> implements Serializable {

        private static final long serialVersionUID = -4323988559461837439L;

        private final ArInvocation invocation;
        private final Map<ArType, Set<AnalysisState<T>>> targetToInvocationStates;

        public CallSite(ArInvocation invocation) {
            this.invocation = invocation;
            this.targetToInvocationStates = new HashMap<>();
        }

        public void addTarget(ArType target, AnalysisState<T> invocationState) {
            targetToInvocationStates
                .computeIfAbsent(target, t -> new HashSet<>())
                .add(invocationState);
        }

        public Set<ArType> getTargets() {
            // Live key view: removeTarget changes what it shows.
            return targetToInvocationStates.keySet();
        }

        public Set<ArType> getNonExternalTargets() {
            // Returns a new unordered set with ArExternalType targets left out.
            return targetToInvocationStates.keySet()
                    .stream()
                    .filter(type -> !(type instanceof ArExternalType))
                    .collect(Collectors.toSet());
        }

        public ArInvocation getInvocation() {
            return invocation;
        }

        /**
         * One pair per target and state; for example, target A with states s1 and s2 plus B with
         * s3 give three pairs.
         */
        public Set<Pair<ArType, AnalysisState<T>>> getTargetToInvocationStatePairs() {
            return targetToInvocationStates.entrySet().stream()
                    .flatMap(e -> e.getValue().stream().map(v -> new Pair<>(e.getKey(), v)))
                    .collect(Collectors.toSet());
        }

        public Set<AnalysisState<T>> getInvocationStates(ArType target) {
            // Null if the target was never added or has been removed.
            return targetToInvocationStates.get(target);
        }

        public void removeTarget(ArType target) {
            // Affects only this call site; the graph's types set and callers map still list the
            // target.
            targetToInvocationStates.remove(target);
        }

    }
}
