package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sources reaching each target, and for each source the predecessor of every node it reaches,
 * from which the path between them is rebuilt.
 */
public class ReachabilityResult<N extends Node> {

    private final Map<N, Set<N>> reachingSources = new HashMap<>();
    private final Map<N, Map<N, N>> predecessors = new HashMap<>();

    /**
     * One predecessor map is kept per source. Adding a source again replaces its map, and several
     * sources may share one map.
     */
    void addReaching(N target, N source, Map<N, N> sourcePredecessors) {
        reachingSources.computeIfAbsent(target, t -> new HashSet<>()).add(source);
        predecessors.put(source, sourcePredecessors);
    }

    public Set<N> getReachingSources(N target) {
        return reachingSources.getOrDefault(target, Collections.emptySet());
    }

    /**
     * The nodes from source to target, both included; empty when the source does not reach it.
     */
    public List<N> pathBetween(N source, N target) {
        // A source never added yields an empty map, so the path comes out empty unless source and
        // target are equal, which gives a one-node path.
        Map<N, N> sourcePredecessors = predecessors.getOrDefault(source, Map.of());
        LinkedList<N> path = new LinkedList<>();
        N node = target;
        while (node != null) {
            path.addFirst(node);
            if (node.equals(source)) {
                return path;
            }
            // Sources never have a predecessor, so the walk ends at null after passing a different
            // source. E.g. predecessors {c→b, b→a} give a, b, c for source a and target c.
            node = sourcePredecessors.get(node);
        }
        return List.of();
    }
}
