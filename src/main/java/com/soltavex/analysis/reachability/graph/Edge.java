package com.soltavex.analysis.reachability.graph;

import lombok.Value;

/**
 * A directed edge between two nodes.
 */
@Value
public class Edge<N extends Node> {
    N source;
    N target;

    /**
     * Returns a new edge. Reversing twice gives an edge equal to the original, since equality
     * covers both ends.
     */
    public Edge<N> reversed() {
        return new Edge<>(target, source);
    }
}
