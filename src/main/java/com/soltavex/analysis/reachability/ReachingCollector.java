package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Collects the sources reaching each target by breadth-first search along the graphs' reversed
 * edges, from user to used node, so every path found is a shortest one. Stopping on the first
 * reaching keeps only the nearest source of each target, found in one search from all sources;
 * otherwise every source is searched on its own.
 */
public class ReachingCollector<N extends Node> implements ReachabilityAnalyser<N> {

    /**
     * Maps each user node to the nodes it uses along reversed edges, plus the nodes those stand
     * for.
     */
    private final Map<N, Set<N>> successors = new HashMap<>();
    private boolean stopOnFirstReaching;

    @Override
    public void setStopOnFirstReaching(boolean stopOnFirstReaching) {
        this.stopOnFirstReaching = stopOnFirstReaching;
    }

    @Override
    public void init(Collection<Graph<N>> graphs, Set<N> targets, NodeMatcher<N> nodeMatcher) {
        // Cleared first so init can be called again for new graphs without edges of earlier graphs
        // remaining.
        successors.clear();
        Set<N> nodes = new HashSet<>(targets);
        graphs.forEach(graph -> nodes.addAll(graph.getNodes()));
        // The matcher gets every node, targets included, before the first match below.
        nodeMatcher.init(nodes);
        for (Graph<N> graph : graphs) {
            for (Edge<N> edge : graph.getReversedEdges()) {
                // On a reversed edge the source is the user and the target is the used node.
                Set<N> next = successors.computeIfAbsent(edge.getSource(), n -> new HashSet<>());
                next.add(edge.getTarget());
                // A matched node stands in for the node the edge names.
                next.addAll(nodeMatcher.match(edge.getTarget()));
            }
        }
    }

    @Override
    public ReachabilityResult<N> getReaching(Set<N> sources, Set<N> targets) throws InterruptedException {
        ReachabilityResult<N> result = new ReachabilityResult<>();
        // One shared search: each target keeps only the source that reached it first. Among
        // equally near sources, the one dequeued first wins, which follows the sources' iteration
        // order.
        if (stopOnFirstReaching) {
            Map<N, N> origins = new HashMap<>();
            // Sources are seeded as their own origins, so search never revisits them and a target
            // that is a source reaches itself.
            sources.forEach(source -> origins.put(source, source));
            Map<N, N> predecessors = search(sources, origins);
            for (N target : targets) {
                N origin = origins.get(target);
                if (origin != null) {
                    // All origins share one predecessors map. pathBetween still stops at the right
                    // source because no source has a predecessor.
                    result.addReaching(target, origin, predecessors);
                }
            }
        } else {
            for (N source : sources) {
                // The origins map must be mutable, since search writes to it.
                Map<N, N> predecessors = search(Set.of(source), new HashMap<>(Map.of(source, source)));
                for (N target : targets) {
                    // A target equal to the source counts as reached with a one-node path, because
                    // search never records the source in its predecessors.
                    if (target.equals(source) || predecessors.containsKey(target)) {
                        result.addReaching(target, source, predecessors);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Searches from the given sources at once; origins maps each visited node to the source that
     * reached it first, and the returned map each visited node to its predecessor.
     */
    private Map<N, N> search(Set<N> sources, Map<N, N> origins) {
        Map<N, N> predecessors = new HashMap<>();
        Queue<N> queue = new ArrayDeque<>(sources);
        while (!queue.isEmpty()) {
            N node = queue.remove();
            for (N next : successors.getOrDefault(node, Set.of())) {
                // Every source must already be in origins, mapped to itself, or its successors get
                // a null origin. A node seen once is never queued again, so cycles end the search.
                if (!origins.containsKey(next)) {
                    origins.put(next, origins.get(node));
                    // Only first reachings are recorded, so following predecessors back gives a
                    // shortest path.
                    predecessors.put(next, node);
                    queue.add(next);
                }
            }
        }
        return predecessors;
    }
}
