/*
 * Builds a standalone graph for one dependency by handing a new empty graph to the injected
 * builder, which fills it in place.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

/**
 * Generates a dependency's graph from its artifact through the language's graph builder.
 */
public class GraphGenerator<N extends Node> {

    private final GraphBuilder<N> graphBuilder;

    public GraphGenerator(GraphBuilder<N> graphBuilder) {
        this.graphBuilder = graphBuilder;
    }

    /**
     * Each call starts from a fresh graph, so graphs of separate dependencies never share nodes or
     * edges.
     */
    public Graph<N> getPreLoaded(Dependency dependency) throws IOException {
        Graph<N> graph = new Graph<>();
        graphBuilder.loadInto(graph, dependency);
        return graph;
    }
}
