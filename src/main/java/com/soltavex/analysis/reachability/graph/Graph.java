package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A directed graph whose edges point from a used node to the node that uses it, e.g. from an
 * imported file to the file importing it. The reversed edges point from the user to the used node,
 * so a path along them runs from a project node to a vulnerable element.
 */
public class Graph<N extends Node> {

    /**
     * Also holds nodes without edges, added through addNodes.
     */
    private final Set<N> nodes = new HashSet<>();
    private final Set<Edge<N>> edges = new HashSet<>();

    public void addEdge(N source, N target) {
        nodes.add(source);
        nodes.add(target);
        // Equal edges collapse, so adding the same edge twice leaves one.
        edges.add(new Edge<>(source, target));
    }

    public void addEdges(Collection<Edge<N>> edges) {
        edges.forEach(edge -> addEdge(edge.getSource(), edge.getTarget()));
    }

    public void addNodes(Collection<N> nodes) {
        this.nodes.addAll(nodes);
    }

    /**
     * Takes a reversed edge (user to used) whose used node is unknown to the analysis, such as a
     * dynamic loader, and adds it in the graph's own direction.
     */
    public void addEdgeToUnknownNode(N source, N target) {
        // E.g. user "app/main.py" and loader L, given as (main.py, L), are stored as L→main.py, so
        // the reversed edge runs main.py→L.
        addEdge(target, source);
    }

    public Set<Edge<N>> getEdges() {
        return edges;
    }

    public Set<Edge<N>> getReversedEdges() {
        // Builds a new set on every call, in time linear in the edges; a caller that needs it more
        // than once should keep the result.
        return edges.stream().map(Edge::reversed).collect(Collectors.toSet());
    }

    public Set<N> getNodes() {
        return nodes;
    }

    public boolean contains(N node) {
        return nodes.contains(node);
    }

    public void clear() {
        nodes.clear();
        edges.clear();
    }
}
