package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.Set;

/**
 * Nodes match by equality only: equal nodes of different graphs are one node.
 */
public class DefaultNodeMatcher<N extends Node> implements NodeMatcher<N> {

    @Override
    public void init(Collection<N> nodes) {
        // equality needs no index
    }

    @Override
    public Set<N> match(N node) {
        // No node stands for another, so graphs join only where their nodes are equal.
        return Set.of();
    }
}
