/*
 * Places output files under a chosen or the current directory and writes them. JSON results and
 * scan metrics go through a shared pretty-printing Gson, and other files through writeAtomically's
 * temporary-file-and-move step. Each writer creates missing parent folders first.
 */
package com.soltavex.prioritize.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.function.IOConsumer;
import org.whitesource.agent.api.model.DependencyInfo;

/**
 * Writes the output files, into the working directory when no output directory is given.
 */
public class OutputUtils {

    private static final String RESULTS_JSON = "reachability-results.json";
    private static final String SCAN_METRICS_JSON = "scan-metrics.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static File getOutputFile(Path outputDir, String name) {
        // An empty path resolves against the working directory, so a null outputDir puts e.g.
        // scan-metrics.json straight into it, as an absolute path.
        Path dir = outputDir != null ? outputDir : Paths.get("");
        return dir.resolve(name).toAbsolutePath().toFile();
    }

    public static void makeParentDir(File file) throws IOException {
        File parent = file.getParentFile();
        // mkdirs also returns false when the folder already exists, so isDirectory tells that case
        // apart from a real failure, such as a file in the way.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Unable to create directory " + parent);
        }
    }

    /**
     * Has the writer fill a temporary file beside the given one, then moves it into place, so the
     * file never shows part-written, even when the writer fails or stops half-way.
     */
    public static void writeAtomically(File file, IOConsumer<Path> writer) throws IOException {
        makeParentDir(file);
        // The temporary file sits in the target's own folder, so the move stays on one file
        // system; createTempFile throws when the name is shorter than three characters.
        Path part = File.createTempFile(file.getName(), ".part", file.getAbsoluteFile().getParentFile()).toPath();
        try {
            writer.accept(part);
            Files.move(part, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the part file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(part);
        }
    }

    public static void writeResultsJson(Collection<DependencyInfo> dependencyInfos, Path outputDir) throws IOException {
        writeJson(dependencyInfos, getOutputFile(outputDir, RESULTS_JSON));
    }

    public static void writeScanMetrics(Map<Language, ScanMetrics> scanMetrics, Path outputDir) throws IOException {
        writeJson(scanMetrics, getOutputFile(outputDir, SCAN_METRICS_JSON));
    }

    private static void writeJson(Object value, File file) throws IOException {
        makeParentDir(file);
        // Opening the writer replaces any earlier file straight away, without the temporary step.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(value, writer);
        }
    }
}
