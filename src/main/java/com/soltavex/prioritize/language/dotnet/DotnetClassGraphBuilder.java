package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds one NuGet dependency's class graph to a shared graph: the classes of its DLLs (those below
 * its artifact's folder and its sub-modules') and the classes they reference, which other
 * dependencies' graphs define under the same names.
 */
public class DotnetClassGraphBuilder implements GraphBuilder<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(DotnetClassGraphBuilder.class);
    private static final String GRAPH_TYPE = "depClassGraphs";

    @Override
    public void loadInto(Graph<ClassElement> graph, Dependency dependency) {
        try {
            // A set, so a DLL listed both below the artifact's folder and under a sub-module is
            // passed to the parser only once.
            Set<Path> dllPaths = new HashSet<>(DotnetClassGraphUtils.getRootDlls(dependency));
            dllPaths.addAll(DotnetClassGraphUtils.getSubDlls(dependency));
            // A dependency without DLLs adds nothing to the shared graph and only logs a warning.
            if (dllPaths.isEmpty()) {
                logger.warn("No DLLs found for dependency {}", dependency.getCoordinates());
                return;
            }
            // The folder holding no C# sources, the parser reads the DLLs themselves.
            Path root = dependency.getArtifact().getParentFile().toPath();
            // The artifact's parent folder is the root and the list of DLLs is the input.
            Graph<ClassElement> classGraph = DotnetClassGraphUtils.buildFileGraph(GRAPH_TYPE, root, new ArrayList<>(dllPaths));
            graph.addEdges(classGraph.getEdges());
            // Nodes are added as well as edges, so a class with no edge still reaches the shared
            // graph.
            graph.addNodes(classGraph.getNodes());
        } catch (IOException e) {
            // Listing and parsing failures propagate unchecked, because this override declares no
            // checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
