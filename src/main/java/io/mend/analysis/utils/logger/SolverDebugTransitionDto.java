/*
 * Mutable debug record of one solver transition, holding the node, its states at entry, start and
 * end, the worklist size, the parent, the path and the pushed successors.
 */
package io.mend.analysis.utils.logger;

import io.mend.core.util.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class SolverDebugTransitionDto {
	public int transition;
	public int nodeId;
	public String node;
	public String stateAtEntry;
	public String startState;
	public String endState;
	public int workListSize;
	public int parentId;
	public String path;
	public Integer fanOut; // number of pushed nodes
	public List<Object> pushedNodesAndStates;
}
