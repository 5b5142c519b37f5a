package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

/**
 * Adds one dependency's graph to a shared graph.
 */
public interface GraphBuilder<N extends Node> {

    /**
     * Adds to the graph it is given rather than returning a new one, so several dependencies can
     * share one graph.
     */
    void loadInto(Graph<N> graph, Dependency dependency);
}
