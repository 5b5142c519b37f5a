package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.PrioritizeService;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The JavaScript file-level service. Dependencies are grouped by the folder of their manifest
 * (package.json); a module's entry graph is the import graph of that folder's own JS files,
 * leaving out node_modules, hidden folders and sub-folders that are modules of their own.
 */
@Component
public class JSFilePrioritizeService extends PrioritizeService<FileElement> {

    private static final String ENTRY_FILE_GRAPHS = "entryFileGraphs";

    @Autowired
    public JSFilePrioritizeService(JSFileInputConverter inputConverter, JSFileVulInfoConverter vulInfoConverter,
                                   JSFileReachability reachability) {
        super(inputConverter, vulInfoConverter, reachability);
    }

    @Override
    protected Collection<Graph<FileElement>> buildEntryGraphs(Path moduleRoot, List<Dependency> dependencies) {
        // Only the project's own module is included, so the dependencies do not change the entry
        // graph.
        Set<JavascriptModuleInformation> moduleInfos = Set.of(JSFileGraphUtils.getProjectModuleInfo(moduleRoot));
        // Nested modules are left out because they are grouped as modules of their own, and the
        // edges are reversed as analysis graphs are.
        return List.of(JSFileGraphUtils.buildFileGraph(ENTRY_FILE_GRAPHS, moduleRoot, moduleInfos, true, true));
    }
}
