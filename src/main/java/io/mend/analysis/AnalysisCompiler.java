/*
 * Builds the transfer functions and the interprocedural state plumbing for an analysis whose
 * abstract values are of type V. It owns the solver state, the work list and one shared
 * canonifier, and it hands back a single canonified bottom state. When the solver follows a call,
 * getStateWithParameterBindings turns the caller's state into the callee's entry state. It binds
 * arguments to parameters and then keeps only the mappings the callee can reach.
 * cleanStateToCreateSummary prunes a callee's end state the same way, keeping what stays visible
 * after it returns. Both rely on the same fixpoint over parameter names and kept types, and
 * subclasses change what is kept through protected hooks that are no-ops or empty here. parseFile
 * limits parsing to project sources and core files that were not skipped.
 */
package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.solver.impl.CachingCallSiteResolver;
import io.mend.analysis.solver.impl.CallSiteResolver;
import io.mend.analysis.solver.impl.MappingsResolver;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.analysis.solver.impl.StatePropagationListener;
import io.mend.analysis.solver.impl.WorkList;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.types.compilers.ParameterBinding;
import io.mend.analysis.types.targetSelectors.ScopeTargetSelectorUsingState;
import io.mend.analysis.types.targetSelectors.TargetsSelector;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.IStaticTypeFqnResolutionManagerWithContext;
import io.mend.analysis.utils.StaticTypeFqnResolutionManager;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.Language;
import io.mend.core.dto.SkipReason;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * V is the abstract value stored in state mappings, so a mapping is a set of V under a scope type
 * and a variable name. Subclasses supply the concrete states, the per-node compile step and the
 * resolvers.
 */
public abstract class AnalysisCompiler<V extends Serializable> {

    /**
     * Ignores both arguments and returns null. getWidening hands out this instance unless a
     * subclass overrides it.
     */
    private final Widening<V> noWidening = (__, v) -> null;

    /**
     * One instance is shared by the bottom-state copy and the work list, so both canonify through
     * the same table.
     */
    private final UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier = //
            new UnsynchronizedAnalysisStateCanonifier();

    /**
     * A ScopeTargetSelectorUsingState receives a back reference to this compiler in the
     * constructor. Any other selector is stored unchanged.
     */
    private final TargetsSelector<V> targetsSelector;

    protected final IParser parser;
    /**
     * Filled only through addStatePropagationListener, and its getter returns the live list rather
     * than a copy.
     */
    private final List<StatePropagationListener<V>> statePropagationListeners = new LinkedList<>();

    private final WorkList<V> worklist;

    private final SolverState<V> solverState;

    /**
     * Every listener is called in insertion order by onNodeTransformed.
     */
    private final List<IOnNodeTransformedListener<V>> onNodeTransformListeners = new LinkedList<>();

    @Getter
    protected final IProjectContext projectContext;

    /**
     * A deeply canonified, unmodifiable copy of newBottomState(), built once. It is also the
     * bottom passed to SolverState.
     */
    private final AnalysisState<V> bottom;

    /**
     * Null until setInitialState is called. It is protected so subclasses can read the map.
     */
    protected Map<ArType, AnalysisState<V>> initialState;

    @Getter
    private final AnalysisKind analysisKind;

    private final ArExternalTypeImpl.ExternalTypeCache externalTypeCache;

    private final StaticTypeFqnResolutionManager staticTypeFqnResolutionManager;

    /**
     * Read once from the language. It decides whether mkArgIdxFromParamIdxOrMinus2 shifts
     * parameter indices by one for calls dispatched through an instance.
     */
    private final boolean callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam;

    private final int batchId;

    private final int subBatchId;

    private final StateCacheManager<V> stateCacheManager;

    /**
     * The abstract newBottomState runs inside this constructor, before subclass field
     * initializers, so an override must not depend on subclass fields. The same holds for
     * setCompiler, which receives this before construction has finished.
     */
    protected AnalysisCompiler( //
            final int batchId, //
            final int subBatchId, //
            final IProjectContext projectContext, //
            final TargetsSelector<V> targetsSelector, //
            final IParser parser, //
            final StateCacheManager<V> stateCacheManager, //
            final AnalysisKind kind, //
            final ArExternalTypeImpl.ExternalTypeCache externalTypeCache, //
            final StaticTypeFqnResolutionManager staticTypeFqnResolutionManager) {

        this.batchId = batchId;
        this.subBatchId = subBatchId;
        // Only projectContext is null-checked. The other arguments are stored as given, and parser
        // is dereferenced below without a check.
        this.projectContext = Objects.requireNonNull(projectContext);
        this.targetsSelector = targetsSelector;
        this.parser = parser;
        this.externalTypeCache = externalTypeCache;
        this.staticTypeFqnResolutionManager = staticTypeFqnResolutionManager;
        this.stateCacheManager = stateCacheManager;

        // Gives the scope selector access to this compiler's state before any solving starts.
        if (targetsSelector instanceof ScopeTargetSelectorUsingState<V> scopeTS) {
            scopeTS.setCompiler(this);
        }

        // The bottom must exist before SolverState is created, because SolverState receives it.
        this.bottom =
                newBottomState().mkDeeplyCanonifiedUnmodifiableCopy(analysisStateCanonifier);
        this.solverState = new SolverState<>(//
                bottom, //
                kind, //
                projectContext.getProjectStateCache(), //
                stateCacheManager);

        // The work list shares the canonifier above, and its call-depth limit comes from the
        // project's heuristic limits.
        this.worklist = new WorkList<>(//
                analysisStateCanonifier, //
                projectContext.getHeuristicLimits().getMaxWorkListLevelCallDepth());

        this.analysisKind = kind;

        // A root path the parser already has is kept. Only a missing one is filled in from the
        // project context.
        if (parser.getRootPathOrNull() == null) {
            parser.setRootPath(projectContext.getRootPath());
        }

        callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam =
                projectContext.getLanguage().getCallsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam();
    }

    public StateCacheManager<V> getStateCacheManager() {
        return stateCacheManager;
    }

    /**
     * Plain natural order of ArType. Subclasses may override it to order types differently.
     */
    public Comparator<ArType> getArTypeComparator() {
        return Comparator.naturalOrder();
    }

    public int getBatchId() {
        return batchId;
    }

    public int getSubBatchId() {
        return subBatchId;
    }

    public ArExternalTypeImpl.ExternalTypeCache getExternalTypeCache() {
        return externalTypeCache;
    }

    public StaticTypeFqnResolutionManager getStaticTypeFqnResolutionManager() {
        return staticTypeFqnResolutionManager;
    }

    protected void addStatePropagationListener(final StatePropagationListener<V> statePropagationListener) {
        statePropagationListeners.add(statePropagationListener);
    }

    public UnsynchronizedAnalysisStateCanonifier getAnalysisStateCanonifier() {
        return analysisStateCanonifier;
    }

    public SolverState<V> getSolverState() {
        return solverState;
    }

    public List<StatePropagationListener<V>> getStatePropagationListeners() {
        return statePropagationListeners;
    }

    public TargetsSelector<V> getTargetsSelector() {
        return targetsSelector;
    }

    /**
     * Computes the callee's entry state for one call edge. Caller locals may be removed first,
     * then arguments are bound to parameters, and finally the state is pruned to what the callee
     * can reach. The order matters: bindings must be in place before
     * cleanStateAfterParameterBindings, because that cleanup keeps parameter names and the types
     * their scopes imply.
     */
    public AnalysisState<V> getStateWithParameterBindings(//
            final AnalysisState<V> invocationState, //
            final ArInvocation invocation, //
            final ICallTarget target, //
            final MemoryLocationMapping memoryLocationMappingAccu) {
        // All edits go through cow. Argument values below are still read from invocationState, so
        // they see the caller's locals even after removeMappings has dropped them from cow.
        final var cow = CopyOnWriteAnalysisState.mk(invocationState);

        // special case for inner methods in cpp
        if (//
        projectContext.getLanguage().isCppOrLater() && //
        invocation.getContainingType() instanceof ArMethod arMethodContainingInvocation && //
        !(arMethodContainingInvocation instanceof ArStartupHelperMethod)) {
            if (!(//
            targetIsInnerFunctionOfCaller(//
                    target.getArType(), arMethodContainingInvocation))) {
                // Defaults to wiping the caller's locals. Only the Scala-or-later branch can turn
                // this around, through the abstract hook.
                boolean keepLocals = false;
                // for Scala, the inner function may get reached later,
                // therefore its callers locals should not be wiped here
                if (projectContext.getLanguage().isScalaOrLater()) {
                    keepLocals = //
                            keepLocalVarOfCallerBecauseAnInnerMethodMightBeReachedFromTarget(//
                                    arMethodContainingInvocation, //
                                    target.getArType(), //
                                    invocationState);
                }

                if (!keepLocals) {
                    // Drops every mapping whose scope is the calling method itself.
                    cow.removeMappings(arMethodContainingInvocation);
                }
            }
        }

        // Stays empty when neither binding branch below runs, and then the temp re-adding loop at
        // the end of the cleanup does nothing.
        List<ParameterBinding<V>> parameterBindings = List.of();

        // Runs before any binding is added. The base version does nothing.
        cleanActiveLazy(cow);

        // Direct method targets: the call target wraps an ArMethod.
        if (//
        target instanceof ArTypeCallTarget atct //
                && atct.getArType() instanceof ArMethod arMethod) {
            // Argument values come from the unmodified invocationState. Binding is delegated to
            // the project's parameters binder.
            if (invocation instanceof ArMethodInvocation methodInvocation) {
                final ArgumentValues<V> argVals =
                        getArgumentValues(invocationState, methodInvocation, arMethod);
                parameterBindings = getParameterBindings( //
                        arMethod, //
                        methodInvocation, //
                        argVals, //
                        memoryLocationMappingAccu);

                // Each binding adds values under the scope pm.method() and the name pm.param(),
                // alongside whatever is already mapped there.
                for (var pm : parameterBindings) {
                    cow.addMappings(pm.method(), pm.param(), pm.values());
                }
            }

            // Synthetic invocations bind only the instance variable and return early. They skip
            // the isolating-target handling and use an empty bindings list for the cleanup.
            if (invocation instanceof ArSyntheticInvocation syntheticInvocation) {

                addSyntheticBindings(syntheticInvocation, arMethod, cow);

                cleanStateAfterParameterBindings( //
                        target, cow, invocation, parameterBindings);

                return cow.getWrapped();
            }
        }

        // The unchecked cast assumes the target's value type matches this compiler's V.
        if (target instanceof MethodCallTargetIsolatingParametersFromArguments<?> untypedIsolatingTarget) {
            @SuppressWarnings("unchecked")
            final var isolatingCallTarget = //
                    (MethodCallTargetIsolatingParametersFromArguments<V>) untypedIsolatingTarget;

            // Callback parameters are bound for every language except Python. Python needs either
            // the configuration switch or at least one callback argument resolver on the target.
            if (invocation instanceof ArMethodInvocation methodInvocation //
                    && (projectContext.getLanguage() != Language.Python || //
                            Configuration.getInstance().isResolveCallbackArgumentsForPython() || //
                            !isolatingCallTarget.getCallbackArgumentResolvers().isEmpty())) {
                final var arMethod = isolatingCallTarget.getArType();
                final var thisNodeOfCallbackExpressionOrNull =
                        isolatingCallTarget.getThisNodeOfCallbackExpressionOrNull();

                // Stays null unless the callback's this node is an identifier. Otherwise it holds
                // that identifier's values from the caller state.
                Set<V> valuesOfThisNodeOfCallbackExpressionOrNull = null;
                if (thisNodeOfCallbackExpressionOrNull instanceof ArIdentifier arIdent) {
                    final var identName = arIdent.getName();
                    var identScope = arIdent.getScopeOrNull();
                    // An identifier without its own scope is looked up in its containing type.
                    if (null == identScope) {
                        identScope = arIdent.getContainingType();
                    }
                    valuesOfThisNodeOfCallbackExpressionOrNull =
                            invocationState.getMappings(identScope, identName);
                }

                final var argumentsMappings =
                        getExplicitArgumentValues(methodInvocation, invocationState, arMethod);

                // Instance values are resolved with isCallbackTarget set to true and paired with
                // the explicit arguments below.
                final var instanceMappings = //
                        resolveInvocationInstanceMappings( //
                                methodInvocation, //
                                arMethod, //
                                invocationState, //
                                true);

                final var argVals = new ArgumentValues<V>(instanceMappings, argumentsMappings);

                parameterBindings = getCallbackParameterBindings( //
                        arMethod, //
                        argVals, //
                        mkCallbackArgumentResolvers(isolatingCallTarget), //
                        thisNodeOfCallbackExpressionOrNull, //
                        valuesOfThisNodeOfCallbackExpressionOrNull, //
                        memoryLocationMappingAccu);

                for (var pm : parameterBindings) {
                    cow.addMappings(pm.method(), pm.param(), pm.values());
                }
            }
            // Runs for every isolating target, including the case where the binding branch above
            // was skipped. It may write further mappings into cow from invocationState.
            isolatingCallTarget.getEntryStateProcessor().processEntryState( //
                    invocationState, //
                    cow, //
                    memoryLocationMappingAccu);

        }

        // The shared final step for method and isolating targets, and also for targets that
        // matched neither branch.
        cleanStateAfterParameterBindings(target, cow, invocation, parameterBindings);

        return cow.getWrapped();
    }

    /**
     * Decides, for Scala-or-later, whether the caller's locals must survive the call because an
     * inner method may still be reached from the callee.
     */
    protected abstract boolean keepLocalVarOfCallerBecauseAnInnerMethodMightBeReachedFromTarget( //
            ArType callerType, ArType calledType, AnalysisState<?> callerState);

    /**
     * Hook over the target's callback binders. The default returns the target's map unchanged.
     */
    protected Map<Integer, CallbackArgumentBinder<V>> mkCallbackArgumentResolvers(//
            MethodCallTargetIsolatingParametersFromArguments<V> isolatingCallTarget) {

        return isolatingCallTarget.getCallbackArgumentResolvers();
    }

    /**
     * Walks the callee's chain of containing types and compares each with the caller by identity.
     * For example, g declared inside f, called from f, gives true. The callee itself is not
     * compared, so a direct recursive call of f from f gives false unless f is nested in itself.
     */
    protected static boolean targetIsInnerFunctionOfCaller( //
            final ArType calledType, //
            final ArMethod callingMethod) {
        for (ArType cur = calledType.getContainingType(); //
                null != cur; //
                cur = cur.getContainingType()) {
            if (cur == callingMethod) {
                return true;
            }
        }
        return false;
    }

    /**
     * A thin delegate to the project's parameters binder, so callback binding follows the same
     * binder as ordinary calls.
     */
    private List<ParameterBinding<V>> getCallbackParameterBindings( //
            ArMethod arMethod, //
            ArgumentValues<V> argVals, //
            Map<Integer, CallbackArgumentBinder<V>> callbackArgumentResolvers, //
            final ArNode thisNodeOfCallbackExpressionOrNull, //
            Set<V> valuesOfThisNodeOfCallbackExpressionOrNull, //
            final MemoryLocationMapping memoryLocationMappingAccu) {
        return projectContext //
                .getParametersBinder() //
                .bindCallbackInvocation( //
                        arMethod, //
                        argVals, //
                        callbackArgumentResolvers, //
                        thisNodeOfCallbackExpressionOrNull, //
                        valuesOfThisNodeOfCallbackExpressionOrNull, //
                        memoryLocationMappingAccu);
    }

    /**
     * Hook that removes lazily active entries from a state. It runs before bindings on call edges
     * and after pruning for summaries, and does nothing here.
     */
    public void cleanActiveLazy(AnalysisState<V> stateWithBindings) {
        // no default implementation
    }

    /**
     * Binds the synthetic call's instance variable as the callee's instance parameter. The value
     * is read from the invocation's containing type under getInstanceVarNameOrNull. Nothing is
     * added when that name is null, when its value set is empty, or when the binder returns null.
     */
    protected void addSyntheticBindings( //
            final ArSyntheticInvocation invocation, //
            final ArMethod target, //
            final AnalysisState<V> stateWithBindings) {

        final String instanceVarNameOrNull = invocation.getInstanceVarNameOrNull();

        if (null != instanceVarNameOrNull) {
            final var currentValues =
                    stateWithBindings.getMappings( //
                            invocation.getContainingType(), //
                            instanceVarNameOrNull);
            if (!currentValues.isEmpty()) {

                // The pair carries no argument node, and a fresh MemoryLocationMapping is used, so
                // this binding contributes nothing to the caller's memoryLocationMappingAccu.
                final var untypedNewParamMapping = //
                        getProjectContext().getParametersBinder() //
                                .mkInstanceParameterBindingOrNull( //
                                        target, //
                                        Pair.of(currentValues, null), //
                                        new MemoryLocationMapping(), //
                                        mkTypeFqnToValuesResolver());
                if (null != untypedNewParamMapping) {
                    stateWithBindings.addMappings( //
                            untypedNewParamMapping.method(), //
                            untypedNewParamMapping.param(), //
                            untypedNewParamMapping.values());
                }
            }
        }
    }

    /**
     * Default says no node is an entry point. Subclasses override it.
     */
    public boolean checkIfNodeIsEntry(ArNode node) {
        return false;
    }

    /**
     * For an extension method, the receiver is already the first element of the explicit argument
     * list, so the separate instance slot is left null. This avoids binding the receiver twice.
     */
    public ArgumentValues<V> getArgumentValues( //
            AnalysisState<V> invocationState, //
            ArMethodInvocation invocation, //
            ArType target) {

        final var argumentsMappings =
                getExplicitArgumentValues(invocation, invocationState, target);

        Pair<Set<V>, ArNode> instanceArgValues = null;
        if (!ArUtils.isExtensionMethod(target)) {
            instanceArgValues = getInstanceValuesOrNull(invocationState, invocation, target);
        }

        return new ArgumentValues<>(instanceArgValues, argumentsMappings);
    }

    /**
     * Gives null for targets that are neither instance nor extension methods. Those are called
     * without a receiver, so ArgumentValues gets no instance pair.
     */
    private Pair<Set<V>, ArNode> getInstanceValuesOrNull(//
            final AnalysisState<V> invocationState, //
            final ArMethodInvocation invocation, //
            final ArType target) {

        return ArUtils.isInstanceMethod(target) || ArUtils.isExtensionMethod(target) //
                ? resolveInvocationInstanceMappings(invocation, target, invocationState, false)
                : null;
    }

    /**
     * Prunes the callee's entry state. It gathers the types whose mappings are kept whole and the
     * parameter and closure names kept one by one, grows both to a fixpoint, and drops everything
     * else. Temp-named parameter bindings are then added back, because the pruning drops temp
     * names in non-static scopes.
     */
    public void cleanStateAfterParameterBindings(//
            final ICallTarget callTarget, //
            final CopyOnWriteAnalysisState<V> stateAccu, //
            final ArInvocation invocation, //
            final List<ParameterBinding<V>> parameterBindings) {
        Set<ArType> accuForTypesToKeepAllMappingsFor = new HashSet<>();

        // Calls made from a startup helper keep all mappings of the called type.
        if (invocation.getContainingType() instanceof ArStartupHelperMethod) {
            accuForTypesToKeepAllMappingsFor.add(callTarget.getArType());
        }

        // The dummy external type and the callee's ancestors are always kept, whatever the call.
        accuForTypesToKeepAllMappingsFor.add(ArExternalTypeImpl.DUMMY_EXTERNAL_TYPE);
        accuForTypesToKeepAllMappingsFor.addAll( //
                callTarget.getArType().getAncestors());

        // The hook returns nothing here, but subclasses can keep the types of the actual
        // arguments.
        accuForTypesToKeepAllMappingsFor.addAll( //
                mkTypesOfActualArgumentsOrEmpty(invocation));

        // A mutable set: this keyword, formal parameters and closure variables of the callee. The
        // fixpoint below adds to it.
        Set<NameInScope> parametersMappingsAccu =
                getChangeableCopyOfClosureAndParametersMappings( //
                        callTarget.getArType(), //
                        stateAccu);

        // With the default hooks this is just the set of scopes of those names. So the callee
        // itself, and every scope a closure variable lives in, end up fully kept.
        Set<ArType> paramTypes = //
                getTypesOfParamsClosure(stateAccu, parametersMappingsAccu);

        accuForTypesToKeepAllMappingsFor.addAll(paramTypes);

        // Only for languages where a superclass can reach subclass fields. In that case every
        // known subclass of a kept class is kept too.
        if (invocation.getLanguage().canAccessFieldsOfSubclassInSuperclass()) {
            Set<ArType> subclasses = //
                    collectSubclassesRecursively(accuForTypesToKeepAllMappingsFor);

            accuForTypesToKeepAllMappingsFor.addAll(subclasses);
        }

        // Must run after all base types have been gathered, so their closure variables and
        // parameters are explored too.
        extendWithTransitiveParamsAndTypes( //
                stateAccu, //
                parametersMappingsAccu, //
                accuForTypesToKeepAllMappingsFor);

        // Synthetic types are added after the fixpoint, so their own parameters are not expanded
        // further.
        Set<ArType> syntheticTypes = //
                getSyntheticTypes(//
                        stateAccu, //
                        accuForTypesToKeepAllMappingsFor);
        accuForTypesToKeepAllMappingsFor.addAll(syntheticTypes);

        keepOnlyMappingsOf( //
                stateAccu, //
                parametersMappingsAccu, //
                accuForTypesToKeepAllMappingsFor);

        // adding the temp variables back in
        for (var pm : parameterBindings) {
            // Temp-prefixed parameters were dropped by keepOnlyMappingsOf, because temp names in
            // non-static scopes are not kept. Their bound values are restored here.
            if (pm.param().startsWith(ArType.TMP_PREFIX)) {
                stateAccu.addMappings(pm.method(), pm.param(), pm.values());
            }
        }
    }

    /**
     * Depth-first search from every ArClass in baseSet through the symbol table's subtype FQNs.
     * The result includes the starting classes themselves but no non-class types. It is empty when
     * there is no symbol table.
     */
    private Set<ArType> collectSubclassesRecursively(Set<ArType> baseSet) {
        final var symtab = projectContext.getSymbolTableOrNull();

        if (null == symtab) {
            return Set.of();
        }

        final var result = new HashSet<ArType>();
        final var work = new ArrayList<ArClass>();

        for (final var elem : baseSet) {
            if (elem instanceof ArClass clazz) {
                work.add(clazz);
            }
        }

        while (!work.isEmpty()) {
            var cur = work.remove(work.size() - 1);

            // result.add doubles as the visited check. Since getSelfAndAllSubtypeFqns also returns
            // the class itself, a class found again is not expanded a second time, and the loop
            // cannot cycle.
            if (result.add(cur)) {
                var fqn = cur.getTypeFqnOrNullOrEmpty();

                // Classes with a null or empty FQN are still in the result, but their subtypes are
                // not searched.
                if (null != fqn && !fqn.isEmpty()) {
                    final var subtypeFqns = symtab.getSelfAndAllSubtypeFqns(fqn);
                    for (final var subtypeFqn : subtypeFqns) {
                        final Set<ArType> arTypesForFqn;

                        // The context-aware manager is told which class the FQN was reached from.
                        // The plain manager resolves the FQN alone.
                        if (staticTypeFqnResolutionManager instanceof IStaticTypeFqnResolutionManagerWithContext withContext) {
                            arTypesForFqn = withContext.getTypesForClassFqn( //
                                    subtypeFqn, //
                                    cur);
                        } else {
                            arTypesForFqn = staticTypeFqnResolutionManager //
                                    .getTypesForClassFqn(subtypeFqn);
                        }

                        for (final var arTypeForFqn : arTypesForFqn) {
                            if (arTypeForFqn instanceof ArClass subclass) {
                                work.add(subclass);
                            }
                        }
                    }

                }
            }
        }

        return result;
    }

    /**
     * Hook for extra types to keep after the fixpoint. The default returns an immutable empty set.
     */
    protected Set<ArType> getSyntheticTypes( //
            final AnalysisState<V> state, //
            final Set<ArType> typesToKeepMappingsForAccu) {

        // normally, no synthetic types
        return Set.of();
    }

    /**
     * Hook for the types of the call's actual arguments. The default keeps none.
     */
    protected Collection<? extends ArType> mkTypesOfActualArgumentsOrEmpty( //
            final ArInvocation invocation) {

        return Set.of();
    }

    /**
     * Hook for the static types of this in a summarized type. It is only read when
     * shouldAddStaticTypesOfThis() returns true.
     */
    protected Collection<ArType> getStaticTypesForThisMapping(//
            final ArType typeContext) {
        return Collections.emptySet();
    }

    /**
     * Import temp names are always dropped. Any other mapping is kept when its scope is a file or
     * it is a static class field. It is also kept when its name is not a temp, or is the return
     * variable, and its scope is a kept type or the exact name and scope pair is in
     * parametersMappings. The && binds tighter than the || before it, so static-like mappings skip
     * the kept-type check.
     */
    private void keepOnlyMappingsOf(//
            AnalysisState<V> stateAccu, //
            Set<NameInScope> parametersMappings, //
            Set<ArType> typesToKeepAllMappingsFor) {
        stateAccu
                .keepOnlyMappings((arType, varName) -> !ArType.isImportTempName(varName) && (
                        // keep all fields of all static pseudo types
                        isStaticOrSimilar(arType, varName)
                                // ALWAYS keep :ret temp
                                || ((!ArType.isTempVarName(varName)) || //
                                        ArType.RET_VAR_NAME.equals(varName)) //
                                // the retained mappings are:
                                // 1. those of the kept types
                                && (typesToKeepAllMappingsFor.contains(arType)
                                        // 2. params and closure vars
                                        || //
                                        parametersMappings.contains(new NameInScope( //
                                                varName, //
                                                arType)))));
    }

    /**
     * Repeats until a round adds no new name. Each round looks up only the types that were new in
     * the previous round. For example: type A brings closure name x in scope B, so B is added, B's
     * names are looked up next, and the loop stops once nothing new appears.
     */
    private void extendWithTransitiveParamsAndTypes( //
            final AnalysisState<V> state, //
            Set<NameInScope> parametersMappingsAccu, //
            Set<ArType> typesToKeepMappingsForAccu) {

        // iterate until no new params or types are found:
        // the params and closure vars of each kept type may
        // refer to further types whose mappings must be kept too

        boolean hasChanged = true;
        // The first round scans the whole accumulator. Later rounds are reassigned to fresh sets,
        // so the accumulator is never changed while it is being streamed.
        Set<ArType> typesToLookUpInNextRound = typesToKeepMappingsForAccu;

        while (hasChanged) {
            // get the closure / params of all the currently
            // known types for "typesToKeep"
            final var newParamMappings = getClosureAndParameterMappings(//
                    typesToLookUpInNextRound, //
                    state);

            // check if anything new added to parametersMappings
            hasChanged = false;
            var veryNewParamMappings = new HashSet<NameInScope>();
            for (final var newParamMapping : newParamMappings) {
                if (parametersMappingsAccu.add(newParamMapping)) {
                    hasChanged = true;
                    veryNewParamMappings.add(newParamMapping);
                }
            }

            // find transitively also all the new types
            if (hasChanged) {
                var newToKeep = //
                        getTypesOfParamsClosure(//
                                state, //
                                veryNewParamMappings);

                // If new names bring no new types, this set stays empty. The next round then finds
                // nothing and the loop ends.
                typesToLookUpInNextRound = new HashSet<>();
                for (var oneNewToKeep : newToKeep) {
                    if (typesToKeepMappingsForAccu.add(oneNewToKeep)) {
                        typesToLookUpInNextRound.add(oneNewToKeep);
                    }
                }
            }
        }
    }

    /**
     * Union of each type's this, parameter and closure names, returned as an unmodifiable set.
     */
    public Set<NameInScope> getClosureAndParameterMappings(//
            final Set<ArType> types, //
            final AnalysisState<V> state) {
        return types //
                .stream() //
                .flatMap(type -> getChangeableCopyOfClosureAndParametersMappings(//
                        type, //
                        state).stream()) //
                .collect(Collectors.toUnmodifiableSet());
    }

    public Set<ArType> getTypesOfParamsClosure(//
            final AnalysisState<V> state, //
            final Set<NameInScope> parametersMappings //
    ) {
        // Step 1)
        // get the types to keep for the closure variables and params
        Set<ArType> paramTypes = //
                getTypesToKeepForParameters(state, parametersMappings);

        // Step 2)
        // extend them to their closure
        return getTypesClosure(state, paramTypes);
    }

    /**
     * Hook that closes a type set under further relations. The default returns the same set
     * instance, so whether the result is mutable depends on the input.
     */
    public Set<ArType> getTypesClosure(final AnalysisState<V> state, final Set<ArType> types) {
        return types;
    }

    /**
     * The default keeps just the scope of each name. The result is unmodifiable, so callers that
     * add to it must copy it first.
     */
    protected Set<ArType> getTypesToKeepForParameters( //
            final AnalysisState<V> state, //
            final Set<NameInScope> namesInScope) {

        return namesInScope //
                .stream() //
                .map(nameInScope -> nameInScope.scope) //
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Returns a fresh HashSet that callers may add to. this is added only for instance methods
     * whose language has a this keyword. Closure variables are added under every scope ScopeUtils
     * finds for them in the given state.
     */
    private Set<NameInScope> getChangeableCopyOfClosureAndParametersMappings(//
            final ArType typeContext, //
            final AnalysisState<V> state) {
        Set<NameInScope> params = new HashSet<>();
        if (ArUtils.isInstanceMethod(typeContext) //
                && null != typeContext.getLanguage().getThisKeywordOrNull()) {
            params.add(new NameInScope(//
                    typeContext.getLanguage().getThisKeywordOrNull(), typeContext));
        }

        getFormalParamsVarNames(typeContext) //
                .stream() //
                .map(n -> new NameInScope(n, typeContext)) //
                .forEach(params::add);

        // add all the local mappings that might be closure references
        for (DataInstance dataInstance : typeContext.getClosureVariables()) {
            final var name = dataInstance.getName();
            final var scopes = ScopeUtils.getScopes(typeContext, name, state);
            for (final var s : scopes) {
                params.add(new NameInScope(name, s));
            }
        }
        return params;
    }

    /**
     * Only methods have formal parameters. The list includes extra-argument parameters from
     * getParametersWithXArgs, and every other type yields none.
     */
    private List<String> getFormalParamsVarNames(final ArType typeContext) {
        if (typeContext instanceof ArMethod arMethod) {
            return arMethod.getParametersWithXArgs();
        }
        return List.of();
    }

    /**
     * Prunes a callee's end state into a summary. It keeps the names chosen by
     * getVariableMappingsToKeep and every mapping of the types they imply, including return types,
     * parameter types at entry, and the declaring class of instance methods and constructors. The
     * same fixpoint as on call edges then grows both sets, and endState is pruned through a
     * copy-on-write wrapper.
     */
    public AnalysisState<V> cleanStateToCreateSummary( //
            final ArType summarizedType, //
            final AnalysisState<V> entryState, //
            final AnalysisState<V> endState) {

        final Set<NameInScope> variableMappingsToKeep = //
                getVariableMappingsToKeep(summarizedType, entryState, endState);

        // Copied into a HashSet because the default getTypesOfParamsClosure returns an
        // unmodifiable set, and several steps below add to this one.
        Set<ArType> typesToKeepAllMappingsFor = //
                new HashSet<>( //
                        getTypesOfParamsClosure(//
                                endState, //
                                variableMappingsToKeep));
        typesToKeepAllMappingsFor.add(ArExternalTypeImpl.DUMMY_EXTERNAL_TYPE);

        if (summarizedType instanceof ArMethod method) {
            typesToKeepAllMappingsFor.addAll(//
                    getTypesOfReturnVariable(method));

            // Parameter types are taken from the entry state with getParameters, so extra-argument
            // parameters are not included here, unlike on call edges.
            typesToKeepAllMappingsFor.addAll(//
                    getTypesOfParamsClosure(//
                            entryState, //
                            method.getParameters() //
                                    .stream() //
                                    .map(param -> new NameInScope( //
                                            param, //
                                            summarizedType)) //
                                    .collect(Collectors.toSet())));

            // keep the declaring class of instance methods and constructors
            if (!method.isStatic() || method.isConstructor()) {
                final var declaringClass = method.getContainingType();
                if (null != declaringClass) {
                    typesToKeepAllMappingsFor.add(declaringClass);
                }
            }
        }

        if (shouldAddStaticTypesOfThis()) {
            typesToKeepAllMappingsFor.addAll(//
                    getStaticTypesForThisMapping(summarizedType));
        }

        // Later steps add to this set, so an override of getTypesClosure must return a mutable set
        // when called here.
        typesToKeepAllMappingsFor = getTypesClosure(endState, typesToKeepAllMappingsFor);

        // For file summaries, every file-scope name is kept, along with the types among their
        // values.
        addScopeFilesFromFileForSummary(//
                summarizedType, //
                endState, //
                variableMappingsToKeep, //
                typesToKeepAllMappingsFor);

        extendWithTransitiveParamsAndTypes( //
                endState, //
                variableMappingsToKeep, //
                typesToKeepAllMappingsFor);

        var cow = CopyOnWriteAnalysisState.mk(endState);

        keepOnlyMappingsOf( //
                cow, //
                variableMappingsToKeep, //
                typesToKeepAllMappingsFor);

        // The lazy cleanup runs after pruning, on the summary copy only.
        cleanActiveLazy(cow);

        return cow.getWrapped();
    }


    /**
     * Types to keep for the method's return value in a summary.
     */
    protected abstract Collection<? extends ArType> getTypesOfReturnVariable(ArMethod method);

    /**
     * Subclasses expose their type analysis result here.
     */
    public abstract ITypeAnalysisSolution getTypeAnalysisSolution();

    /**
     * Gate for the getStaticTypesForThisMapping hook in summaries. It is off by default.
     */
    protected boolean shouldAddStaticTypesOfThis() {
        return false;
    }

    /**
     * Union of five name sets: closure variables mapped in any scope of the end state, the type's
     * constants, its own end-state names that pass shouldKeepEndStateMapping, its entry-state
     * names that are closure variables, and static or file-scope mappings anywhere.
     */
    private Set<NameInScope> getVariableMappingsToKeep( //
            final ArType summarizedType, //
            final AnalysisState<V> entryState, //
            final AnalysisState<V> endState) {
        // Only the variable names under the summarized type's own scope. The values are not used
        // here.
        final Set<String> localEndStateVarNames =
                endState.getMappings(summarizedType).keySet();
        final Set<String> localEntryStateVarNames =
                entryState.getMappings(summarizedType).keySet();
        final List<DataInstance> closureVariables = summarizedType.getClosureVariables();
        final var constantsVarNames = getConstantsVarNames(summarizedType);

        final var closureMappingsToKeep =
                getClosureMappingsToKeep(//
                        endState, //
                        closureVariables);
        final Set<NameInScope> variableMappingsToKeep =
                new HashSet<>(closureMappingsToKeep);
        variableMappingsToKeep
                .addAll(getLocalsEndStateMappingsToKeep(summarizedType, constantsVarNames));
        variableMappingsToKeep
                .addAll(getLocalsEndStateMappingsToKeep(summarizedType, localEndStateVarNames));
        variableMappingsToKeep.addAll(getVariableEntryStateMappingsToKeep(//
                summarizedType, //
                localEntryStateVarNames, //
                closureVariables));
        variableMappingsToKeep.addAll(getStaticMappingsToKeep(endState));

        return variableMappingsToKeep;
    }

    /**
     * Hook for constant names of a type. They are checked against the same end-state filter as
     * locals.
     */
    protected Set<String> getConstantsVarNames(final ArType arType) {
        return Set.of();
    }

    /**
     * Scans every scope in the state and collects each name that isStaticOrSimilar accepts,
     * whatever the type being summarized.
     */
    private Set<NameInScope> getStaticMappingsToKeep(final AnalysisState<V> state) {

        final var result = new HashSet<NameInScope>();
        for (final var scope : state.getMappingTypes()) {
            for (final var varName : state.getMappings(scope).keySet()) {
                if (isStaticOrSimilar(scope, varName)) {
                    result.add(new NameInScope(varName, scope));
                }
            }
        }

        return result;
    }

    /**
     * Every name in a file scope counts as static. In a class scope only a declaration with the
     * static flag counts. A missing declaration, or any other kind of scope such as a method,
     * gives false.
     */
    private static boolean isStaticOrSimilar( //
            final ArType scope, //
            final String varName) {
        if (scope instanceof ArFile) {
            return true;
        }

        if (scope instanceof ArClass) {
            final var decl = scope.getArVariableDeclarationFromScope(varName);
            if (null == decl) {
                // no declaration in scope
                return false;
            }
            return Flags.isStatic(decl.getFlags());
        }
        return false;
    }

    /**
     * Acts only for file summaries. Each scope name of the file is kept, and any mapped value that
     * is itself an ArType joins the fully kept types.
     */
    private void addScopeFilesFromFileForSummary(//
            ArType summarizedType, //
            AnalysisState<V> endState, //
            Set<NameInScope> variableMappingsToKeepAccu, //
            Set<ArType> typesToKeepAccu) {
        if (summarizedType instanceof ArFile) {
            for (final var varName : summarizedType.getScopeNames()) {
                variableMappingsToKeepAccu.add(new NameInScope( //
                        varName, //
                        summarizedType));
                final var mapping = endState //
                        .getMappings(summarizedType, varName);
                for (final var map : mapping) {
                    if (map instanceof ArType type) {
                        typesToKeepAccu.add(type);
                    }
                }
            }
        }
    }

    /**
     * Matches on the pair of scope id and name. An entry-state name survives only if a closure
     * variable with that name has the summarized type's own id as its scope id. For example, local
     * y of method m is kept only if m lists y as a closure variable declared in m.
     */
    private Set<NameInScope> getVariableEntryStateMappingsToKeep( //
            final ArType summarizedType, //
            final Set<String> entryStateVarNames, //
            final List<DataInstance> closureVariables) {
        final var closureVariablesNames = //
                closureVariables //
                        .stream() //
                        .map(di -> new Pair<>(di.getScopeId(), di.getName())) //
                        .collect(Collectors.toSet());
        return entryStateVarNames.stream() //
                .map(varName -> new Pair<>(summarizedType.getId(), varName)) //
                // keep only the names that are also closure variables
                .filter(closureVariablesNames::contains) //
                .map(p -> new NameInScope(p.second, summarizedType)) //
                .collect(Collectors.toSet());
    }

    /**
     * Applies the end-state filter to names placed in the summarized type's own scope.
     */
    private Set<NameInScope> getLocalsEndStateMappingsToKeep( //
            final ArType summarizedType, //
            final Set<String> endStateVarNames) {
        return endStateVarNames.stream() //
                .map(varName -> new NameInScope(varName, summarizedType)) //
                .filter(shouldKeepEndStateMapping(summarizedType)) //
                .collect(Collectors.toSet());
    }

    /**
     * Keeps a mapping under any scope whose id and name match some closure variable's scope id and
     * name. Closure variables declared in outer scopes are therefore kept where they actually
     * live.
     */
    private Set<NameInScope> getClosureMappingsToKeep( //
            final AnalysisState<V> endState, //
            final List<DataInstance> closureVariables) {
        final var closureNames = //
                closureVariables //
                        .stream() //
                        .map(di -> new Pair<>( //
                                di.getScopeId(), //
                                di.getName())) //
                        .collect(Collectors.toSet());

        final var closureMappingsToKeep = new HashSet<NameInScope>();

        endState //
                .getMappingTypes() //
                .forEach(//
                        arType -> //
                        endState //
                                .getMappings(arType) //
                                .keySet() //
                                .stream() //
                                .map(varName -> new Pair<>( //
                                        arType.getId(), //
                                        varName)) //
                                // keep only the names that are closure variables
                                .filter(closureNames::contains)
                                .map(p -> new NameInScope(p.second, arType))
                                .forEach(closureMappingsToKeep::add));
        return closureMappingsToKeep;
    }

    /**
     * The return variable and the language's this keyword are always kept. Beyond those, only
     * class or file scopes keep their names, and not temp or import names. So an ordinary local x
     * of a method is dropped, while field x of a class stays.
     */
    private Predicate<? super NameInScope> shouldKeepEndStateMapping( //
            final ArType type) {
        return varMappings -> ArType.RET_VAR_NAME.equals(varMappings.name)
                || Objects.equals(
                varMappings.name, //
                type.getLanguage().getThisKeywordOrNull())
                || //
                ((type instanceof ArClass || type instanceof ArFile)
                        && !ArType.isTempVarOrImportName(varMappings.name));
    }

    public Widening<V> getWidening() {
        return noWidening;
    }

    /**
     * Resolves an argument node to its set of values; getArgumentMappings uses it by default.
     */
    public abstract MappingsResolver<V> getMappingsResolver();

    public abstract CallSiteResolver<V> getCallSiteResolver();

    public abstract AnalysisState<V> newBottomState();

    public abstract AnalysisState<V> newInitState();

    public abstract AnalysisState<V> newInitState(Set<EntryPointInfo> entryPoints);

    /**
     * Returns the shared canonified bottom, not a fresh state. Callers must not expect a new
     * instance, and the shared state is unmodifiable.
     */
    public AnalysisState<V> constBottomState() {
        return bottom;
    }

    public abstract Transformer<AnalysisState<V>> compile( //
            ArNode node, //
            AnalysisState<V> entryState, //
            CachingCallSiteResolver<V> callSiteResolver);

    /**
     * Hands the binder a resolver from type FQNs to value sets, built afresh on every call by the
     * subclass hook.
     */
    public List<ParameterBinding<V>> getParameterBindings( //
            final ArMethod method, //
            final ArMethodInvocation invocation, //
            final ArgumentValues<V> argumentsValues, //
            final MemoryLocationMapping memoryLocationMappingAccu) {
        final Function<String, Set<V>> typeFqnToValuesResolver = mkTypeFqnToValuesResolver();

        return projectContext //
                .getParametersBinder() //
                .bind( //
                        method, //
                        invocation, //
                        argumentsValues, //
                        memoryLocationMappingAccu, //
                        typeFqnToValuesResolver);
    }

    protected abstract Function<String, Set<V>> mkTypeFqnToValuesResolver();

    /**
     * The base version ignores the memo and asks only the targets selector whether to jump.
     */
    public boolean checkShouldWorkOnTarget( //
            final AnalysisState<V> callerState, //
            final ArInvocation invocation, //
            final ICallTarget target, //
            Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo) {
        return getTargetsSelector().shouldJump(callerState, target, invocation);
    }

    public abstract void onBeforeSummaryJoin( //
            final CopyOnWriteAnalysisState<V> stateAccu, //
            final ArInvocation invocation, //
            final ArType arType);

    /**
     * Parses every core file through parseFile's filters. Files that were skipped, or that the
     * parser returns null for, are silently left out.
     */
    public Set<ArFile> getArCoreFiles() {
        return projectContext.getCoreFilesGetter().get() //
                .stream() //
                .map(this::parseFile) //
                .filter(Optional::isPresent) //
                .map(Optional::get) //
                .collect(Collectors.toSet());
    }

    public Optional<ArFile> parseFile(String filepath) {
        return parseFile(Path.of(filepath), false);
    }

    public Optional<ArFile> parseFile(Path filepath) {
        return parseFile(filepath, false);
    }

    /**
     * A non-empty source set limits parsing to project sources plus core files, while a null or
     * empty set allows any path. Skipped files are always refused, and a null parse result becomes
     * an empty Optional. Paths are compared as given, so a differently written path to the same
     * file does not match.
     */
    private Optional<ArFile> parseFile(Path filepath, boolean forceNew) {
        Set<Path> sources = projectContext.getSourceFiles();
        Map<Path, SkipReason> skippedFiles = projectContext.getSkippedFiles();
        List<Path> coreSources = projectContext.getCoreFilesGetter().get();

        if (sources != null && //
                !sources.isEmpty() && //
                !sources.contains(filepath) && //
                !coreSources.contains(filepath)) {
            // neither a project source nor a core file
            return Optional.empty();
        }

        if (skippedFiles.containsKey(filepath)) {
            return Optional.empty();
        }

        return Optional.ofNullable(parser.parse(filepath, forceNew));
    }

    public IParser getParser() {
        return parser;
    }

    /**
     * Bypasses the source and skip filters, and asks the parser for a fresh parse.
     */
    protected ArFile parseNew(Path filepath) {
        return parser.parse(filepath, true);
    }

    /**
     * Looks up the caller-state values of the receiver identifier and returns them with that
     * identifier node. The invocation's target must be an ArIdentifier, or the cast throws. With
     * no scope, the result is an empty set paired with null.
     */
    public Pair<Set<V>, ArNode> resolveInvocationInstanceMappings( //
            final ArMethodInvocation invocation, //
            final ArType target, //
            final AnalysisState<V> state, //
            final boolean isCallbackTarget) {
        ArIdentifier targetIdent = (ArIdentifier) invocation.getTarget();

        // With no method name, the identifier itself is what gets called. If it has one unique
        // assignment from a member expression, such as f = o.m, the receiver becomes o, which must
        // itself be an identifier.
        if (//
        null == invocation.getMethodNameOrNull() //
        ) {
            final var targetIdDefOrNull = //
                    targetIdent.determineUniqueRelevantAssignmentOrNull();
            if (null != targetIdDefOrNull //
                    && //
                    targetIdDefOrNull
                            .getRhs() instanceof ArMemberExpression memberExpression) {
                targetIdent = (ArIdentifier) memberExpression.getObject();
            }
        }

        final ArType scope = targetIdent.getScopeOrNull();

        if (null != scope) {
            return Pair.of(state.getMappings(scope, targetIdent.getName()), //
                    targetIdent);
        }

        return Pair.of(Set.of(), null);
    }

    /**
     * Returns one pair of values and node per argument, in source order. For an extension method
     * the receiver's pair is put first, so parameter binding sees it as the first argument.
     */
    private List<Pair<Set<V>, ArNode>> getExplicitArgumentValues( //
            final ArMethodInvocation invocation, //
            final AnalysisState<V> state, //
            final ArType target) {
        final List<Pair<Set<V>, ArNode>> argMappings = new ArrayList<>();

        if (ArUtils.isExtensionMethod(target)) {
            var instanceArgValueOrNull = //
                    getInstanceValuesOrNull(//
                            state, //
                            invocation, //
                            target);

            if (null != instanceArgValueOrNull) {
                argMappings.add(instanceArgValueOrNull);
            }
        }

        for (final ArNode argument : invocation.getArguments()) {
            argMappings.add(Pair.of(getArgumentMappings(argument, state), argument));
        }

        return argMappings;
    }

    /**
     * Default resolution through the mappings resolver. Subclasses may resolve arguments
     * differently.
     */
    protected Set<V> getArgumentMappings(final ArNode argument, final AnalysisState<V> state) {
        return getMappingsResolver().resolve(argument, state);
    }

    public WorkList<V> getWorkList() {
        return worklist;
    }

    public void setInitialState(final Map<ArType, AnalysisState<V>> initialState) {
        this.initialState = initialState;
    }

    /**
     * Default never uses return mappings for an invocation.
     */
    public boolean checkShouldUseReturnMappings(final ArInvocation invocation) {
        return false;
    }

    /**
     * Each call creates a new solution bound to this compiler.
     */
    public AnalysisSolution<V> mkNewSolution( //
            final List<ArType> entryTypes) {
        return new AnalysisSolution<>(//
                this);
    }

    public abstract Map<ArType, ArStartupHelperMethod> mkEntryPointToStartupHelperMethodsMap( //
            final Set<ArType> entryTypes);

    /**
     * Hook called per interprocedural edge. It does nothing here.
     */
    public void onInterproceduralEdge( //
            final ArInvocation invocation, //
            final ICallTarget target, //
            final AnalysisState<V> stateAtInvocation) {
        // no default implementation
    }

    /**
     * Default passes the state from before the node's transformation on to the invocation.
     */
    public AnalysisState<V> mkPartOfStateToBeUsedForInvocation(//
            final ArInvocation invocation, //
            final AnalysisState<V> stateBeforeTransformation, //
            final AnalysisState<V> transformedState //
    ) {
        return stateBeforeTransformation;
    }

    // null when a non isolated jump target exists
    public AnalysisState<V> mkPartOfStateToBeUsedForIntraproceduralSuccessorOrNull(//
            final AnalysisState<V> transformedState, //
            final boolean nonIsolatedJumpTargetExists //
    ) {
        // Returns nothing to the intraprocedural successor when a non-isolated jump target exists.
        // Otherwise it passes the transformed state through unchanged.
        return nonIsolatedJumpTargetExists ? null : transformedState;
    }
    
    /**
     * Default treats no FQN as sanitizing when used as an argument to infix plus.
     */
    public boolean isToBeSanitizedAsArgumentToInfixPlus(final String fqn) {
        return false;
    }
    
    public abstract IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(//
            final ArInvocation invocation, //
            final ArType calledType);

    public void addOnNodeTransformListener(final IOnNodeTransformedListener<V> onNodeTransformeListener) {
        this.onNodeTransformListeners.add(onNodeTransformeListener);
    }

    public boolean removeOnNodeTransformListener(final IOnNodeTransformedListener<V> onNodeTransformeListener) {
        return this.onNodeTransformListeners.remove(onNodeTransformeListener);
    }

    /**
     * Forwards to every registered listener in registration order. A listener that throws stops
     * the ones after it.
     */
    public void onNodeTransformed(final ArNode node, //
            final AnalysisState<V> stateAtEntry, //
            final AnalysisState<V> stateBeforeTransformation, //
            final AnalysisState<V> stateAfterTransformation, //
            final long solverStep) {
        for (final var onNodeTransformListener : onNodeTransformListeners) {
            onNodeTransformListener.onNodeTransformed(//
                    node, //
                    stateAtEntry, //
                    stateBeforeTransformation, //
                    stateAfterTransformation, //
                    solverStep);
        }
    }

    public AnalysisState<V> computeStateForTestNodeSuccessor(//
            ArTest arTestNode,//
            final AnalysisState<V> stateAtEntry,//
            final AnalysisState<V> inputState,//
            final AnalysisState<V> baseOutputState,//
            final ArNode successor,//
            final Set<ArNode.SuccessorType> successorTypes//
    ) {
        // The default ignores the test node and the successor kind, and gives every successor the
        // same base output state.
        return baseOutputState;
    }

    public V mkValueWOReferencesToDeadVariables(//
            final V value, //
            final Predicate<String> varOfNameIsDeadPredicate//
    ) {
        // Default leaves values unchanged even when they mention dead variables.
        return value;
    }

    /**
     * Default never stops the solver for reaching a step count.
     */
    public boolean maxStepCountReached(int stepCount) {
        return false;
    }

    public void logAfterSolving() {
        // no default impl
    }

    public void fixCausesSinksAndSourcesInCausality(//
            ArType scope, //
            String varName, //
            Map<V, V> originalToNewValues) {
        // no default implementation
    }

    public void clearStateOnValueRemove(//
            AnalysisState<V> cow, ArType scope, String name//
    ) {
        // no default implementation
    }

    public boolean hasTypeAnalysisMappingTypeStrictlyInside(//
            final ArType arTypeBeingExitedFrom, //
            final ArNode invocationSuccessor //
    ) {
        return false;
    }

    /**
     * Returns the argument index matching a parameter of the exited method, or -2 when the
     * parameter was passed neither by name nor positionally.
     */
    public int mkArgIdxFromParamIdxOrMinus2(String paramName,
                                            int paramIdx,
                                            ArMethodInvocation methodInvocation, //
                                            ArType arTypeBeingExitedFrom) {
        // Named arguments are assumed to sit after all positional ones. For example, 3 arguments
        // with named parameters [b] give 2 positional. Then b maps to 2 + 0 = 2, and parameter a
        // at index 0 maps to 0.
        var namedArguments = methodInvocation.getNamedParameters();
        var namedArgIdx = namedArguments.indexOf(paramName);
        // Arguments past the positional block are the named ones of other parameters.
        var positionalArgs = methodInvocation.getArguments().size() - namedArguments.size();

        // A named argument wins over any positional reading of the parameter index.
        if (namedArgIdx >= 0) {
            return positionalArgs + namedArgIdx;
        } else {
            // When the language flag is set and the call is dispatched through an instance,
            // parameter indices are one ahead of argument indices. Parameter 1 then maps to
            // argument 0, while paramIdx 0 returns -1, since -1 is below any non-negative
            // positionalArgs.
            if (callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam
                    && arTypeBeingExitedFrom instanceof ArMethod arMethodBeingExitedFrom //
                    && projectContext.isDispatchedViaInstance(methodInvocation, arMethodBeingExitedFrom)) {
                return paramIdx - 1 < positionalArgs ? paramIdx - 1 : -2;
            }

            // Same one-place shift for methods whose flags have the bit with value 4 set, when the
            // call is dispatched through an instance.
            if (arTypeBeingExitedFrom instanceof ArMethod arMethodBeingExitedFrom //
                    &&
                    0 != (arMethodBeingExitedFrom.getFlags() & 4)
                    // the invocation is dispatched via instance => the object is passed "as if it
                    // was" first parameter
                    && projectContext.isDispatchedViaInstance(methodInvocation, arMethodBeingExitedFrom)) {
                return paramIdx - 1 < positionalArgs ? paramIdx - 1 : -2;
            }
        }

        // Without a shift, any index past the positional block, for example 2 with 2 positional
        // arguments, gives -2.
        return paramIdx < positionalArgs ? paramIdx : -2;
    }

    public AnalysisState<V> normalizeStateForPartialSummary(//
            final AnalysisState<V> state, //
            final ArNode arStmt) {
        // Default leaves the state unchanged for partial summaries.
        return state;
    }

    /**
     * Depth-first collection of every type declared inside the caller, at any depth; the caller
     * itself is added only if it appears among them. The seen check by id stops repeated
     * expansion. Declarations are appended before that check, though, so a type listed under two
     * parents appears twice in the list.
     */
    protected static List<ArType> mkInnerArTypesOfCaller(final ArType callerMethod) {
        final var result = new ArrayList<ArType>();
        final var workList = new ArrayList<ArType>(List.of(callerMethod));
        final var seenIds = new HashSet<Integer>();

        while (!workList.isEmpty()) {
            var cur = workList.remove(workList.size() - 1);

            if (!seenIds.add(cur.getId())) {
                continue;
            }

            final var decls = cur.getDeclarations();

            result.addAll(decls);
            workList.addAll(decls);
        }

        return result;
    }

    /**
     * The instance pair is null for static methods and for extension methods, whose receiver is
     * instead the first explicit argument. Each pair holds the argument's values and its node.
     */
    public record ArgumentValues<T>(
            Pair<Set<T>, ArNode> instanceValuesOrNull,
            List<Pair<Set<T>, ArNode>> explicitArgumentsValues) {}

    /**
     * Record equality on name and scope makes it usable as a set key. This is what the kept-name
     * set in keepOnlyMappingsOf relies on.
     */
    public record NameInScope(String name, ArType scope) {}
}
