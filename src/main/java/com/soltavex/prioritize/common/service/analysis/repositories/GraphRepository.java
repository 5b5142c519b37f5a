/*
 * Loads dependency graphs of one language and graph version: the DOT repository resolves each
 * dependency to a DOT file, the converter imports it and a subclass hook may extend the result.
 * The collection get rebuilds the shared map from scratch, records how long that took and fails
 * when any required graph is missing; the single get reuses that map and loads afresh otherwise.
 * graphLanguage and graphVersion are protected fields this class never assigns; every lookup
 * passes them to the DOT repository.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.base.Stopwatch;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the dependencies' graphs of one language and graph version, read from the DOT files the
 * DOT repository resolves. Each get of a collection loads fresh graphs, since the analysis clears
 * them when it is done.
 */
public abstract class GraphRepository<N extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(GraphRepository.class);

    private final DotGraphRepository<N> dotGraphRepository;
    private final DotGraphConverter<N> dotGraphConverter;
    protected String graphLanguage;
    protected String graphVersion;

    private Map<Dependency, Graph<N>> graphs = new HashMap<>();
    private long buildDepGraphsDurationMillis;

    protected GraphRepository(DotGraphRepository<N> dotGraphRepository, DotGraphConverter<N> dotGraphConverter) {
        this.dotGraphRepository = dotGraphRepository;
        this.dotGraphConverter = dotGraphConverter;
    }

    /**
     * A dependency whose graph cannot be had fails the whole set unless it ignores validation.
     */
    public List<Graph<N>> get(Collection<Dependency> dependencies) throws InvalidDependencyException {
        Stopwatch timer = Stopwatch.createStarted();
        // A new map per call drops the previous call's graphs, so the single get only sees graphs
        // from this collection.
        graphs = new HashMap<>();
        int missing = 0;
        for (Dependency dependency : dependencies) {
            Graph<N> graph = load(dependency);
            if (graph != null) {
                graphs.put(dependency, graph);
            } else if (!ignoreValidation(dependency)) {
                logger.warn("No graph for dependency {}", dependency);
                missing++;
            }
        }
        // The duration is recorded before the missing check, so it is kept even when the call
        // throws.
        buildDepGraphsDurationMillis = timer.elapsed().toMillis();
        if (missing > 0) {
            // Every dependency is tried first so the message counts all missing graphs, e.g. 3
            // failing out of 10 gives "Missing graphs for 3 dependencies".
            throw new InvalidDependencyException("Missing graphs for " + missing + " dependencies");
        }
        return new ArrayList<>(graphs.values());
    }

    /**
     * The graph loaded for the dependency by the last get of a collection, else a newly loaded
     * one; null if there is none.
     */
    public Graph<N> get(Dependency dependency) {
        // A dependency outside the last collection is loaded again on every call, and its graph is
        // not stored in the map.
        return graphs.containsKey(dependency) ? graphs.get(dependency) : load(dependency);
    }

    private Graph<N> load(Dependency dependency) {
        Path dotFile = dotGraphRepository.get(dependency, graphLanguage, graphVersion);
        // An unresolved or invalid DOT path yields null, which the collection get counts as
        // missing.
        if (!ValidationUtils.isValidPath(dotFile)) {
            return null;
        }
        try {
            Graph<N> graph = dotGraphConverter.importFromDot(dotFile);
            extendGraph(graph, dependency);
            return graph;
        } catch (IOException e) {
            // Import failures are logged and turned into null, so one bad file counts as a missing
            // graph instead of aborting the loop.
            logger.error("Failed to import dot graph {}", dotFile, e);
            return null;
        }
    }

    public boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
        return dotGraphRepository.downloadFile(dependency, graphLanguage, graphVersion);
    }

    public DotFileInfo getDotFileInfo(Dependency dependency) {
        return dotGraphRepository.getDotFileInfo(dependency, graphLanguage, graphVersion);
    }

    public DotGraphRepository<N> getDotFileRepository() {
        return dotGraphRepository;
    }

    public long getBuildDepGraphsDurationMillis() {
        return buildDepGraphsDurationMillis;
    }

    protected boolean ignoreValidation(Dependency dependency) {
        return false;
    }

    protected void extendGraph(Graph<N> graph, Dependency dependency) {
        // no extension by default
    }
}
