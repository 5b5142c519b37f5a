package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.klass.ClassVulInfoConverter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The .NET class-level service; the entry graph is the class reference graph of the module's C#
 * sources, compiled against the dependencies' DLLs.
 */
@Component
public class DotnetClassPrioritizeService extends PrioritizeService<ClassElement> {

    /**
     * Names the entry graphs, which are kept apart from the dependencies' "depClassGraphs".
     */
    private static final String GRAPH_TYPE = "entryClassGraphs";

    @Autowired
    public DotnetClassPrioritizeService(DotnetClassInputConverter inputConverter, ClassVulInfoConverter vulInfoConverter,
                                        DotnetClassReachability reachability) {
        super(inputConverter, vulInfoConverter, reachability);
    }

    @Override
    protected Collection<Graph<ClassElement>> buildEntryGraphs(Path moduleRoot, List<Dependency> dependencies) throws IOException {
        // Without NuGet dependencies nothing can be reached, so the parser is neither fetched nor run.
        if (dependencies.isEmpty()) {
            return List.of();
        }
        // The DLLs of all the module's dependencies together are what its sources are compiled
        // against.
        List<Path> dllPaths = DotnetClassGraphUtils.getDllPaths(dependencies);
        // One graph for the whole module, built from the sources under moduleRoot.
        return List.of(DotnetClassGraphUtils.buildFileGraph(GRAPH_TYPE, moduleRoot, dllPaths));
    }
}
