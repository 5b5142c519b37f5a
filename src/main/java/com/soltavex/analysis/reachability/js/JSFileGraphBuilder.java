/*
 * Loads a dependency's JavaScript file-level graph into a shared graph. It finds the dependency's
 * artifact and gathers its module information through JSFileGraphUtils. It then builds a
 * per-dependency file graph rooted at the artifact's directory and merges that graph's reversed
 * edges, then its nodes, into the caller's graph.
 */
package com.soltavex.analysis.reachability.js;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.js.JSFileGraphUtils;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSFileGraphBuilder implements GraphBuilder<FileElement> {

    private static final Logger logger = LoggerFactory.getLogger(JSFileGraphBuilder.class);
    private static final String DEP_FILE_GRAPHS = "depFileGraphs";

    @Override
    public void loadInto(Graph<FileElement> graph, Dependency dependency) {
        File artifact = dependency.getArtifact();
        // Without an artifact there is no directory to root the file graph at, so this dependency
        // adds nothing and the load of other dependencies is not interrupted.
        if (artifact == null) {
            logger.warn("Skipping JS file graph load for dependency without artifact: {}", dependency.getCoordinates());
            return;
        }
        Path srcRoot = artifact.getParentFile().toPath();
        Set<JavascriptModuleInformation> jsModuleInfos = JSFileGraphUtils.getJSModuleInfos(dependency);

        Graph<FileElement> fileGraph = JSFileGraphUtils.buildFileGraph(DEP_FILE_GRAPHS, srcRoot, jsModuleInfos, false, false);
        graph.addEdges(fileGraph.getReversedEdges());
        graph.addNodes(fileGraph.getNodes());
    }

}
