package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.Set;

/**
 * Matches nodes across graphs: a node may stand for nodes of other graphs, e.g. a module a
 * dependency imports for the files of the package that provides it.
 */
public interface NodeMatcher<N extends Node> {

    /**
     * Called with the nodes of all graphs to search, before any match.
     */
    void init(Collection<N> nodes);

    /**
     * The other nodes the given node stands for; empty when it stands for itself only.
     */
    Set<N> match(N node);
}
