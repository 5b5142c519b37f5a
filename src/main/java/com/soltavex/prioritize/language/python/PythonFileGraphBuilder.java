package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds one Python dependency's file graph to a shared graph. Its files are those its RECORD lists,
 * relative to the folder holding the dist-info (a dist-info given as artifact, or one directly
 * below it); for a conda package folder, every .py file below its site-packages folder, relative
 * to it; for an .egg-info folder, the .py files of the top-level names in its top_level.txt,
 * relative to the folder holding it; otherwise every .py file below the artifact. Nodes are named
 * <lowercased groupId>-<version>/<relative path>.
 */
public class PythonFileGraphBuilder implements GraphBuilder<FileElement> {

    private static final Logger logger = LoggerFactory.getLogger(PythonFileGraphBuilder.class);
    private static final String RECORD = "RECORD";
    private static final String DIST_INFO_SUFFIX = ".dist-info";
    private static final String EGG_INFO_SUFFIX = ".egg-info";
    private static final String TOP_LEVEL_TXT = "top_level.txt";
    private static final String SITE_PACKAGES = "site-packages";
    private static final String LIB = "lib";
    private static final String PY_EXT = ".py";

    @Override
    public void loadInto(Graph<FileElement> graph, Dependency dependency) {
        File artifact = dependency.getArtifact();
        if (artifact == null) {
            logger.warn("Skipping Python file graph load for dependency without artifact: {}", dependency.getCoordinates());
            return;
        }
        try {
            Path dir = artifact.toPath();
            // A RECORD directly in the artifact means the artifact is the dist-info itself.
            // Otherwise a dist-info one level down is looked for.
            Optional<Path> record = Files.isRegularFile(dir.resolve(RECORD)) ? Optional.of(dir.resolve(RECORD)) : findRecord(dir);
            // Egg-info is used only when no RECORD was found, so a dist-info takes precedence.
            boolean eggInfo = record.isEmpty() && dir.getFileName().toString().endsWith(EGG_INFO_SUFFIX);
            // RECORD paths are relative to the folder holding the dist-info:
            // "site/x-1.0.dist-info/RECORD" gives root "site". The conda check comes before
            // egg-info.
            Path root = record.isPresent() ? record.get().getParent().getParent()
                    : PythonFileGraphUtils.isConda(dir.toString()) ? condaSitePackages(dir) : eggInfo ? dir.getParent() : dir;
            List<Path> files = record.isPresent() ? recordFiles(root, record.get())
                    : eggInfo ? topLevelFiles(root, dir.resolve(TOP_LEVEL_TXT)) : pyFiles(root);
            // Group "Requests", version "2.31.0" gives "requests-2.31.0/". PythonModuleNodeMatcher
            // strips this first folder to get module names.
            String prefix = dependency.getGroupId().toLowerCase() + "-" + dependency.getVersion() + "/";
            Graph<FileElement> fileGraph = PythonFileGraphUtils.buildFileGraph(root, files,
                    file -> new FileElement(prefix + FileEntryNodeConverter.relativePath(root, file)));
            // Nodes are added as well, so files that import nothing still appear.
            graph.addEdges(fileGraph.getEdges());
            graph.addNodes(fileGraph.getNodes());
        } catch (IOException e) {
            // loadInto declares no checked exception, so I/O failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static Optional<Path> findRecord(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            // Files.list has no defined order, so with several dist-info folders any one with a
            // RECORD may be picked.
            return children.filter(child -> child.getFileName().toString().endsWith(DIST_INFO_SUFFIX))
                    .map(child -> child.resolve(RECORD))
                    .filter(Files::isRegularFile)
                    .findFirst();
        }
    }

    /**
     * The .py files a RECORD lists (the path is the first comma-separated field) that exist.
     */
    private static List<Path> recordFiles(Path root, Path record) throws IOException {
        // The limit of 2 keeps only the path field, whatever the hash and size fields hold.
        return Files.readAllLines(record, StandardCharsets.UTF_8).stream()
                .map(line -> line.split(",", 2)[0])
                .filter(path -> path.endsWith(PY_EXT))
                .map(root::resolve)
                .filter(path -> path.normalize().startsWith(root.normalize()) && Files.isRegularFile(path))
                .collect(Collectors.toList());
    }

    /**
     * The conda package's site-packages folder: directly in it (noarch) or at
     * lib/pythonX.Y/site-packages; the package folder itself when it has neither.
     */
    private static Path condaSitePackages(Path dir) throws IOException {
        if (Files.isDirectory(dir.resolve(SITE_PACKAGES))) {
            return dir.resolve(SITE_PACKAGES);
        }
        if (!Files.isDirectory(dir.resolve(LIB))) {
            return dir;
        }
        try (Stream<Path> pythons = Files.list(dir.resolve(LIB))) {
            // Takes the first lib/<python>/site-packages found; the package folder is the
            // fallback.
            return pythons.map(python -> python.resolve(SITE_PACKAGES)).filter(Files::isDirectory).findFirst().orElse(dir);
        }
    }

    /**
     * The .py files of each top-level name in top_level.txt: a package folder or a module file in
     * the root.
     */
    private static List<Path> topLevelFiles(Path root, Path topLevel) throws IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.isRegularFile(topLevel)) {
            return files;
        }
        for (String name : Files.readAllLines(topLevel, StandardCharsets.UTF_8)) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            // A package folder takes precedence over a module file of the same name.
            if (Files.isDirectory(root.resolve(name))) {
                files.addAll(pyFiles(root.resolve(name)));
            } else if (Files.isRegularFile(root.resolve(name + PY_EXT))) {
                files.add(root.resolve(name + PY_EXT));
            }
        }
        return files;
    }

    static List<Path> pyFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(file -> file.toString().endsWith(PY_EXT) && Files.isRegularFile(file)).collect(Collectors.toList());
        }
    }
}
