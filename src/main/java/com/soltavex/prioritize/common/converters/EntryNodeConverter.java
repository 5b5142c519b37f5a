package com.soltavex.prioritize.common.converters;

import com.soltavex.analysis.reachability.graph.Node;

import java.nio.file.Path;

/**
 * Turns a file of the project's sources into its entry node.
 */
public interface EntryNodeConverter<N extends Node> {

    /**
     * The node's class and value must match the graph nodes it stands for, since Node equality
     * rests on both.
     */
    N toEntryNode(Path srcRoot, Path file);
}
