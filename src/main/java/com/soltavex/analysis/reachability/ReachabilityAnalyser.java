/*
 * Contract for a reachability search over several graphs: init is called with the graphs, the
 * targets and a node matcher, and getReaching afterwards answers which sources reach which
 * targets.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.Collection;
import java.util.Set;

/**
 * Finds which sources reach which targets through a set of graphs.
 */
public interface ReachabilityAnalyser<N extends Node> {

    void setStopOnFirstReaching(boolean stopOnFirstReaching);

    void init(Collection<Graph<N>> graphs, Set<N> targets, NodeMatcher<N> nodeMatcher);

    ReachabilityResult<N> getReaching(Set<N> sources, Set<N> targets) throws InterruptedException;
}
