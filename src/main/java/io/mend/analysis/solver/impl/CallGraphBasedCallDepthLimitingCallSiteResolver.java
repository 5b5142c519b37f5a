/*
 * Resolves call sites to call targets from a precomputed call graph, dropping targets whose call
 * depth from the graph's entry types exceeds a limit, where a limit of 0 turns the check off. The
 * constructor inverts the graph's caller sets into caller-to-callee id edges, then walks
 * breadth-first from the entry types to give each node its depth. Nodes the walk never reaches get
 * depth 0. getTargets then looks up the call site, filters targets by depth, counts skipped
 * non-external targets in an optional map, and wraps each remaining target as either a
 * parameter-isolating method target or a plain type target.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.CallGraph;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.IEntryStateProcessor;
import io.mend.analysis.MethodCallTargetIsolatingParametersFromArguments;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.analysis.intf.IProjectContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * The depth map is filled once in the constructor and only read afterwards, while the skipped-call
 * map is updated on every getTargets call.
 */
@Slf4j
public class CallGraphBasedCallDepthLimitingCallSiteResolver<AV extends Serializable>
		extends CallSiteResolver<AV> {

	private final CallGraph<TypeAnalysisValue> callGraph;
	private final int maxCallDepth;
	/**
	 * Counts, per dropped target, how many times it was skipped; null turns counting off.
	 */
	private final Map<ArType,Integer> skippedCallsAccuOrNull;
	/**
	 * It is asked again on each getTargets call, so the setting can change between calls.
	 */
	private final Supplier<Boolean> removeDirectCallsSupplier;
	/**
	 * Gives the possible types of an argument node, which is used to detect an argument that
	 * evaluates to the target itself.
	 */
	private final Function<ArNode, Stream<ArType>> arNodeToTypeAnalysisResult;
	private final IProjectContext projectContext;
	
	private final Map<Integer,Integer> cgNodeIdToCallDepth = new HashMap<Integer, Integer>();
	/**
	 * Set when the walk reaches any node deeper than a non-zero limit.
	 */
	private boolean maxCallDepthLimitWasHit;
	
	public CallGraphBasedCallDepthLimitingCallSiteResolver(CallGraph<TypeAnalysisValue> callGraph, int maxCallDepth,
			Map<ArType,Integer> skippedCallsAccuOrNull, Supplier<Boolean> removeDirectCallsSupplier, Function<ArNode, Stream<ArType>> arNodeToTypeAnalysisResult,
			IProjectContext projectContext
					) {
		super();
		this.callGraph = callGraph;
		this.maxCallDepth = maxCallDepth;
		this.skippedCallsAccuOrNull = skippedCallsAccuOrNull;
		this.removeDirectCallsSupplier = removeDirectCallsSupplier;
		this.arNodeToTypeAnalysisResult = arNodeToTypeAnalysisResult;
		this.projectContext = projectContext;
		
		// For each callee, every invocation that calls it adds an edge from the id of its
		// containing type to the callee's id.
		HashMap<Integer,Set<Integer>> callerIdToCalledIds = new HashMap<Integer, Set<Integer>>();
		for (ArType cgNode: callGraph.getTypes()) {
			Set<ArInvocation> callers = callGraph.getCallers(cgNode);
			for (ArInvocation caller: callers) {
				int callerCgNodeId = caller.getContainingType().getId();
				callerIdToCalledIds.computeIfAbsent(callerCgNodeId, x -> new HashSet<>()).add(cgNode.getId());
			}
		}
		
		for (ArType entryType:callGraph.getEntryTypes()) {
			this.cgNodeIdToCallDepth.put(entryType.getId(), 0);
		}
		
		// Counts the nodes within the limit, starting with the entry types; it is only logged.
		int cgNodesInsideLimit = callGraph.getEntryTypes().size();
		
		
		int maxRealCallDepth = 0;
		
		// Breadth-first walk from the entry types assigns each reachable node its call depth
		{
			// The FIFO order (addLast, removeFirst) makes each depth a shortest distance. For
			// example, if E calls A and B, and A calls B, then B gets depth 1, not 2.
			LinkedList<Integer> work = new LinkedList<Integer>(callGraph.getEntryTypes().stream().map(e -> e.getId()).toList());
			
			while (!work.isEmpty()) {
				var curId = work.removeFirst();
				int curDepth = this.cgNodeIdToCallDepth.get(curId);
				int nextDepth = 1 + curDepth;
				
				var calledFromCurrent = callerIdToCalledIds.getOrDefault(curId, Set.of());
				
				for (var nxtId: calledFromCurrent) {
					// The first depth assigned wins, and in breadth-first order that is the
					// smallest one.
					if (null != this.cgNodeIdToCallDepth.get(nxtId)) continue;
					
					
					
					this.cgNodeIdToCallDepth.put(nxtId, nextDepth);
					
					// A node past the limit keeps its depth so lookups can reject it. It is still
					// expanded, so the nodes reached only through it get their deeper depths too.
					if ((0 != maxCallDepth) && (nextDepth > maxCallDepth)) {
						this.maxCallDepthLimitWasHit = true;
						work.addLast(nxtId);
						continue;
					}
					
					cgNodesInsideLimit += 1;
					
					// Only tracks nodes within the limit, unlike
					// getMaximalCallDepthActuallyReached, which also counts nodes past it.
					if (nextDepth > maxRealCallDepth) {
						maxRealCallDepth = nextDepth;
					}
				
					work.addLast(nxtId);
				}
				
			}
		}
		
		// Nodes not reachable from any entry type are treated as depth 0
		for (ArType cgNode: callGraph.getTypes()) {
			int cgNodeId = cgNode.getId();
			
			if (null != this.cgNodeIdToCallDepth.get(cgNodeId)) continue;
			
			this.cgNodeIdToCallDepth.put(cgNodeId, 0);
			cgNodesInsideLimit+=1;
		}
		
		log.debug("Max. call depth: {}, limit at {}, with {} CGNodes inside limit", maxRealCallDepth, maxCallDepth, cgNodesInsideLimit);
	}
	
	
	/**
	 * The analysis state is not used, so the targets depend only on the invocation and the call
	 * graph.
	 */
	@Override
	public Set<ICallTarget> getTargets(ArMethodInvocation invocation, AnalysisState<AV> state) {
		return getTargets(invocation);
	}
	
	@Override
	public Set<ICallTarget> getTargets(ArImport importNode, AnalysisState<AV> state) {
		// When the graph yields no targets, including when all of them were dropped by depth, the
		// project context's import target is used as a fallback.
		var targets = getTargets((ArInvocation) importNode);
		if (targets.isEmpty()) {
			ICallTarget target = projectContext.getCallTargetForImport(importNode);
			if (target != null) {
				targets = Set.of(target);
			}
		}

		return targets;
	}

	private Set<ICallTarget> getTargets(ArInvocation invocation) {
		CallGraph.CallSite<TypeAnalysisValue> callSite = callGraph.getCallSite(invocation);
		// An invocation with no call site in the graph yields an empty set.
		if (callSite == null) return Collections.emptySet();

		HashSet<ICallTarget> result = new HashSet<>();
		for (ArType tgt: callSite.getTargets()) {
			// A target with no recorded depth is treated as depth 0 and kept. With a limit of 2, a
			// target at depth 3 is skipped.
			if ((this.maxCallDepth != 0) && (this.cgNodeIdToCallDepth.getOrDefault(tgt.getId(), 0) > maxCallDepth)) {
				// External types are skipped without being counted.
				if ((null != this.skippedCallsAccuOrNull) && (!(tgt instanceof ArExternalType))) {
					this.skippedCallsAccuOrNull.put(tgt, 1 + this.skippedCallsAccuOrNull.getOrDefault(tgt ,0));
				}
				continue;
			}
					
			int argPosFound;
			// Applies when the target method is itself passed as an argument. The 1-based argument
			// position and the graph's callback binders go into the isolating target.
			if ((invocation instanceof ArMethodInvocation methodInvocation) 
					&& (tgt instanceof ArMethod tgtMethod)
					&& (-1 != (argPosFound = argumentMethodCallPosOrMinus1(tgt, methodInvocation))) 
				) {
				
				MethodCallTargetIsolatingParametersFromArguments<AV> methodCallTarget = new MethodCallTargetIsolatingParametersFromArguments<>(tgtMethod, argPosFound);

				Map<Integer,CallbackArgumentBinder<TypeAnalysisValue>> callbackArgumentBinders = callGraph.getCallbackArgumentBinders(invocation, tgt);
				
				Map<Integer,CallbackArgumentBinder<AV>> convertedCallbackResolvers = convertCallbackResolvers(callbackArgumentBinders);
				
				methodCallTarget.setCallbackArgumentResolvers(convertedCallbackResolvers);
				
				result.add(methodCallTarget);
				continue;
			}

			IEntryStateProcessor entryStateProcessor;
			ICallTarget callTarget;
			
			// Otherwise, if the graph supplies an entry-state processor and the target is a
			// method, an isolating target is built with position -1; any other target becomes a
			// plain type target.
			if ((null != (entryStateProcessor = callGraph.mkEntryStateProcessorForIsolatingCallsOrNull(invocation, tgt)))
					&& (tgt instanceof ArMethod tgtMethod)) {
				callTarget =  new MethodCallTargetIsolatingParametersFromArguments<AV>(tgtMethod, entryStateProcessor, -1);
			} else {
				callTarget = new ArTypeCallTarget(tgt);
			}

			result.add(callTarget);
		}

		// Plain type targets are dropped unless their name starts with the anonymous-function
		// prefix, while isolating method targets are always kept.
		if (removeDirectCallsSupplier.get()) {
			result.removeIf(callTarget -> (callTarget instanceof ArTypeCallTarget arTypeCallTarget)
						&& !arTypeCallTarget.getArType().getName().startsWith(ArType.ANONYMOUS_FUNCTION));
		}

		return result;
	}
	
	
	/**
	 * Keeps each key and converts each binder with convertToTargetGeneric.
	 */
	private <T> Map<Integer,CallbackArgumentBinder<AV>> convertCallbackResolvers(Map<Integer,CallbackArgumentBinder<TypeAnalysisValue>> callbackArgumentResolvers) {
		Map<Integer,CallbackArgumentBinder<AV>> converted = new HashMap<Integer, CallbackArgumentBinder<AV>>();
		
		for (var entry: callbackArgumentResolvers.entrySet()) {
			converted.put(entry.getKey(), entry.getValue().convertToTargetGeneric());
		}
		return converted;
	}
	
	// Returns the 1-based position of the first argument whose type analysis result contains needle
	private int argumentMethodCallPosOrMinus1(ArType needle, ArMethodInvocation invocation) {
		// The counter is raised before each check, so a match in the first argument returns 1 and
		// a match in the third returns 3.
		int i = 0;
		
		for (ArNode arg: invocation.getArguments()) {
			i+=1;
			List<ArType> taResults = this.arNodeToTypeAnalysisResult.apply(arg).toList();
			
			if (taResults.contains(needle)) return i;
		}
		
		return -1;
	}


	/**
	 * Takes the maximum over all stored depths, including those past the limit, so it can exceed
	 * maxCallDepth; an empty map gives 0.
	 */
	@Override
	public int getMaximalCallDepthActuallyReached() {
		int result = 0;
		
		for (var v: this.cgNodeIdToCallDepth.values()) {
			result = Math.max(result, v);
		}
		
		return result;
	}


	@Override
	public boolean getMaximalCallDepthLimitWasHit() {
		return this.maxCallDepthLimitWasHit;
	}

}
