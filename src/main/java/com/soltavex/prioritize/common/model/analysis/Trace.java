package com.soltavex.prioritize.common.model.analysis;

import com.soltavex.analysis.reachability.graph.Node;

import java.util.List;

import lombok.Value;

/**
 * A path from a project node to a vulnerable element.
 */
@Value
public class Trace<N extends Node> {
    /**
     * Value equality over the path lets equal traces collapse under distinct().
     */
    List<N> path;
}
