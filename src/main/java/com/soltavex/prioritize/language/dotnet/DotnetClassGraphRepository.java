package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that serves .NET class-level reachability graphs, and knows which classes the
 * loaded dependencies define.
 */
@Component
public class DotnetClassGraphRepository extends GraphRepository<ClassElement> {
    public static final String GRAPH_LANGUAGE = "dotnet";
    public static final String GRAPH_VERSION = "v1.0";

    /**
     * A concurrent set, so classes can be recorded while other calls read it.
     */
    private final Set<ClassElement> definedClasses = ConcurrentHashMap.newKeySet();

    @Autowired
    public DotnetClassGraphRepository(
        DotGraphRepository<ClassElement> dotGraphRepository,
        DotGraphConverter<ClassElement> dotGraphConverter
    ) {
        super(dotGraphRepository, dotGraphConverter);
        // Language and version select this graph format in the inherited repository.
        graphLanguage = GRAPH_LANGUAGE;
        graphVersion = GRAPH_VERSION;
    }

    /**
     * A dependency's graph has edges only from the classes of its own DLLs, so each class using
     * another is one it defines.
     */
    @Override
    protected void extendGraph(Graph<ClassElement> graph, Dependency dependency) {
        // Only edge targets are recorded. A class that appears only as a source is never marked as
        // defined, so isDefined reports it as external.
        graph.getEdges().forEach(edge -> definedClasses.add(edge.getTarget()));
    }

    /**
     * True only for classes that a loaded dependency graph has recorded, and false for every class
     * until extendGraph has run.
     */
    public boolean isDefined(ClassElement classElement) {
        return definedClasses.contains(classElement);
    }
}
