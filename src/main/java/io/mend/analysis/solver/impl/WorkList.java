/*
 * Keeps the analysis work list. Nodes waiting to be simulated are grouped into levels, keyed by
 * the node's containing type and the state at entry, and the levels are held in a deque used as a
 * stack or a queue. push finds or creates the target level through a registry of weak references,
 * refuses levels deeper than the configured call depth, records which caller levels an invocation
 * returns to, and inserts the node in sorted order unless it is already there. poll pops empty
 * levels off the head, returns the first node with its level's entry state, and remembers that
 * level for the getters that follow.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.Configuration;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work list of nodes to be simulated, grouped into levels per type and
 * state at entry.
 *
 * Levels are managed as a stack, or as a queue if so configured. Each level
 * keeps the invocations and caller levels needed to return information back
 * to callers.
 */
@Slf4j
public class WorkList<V extends Serializable> {
	/**
	 * The head of the deque is the next level polled. New levels go to the head in stack mode or
	 * to the tail in queue mode.
	 */
	private final Deque<WorkListLevel<V>> workListStackOrQueue =
			new ArrayDeque<>();
	/**
	 * Set by poll and read by the getters. It stays null until the first poll.
	 */
	private WorkListLevel<V> lastPolledWorkListLevelOrNull;
	// [arType ==> [list of associated weak references]]
	// (List ordered from new to old levels.)
	private final Map<ArType, List<WeakReference<WorkListLevel<V>>>>
			weakWorkListLevelRegistry =
			new HashMap<>();
	/**
	 * Holds strong references to every level whose type is an ArFile, so their weak registry
	 * entries are never cleared.
	 */
	private final Set<WorkListLevel<V>> arFileWorkListLevels = new HashSet<>();
	private final Comparator<ArNode> comparator =
			new WorkListItemSameTypeComparator();
	private final UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier;
	/**
	 * Zero means there is no call-depth limit. See the check in push_inner.
	 */
	private final int maxWorkListLevelCallDepthOrZero;
	private final boolean useQueueRatherThanStack = Configuration.getInstance()
			.isWorklistLevelManagedAsQueueRatherThanStack();

	public WorkList(
			final UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier,
			final int maxWorkListLevelCallDepthOrZero) {
		this.analysisStateCanonifier = analysisStateCanonifier;
		this.maxWorkListLevelCallDepthOrZero = maxWorkListLevelCallDepthOrZero;
	}

	/**
	 * Counts pending nodes across all levels, including empty levels that poll has not yet popped.
	 */
	public int size() {
		int result = 0;
		for (final WorkListLevel<V> l : workListStackOrQueue) {
			result += l.list.size();
		}
		return result;
	}

	public boolean isEmpty() {
		for (final WorkListLevel<V> l : workListStackOrQueue) {
			if (!l.list.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires isEmpty() to be false: if every level is empty, the loop pops the deque until peek
	 * returns null.
	 */
	public Pair<ArNode, AnalysisState<V>> poll() {
		WorkListLevel<V> tos = workListStackOrQueue.peek();
		while (tos.list.isEmpty()) {
			workListStackOrQueue.pop();
			tos = workListStackOrQueue.peek();
		}
		// Each level's list is kept sorted by the comparator, so the first node is the smallest.
		final ArNode result = tos.list.remove(0);
		lastPolledWorkListLevelOrNull = tos;
		return new Pair<>(result, tos.stateAtEntry);
	}

	public boolean push(final Pair<ArNode, AnalysisState<V>> newItem) {
		return push(newItem, null, null);
	}

	/**
	 * Returns true only when the node was actually inserted. It returns false for a duplicate or
	 * when the depth limit is exceeded.
	 */
	public boolean push(final Pair<ArNode, AnalysisState<V>> newItem,
			// non-null at the top of an invoke
			final Pair<ArInvocation, AnalysisState<V>> callingInvocationOrNull,
			// non-null when processing at exit of a return
			final WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {
		final boolean result =
				push_inner(newItem, callingInvocationOrNull,
						callerWorkListLevelWhenProcessingExitOrNull);
		// When the determinism check is on, each push and its outcome are reported so that runs
		// can be compared.
		if (DebugHelper.DETERMINISM_CHECK) {
			if (null == callingInvocationOrNull) {
				DebugHelper.determinismCheck(
						"pushing arNode #{}:{} for non-invocation to work list, resulted in {}",
						newItem.first.getId(), newItem.first, result);
			} else {
				DebugHelper.determinismCheck(
						"pushing arNode #{}:{} for invocation {} to work list, resulted in {}",
						newItem.first.getId(), newItem.first,
						callingInvocationOrNull.first, result);
			}
		}
		return result;
	}

	private boolean push_inner(final Pair<ArNode, AnalysisState<V>> newItem,
			// non-null at the top of an invoke
			final Pair<ArInvocation, AnalysisState<V>> callingInvocationOrNull,
			// non-null when processing at exit of a return
			final WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {

		// Only an entry node can be pushed on behalf of an invocation.
		assert null == callingInvocationOrNull
				|| (newItem.first instanceof ArEntryNode);
		// The depth stays 0 unless there is an invocation and a level already exists for its type
		// and state.
		int nextCallDepthOrZero = 0;
		WorkListLevel<V> callerLevelOrNull = null;
		if (null != callingInvocationOrNull) {
			// callerLevelOrNull stays null if no level exists for the caller.
			callerLevelOrNull = findExistingLevelOrNull(
					callingInvocationOrNull.first.getContainingType(),
					callingInvocationOrNull.second);
			if (null != callerLevelOrNull) {
				final int callDepthOfCaller =
						callerLevelOrNull.callDepthWhenFirstEncounteredDuringSimulation;
				// For example, a caller level at depth 2 gives 3. With a limit of 2, 3 > 2, so the
				// push returns false before any level is created.
				nextCallDepthOrZero = 1 + callDepthOfCaller;
			}
		}
		if (0 < maxWorkListLevelCallDepthOrZero
				&& nextCallDepthOrZero > maxWorkListLevelCallDepthOrZero) {
			// Do NOT even start processing in target file.
			return false;
		}
		final WorkListLevel<V> targetLevel;
		// In the exit case the node joins the given caller level. No invocation is passed, so the
		// depth check above never rejects it.
		if (null != callerWorkListLevelWhenProcessingExitOrNull) {
			// Return to the caller's level.
			targetLevel = callerWorkListLevelWhenProcessingExitOrNull;
		} else {
			targetLevel = selectOrMkLevel(newItem.first.getContainingType(),
					newItem.second, nextCallDepthOrZero);
		}

		// Re-add the level if it has already been removed from the stack or queue.
		if (!workListStackOrQueue.contains(targetLevel)) {
			// add appends to the tail in both modes, so a re-added level is polled last in stack
			// mode.
			workListStackOrQueue.add(targetLevel);
		}
		// Register return item (support for returning up the Ar/call stack).
		if (null != callingInvocationOrNull && null != callerLevelOrNull) {
			// Links the target level to the caller level, so that results can later flow back
			// through this invocation.
			registerReturnInfo(targetLevel, callingInvocationOrNull.first,
					callerLevelOrNull);
		}
		// Simple insertion sort, ordered by the comparator.
		final LinkedList<ArNode> targetList = targetLevel.list;
		final ArNode newNode = newItem.first;
		if (!targetList.isEmpty()) {
			// Staying at -1 means no existing node compares greater, so the new node is appended.
			int indexToInsert = -1;
			int currIndex = -1;
			for (final ArNode existingItem : targetList) {
				++currIndex;
				// case: "already there" ==> do not insert
				if (newNode.equals(existingItem)) {
					return false;
				}
				// A strict comparison places the new node after any nodes that compare equal, such
				// as nodes of other types.
				if (comparator.compare(newNode, existingItem) < 0) {
					indexToInsert = currIndex;
					break;
				}
			}
			if (indexToInsert == -1) {
				targetList.addLast(newNode);
				return true;
			} else {
				targetList.add(indexToInsert, newNode);
				return true;
			}
		} else {
			targetList.addFirst(newNode);
			return true;
		}
	}

	/**
	 * Returns the level matching both type and entry state. If there is none, it creates a level
	 * holding a canonified, unmodifiable copy of the state and the given depth. An existing level
	 * keeps its original depth.
	 */
	private WorkListLevel<V> selectOrMkLevel(final ArType arType,
			final AnalysisState<V> stateAtEntry,
			final int newCallDepthOrZero) {
		WorkListLevel<V> result = findExistingLevelOrNull(arType, stateAtEntry);
		if (null == result) {
			// Make the AnalysisState canonical.
			result = new WorkListLevel<>(arType,
					stateAtEntry.mkDeeplyCanonifiedUnmodifiableCopy(
							analysisStateCanonifier),
					newCallDepthOrZero);
			if (useQueueRatherThanStack) {
				workListStackOrQueue.addLast(result);
			} else {
				workListStackOrQueue.push(result);
			}
			// Register new worklist level in a weak map.
			weakWorkListLevelRegistry
					.computeIfAbsent(result.arType, x -> new ArrayList<>())
					.add(0, new WeakReference<>(result));
			if (arType instanceof ArFile) {
				arFileWorkListLevels.add(result);
			}
		}
		return result;
	}

	private WorkListLevel<V> findExistingLevelOrNull(final ArType arType,
			final AnalysisState<V> stateAtEntry) {
		final List<WeakReference<WorkListLevel<V>>> candidates =
				weakWorkListLevelRegistry.getOrDefault(arType, List.of());
		// Cleared references are removed while searching.
		for (int i = 0; i < candidates.size(); ++i) {
			final WeakReference<WorkListLevel<V>> ref = candidates.get(i);
			final WorkListLevel<V> workListLevel = ref.get();
			if (null == workListLevel) {
				// Decrementing i keeps the loop on the element that has shifted into this slot.
				candidates.remove(i);
				--i;
				if (candidates.isEmpty()) {
					weakWorkListLevelRegistry.remove(arType);
				}
			} else {
				// Levels match by equality of their entry states, so an equal but separately built
				// state finds the same level.
				if (workListLevel.stateAtEntry.equals(stateAtEntry)) {
					return workListLevel;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the live key view of the level's TreeMap, ordered by the map's ordering of
	 * ArInvocation.
	 */
	public Set<ArInvocation> getInvocationsForWorkListLevelLastPolled() {
		return null == lastPolledWorkListLevelOrNull
				? Set.of() : lastPolledWorkListLevelOrNull.returnInfos.keySet();
	}

	/**
	 * Returns the live set stored in the level, or an empty set if the invocation is unknown or
	 * nothing has been polled.
	 */
	public Set<WorkListLevel<V>> getCallerWorkListLevelsForLastPolledItem(
			final ArInvocation arInvocation) {
		if (null == lastPolledWorkListLevelOrNull) {
			return Set.of();
		}
		final LinkedHashSet<WorkListLevel<V>> candidate =
				lastPolledWorkListLevelOrNull.returnInfos.get(arInvocation);
		return null == candidate ? Set.of() : candidate;
	}

	public WorkListLevel<V> getLastPolledWorkListLevelOrNull() {
		return lastPolledWorkListLevelOrNull;
	}

	/**
	 * Creates the called level if needed, at caller depth + 1, without queuing any node. Then it
	 * records the caller for the invocation.
	 */
	public void registerReturnItem(final ArInvocation invocation,
			final WorkListLevel<V> callingWorkListLevel, final ArType arTypeCalled,
			final AnalysisState<V> stateAtEntryInTypeCalled) {
		final WorkListLevel<V> returningWorkListLevel = selectOrMkLevel(
				arTypeCalled, stateAtEntryInTypeCalled,
				1 + callingWorkListLevel.callDepthWhenFirstEncounteredDuringSimulation);
		registerReturnInfo(returningWorkListLevel, invocation,
				callingWorkListLevel);
	}

	private void registerReturnInfo(final WorkListLevel<V> calledLevel,
			final ArInvocation invocation,
			final WorkListLevel<V> callerLevel) {
		// The LinkedHashSet ignores a repeated caller level and keeps callers in the order they
		// were first registered.
		calledLevel.returnInfos
				.computeIfAbsent(invocation, x -> new LinkedHashSet<>())
				.add(callerLevel);
	}

	@Override
	public String toString() {
		final StringBuilder result =
				new StringBuilder("WorkList size:").append(size());
		// Walk the levels from the tail of the deque to its head.
		final Iterable<WorkListLevel<V>> iterable =
				() -> workListStackOrQueue.descendingIterator();
		for (final WorkListLevel<V> oneStackElement : iterable) {
			for (final ArNode analysisNode : oneStackElement.list) {
				result.append("\n\t").append(analysisNode.getFilepathOrNull())
						.append("\tid:").append(analysisNode.getId());
			}
		}
		return result.toString();
	}

	/**
	 * equals is not overridden here, so the deque's contains and the sets of levels compare levels
	 * by identity.
	 */
	static class WorkListLevel<V extends Serializable> {
		final ArType arType;
		final AnalysisState<V> stateAtEntry;
		/**
		 * Fixed when the level is created. It is the base for the depth of levels this one calls.
		 */
		final int callDepthWhenFirstEncounteredDuringSimulation;
		/**
		 * Maps each invocation that entered this level to the caller levels to return to.
		 */
		final TreeMap<ArInvocation, LinkedHashSet<WorkListLevel<V>>> returnInfos =
				new TreeMap<>();
		/**
		 * Pending nodes, kept sorted by WorkListItemSameTypeComparator and free of duplicates.
		 */
		final LinkedList<ArNode> list = new LinkedList<>();

		public WorkListLevel(final ArType arType,
				final AnalysisState<V> stateAtEntry, final int callDepth) {
			this.arType = arType;
			this.stateAtEntry = stateAtEntry;
			this.callDepthWhenFirstEncounteredDuringSimulation = callDepth;
		}

		@Override
		public String toString() {
			return String.format("WLL: %s\n  %d,%s@%s", list,
					callDepthWhenFirstEncounteredDuringSimulation, arType,
					stateAtEntry);
		}
	}

	static class WorkListItemSameTypeComparator
			implements Comparator<ArNode> {
		private static final Logger log =
				LoggerFactory.getLogger(WorkListItemSameTypeComparator.class);

		/**
		 * Orders nodes of the same type: entry nodes first, exit nodes last,
		 * otherwise by execution order and then by id. Nodes of different
		 * types compare as equal.
		 */
		@Override
		public int compare(final ArNode firstNode,
				final ArNode secondNode) {
			log.trace(">> compare: o1: {}, o2: {}", firstNode.getId(),
					secondNode.getId());
			int result = 0;
			// Nodes of different types are left unordered, so insertion places them after any such
			// nodes already in the list.
			if (!firstNode.getContainingType()
					.equals(secondNode.getContainingType())) {
				log.trace("<< compare o1: {}, o2: {} returns: {}",
						firstNode.getId(), secondNode.getId(), result);
				return result;
			}
			if (firstNode.equals(secondNode)) {
				result = 0;
			} else if (firstNode instanceof ArEntryNode
					|| secondNode instanceof ArExitNode) {
				result = -1;
			} else if (secondNode instanceof ArEntryNode
					|| firstNode instanceof ArExitNode) {
				result = 1;
			} else {
				// For example, nodes with execution orders 4 and 7 give -1. Equal orders fall back
				// to the ids, so 12 against 9 gives 1.
				if (firstNode.getExecutionOrder() < secondNode
						.getExecutionOrder()) {
					result = -1;
				} else if (secondNode.getExecutionOrder() < firstNode
						.getExecutionOrder()) {
					result = 1;
				} else {
					result = Integer.compare(firstNode.getId(),
							secondNode.getId());
				}
			}
			log.trace("<< compare o1: {}, o2: {} returns: {}", firstNode.getId(),
					secondNode.getId(), result);
			return result;
		} // (compare)
	} // (class WorkListItemSameTypeComparator)

} // (class WorkList)
