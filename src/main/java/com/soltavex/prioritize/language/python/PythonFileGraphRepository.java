/*
 * Supplies file-level reachability graphs for Python dependencies by passing the injected DOT
 * repository and converter to the base repository. The constructor tags the graphs with a Python
 * language name and version. The two hooks exempt optional dependencies from validation and hand
 * graph extension to PythonFileGraphUtils.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PythonFileGraphRepository extends GraphRepository<FileElement> {
    public static final String GRAPH_LANGUAGE = "python";
    public static final String GRAPH_VERSION = "v1.4";

    @Autowired
    public PythonFileGraphRepository(
        DotGraphRepository<FileElement> dotGraphRepository,
        DotGraphConverter<FileElement> dotGraphConverter
    ) {
        super(dotGraphRepository, dotGraphConverter);
        // These are inherited fields that the base constructor does not receive, so they are
        // assigned right after the super call.
        graphLanguage = GRAPH_LANGUAGE;
        graphVersion = GRAPH_VERSION;
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        // Optional dependencies skip validation, while every other dependency is validated.
        return dependency.isOptional();
    }

    @Override
    protected void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        // Adding a dependency's elements to the graph is delegated entirely to the Python-specific
        // utility.
        PythonFileGraphUtils.extendGraph(graph, dependency);
    }
}
