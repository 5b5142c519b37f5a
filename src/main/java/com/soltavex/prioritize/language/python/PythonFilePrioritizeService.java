/*
 * Builds the project's own entry graph for Python file-level prioritizing. buildEntryGraphs walks
 * the module root for .py files and keeps those isProjectFile accepts. It hands them to
 * PythonFileGraphUtils.buildFileGraph, with nodes named by the input converter's entry node
 * converter. Imports found among the project's files become edges between them; the rest become
 * "import:" nodes.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.PrioritizeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Python file-level service; the entry graph is the import graph of the project's .py files,
 * leaving out installed packages (site-packages) and hidden folders such as .venv.
 */
@Component
public class PythonFilePrioritizeService extends PrioritizeService<FileElement> {

    private static final String SITE_PACKAGES = "site-packages";
    private static final String PY_EXT = ".py";

    @Autowired
    public PythonFilePrioritizeService(PythonFileInputConverter inputConverter, PythonFileVulInfoConverter vulInfoConverter,
                                       PythonFileReachability reachability) {
        super(inputConverter, vulInfoConverter, reachability);
    }

    @Override
    protected Collection<Graph<FileElement>> buildEntryGraphs(Path moduleRoot, List<Dependency> dependencies) throws IOException {
        EntryNodeConverter<FileElement> entryNodeConverter = inputConverter.getEntryNodeConverter();
        List<Path> files;
        // Files.walk keeps directories open, so try-with-resources closes the stream once the list
        // is collected and before the graph is built.
        try (Stream<Path> walk = Files.walk(moduleRoot)) {
            files = walk.filter(file -> file.toString().endsWith(PY_EXT) && Files.isRegularFile(file))
                    .filter(file -> isProjectFile(moduleRoot, file))
                    .collect(Collectors.toList());
        }
        return List.of(PythonFileGraphUtils.buildFileGraph(moduleRoot, files, file -> entryNodeConverter.toEntryNode(moduleRoot, file)));
    }

    private static boolean isProjectFile(Path moduleRoot, Path file) {
        // Every name of the relative path is checked, the file's own included:
        // "lib/site-packages/y.py", "src/.venv/x.py" and a hidden file such as ".conf.py" are all
        // left out.
        for (Path part : moduleRoot.relativize(file)) {
            if (part.toString().equals(SITE_PACKAGES) || part.toString().startsWith(".")) {
                return false;
            }
        }
        return true;
    }
}
