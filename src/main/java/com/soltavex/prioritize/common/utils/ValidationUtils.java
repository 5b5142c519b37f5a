/*
 * Answers yes-or-no questions about paths and dependency fields. Each overload returns false on a
 * null or blank argument instead of throwing, and the dependency checks reuse the path checks on
 * the dependency's own fields.
 */
package com.soltavex.prioritize.common.utils;

import com.soltavex.prioritize.common.model.Dependency;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe checks of paths and dependencies.
 */
public class ValidationUtils {

    private static final List<String> ARCHIVE_EXTS = List.of(".zip", ".whl", ".tar.gz");

    public static boolean isValidDir(Path path) {
        return path != null && Files.isDirectory(path);
    }

    public static boolean isValidDir(File file) {
        return file != null && file.isDirectory();
    }

    public static boolean isValidDir(String path) {
        return StringUtils.isNotBlank(path) && isValidDir(Paths.get(path));
    }

    public static boolean isValidPath(Path path) {
        // Existence alone is checked, so a file and a folder both pass.
        return path != null && Files.exists(path);
    }

    public static boolean isValidPath(File file) {
        return file != null && file.exists();
    }

    public static boolean isValidFile(String path) {
        return StringUtils.isNotBlank(path) && isValidFile(Paths.get(path));
    }

    public static boolean isValidFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isValidFile(Path path) {
        return path != null && Files.isRegularFile(path);
    }

    public static boolean isValidArchive(String path) {
        // A case-sensitive suffix test on the name, so lib.whl and a.tar.gz pass while lib.ZIP and
        // a.tgz do not; the file need not exist.
        return path != null && ARCHIVE_EXTS.stream().anyMatch(path::endsWith);
    }

    /**
     * The dependency itself must not be null, here and in the checks below.
     */
    public static boolean hasHash(Dependency dependency) {
        return StringUtils.isNotBlank(dependency.getHash());
    }

    public static boolean isValidGraph(Dependency dependency) {
        return isValidFile(dependency.getDotGraph());
    }

    public static boolean isValidArtifact(Dependency dependency) {
        return isValidPath(dependency.getArtifact());
    }

    public static boolean isValidSystemPath(Dependency dependency) {
        String systemPath = dependency.getSystemPath();
        return StringUtils.isNotBlank(systemPath) && isValidPath(Paths.get(systemPath));
    }

    public static boolean isValidCoordinates(Dependency dependency) {
        // Only group id and version are checked.
        return StringUtils.isNotBlank(dependency.getGroupId()) && StringUtils.isNotBlank(dependency.getVersion());
    }

    public static Set<Dependency> getValidDeps(Collection<Dependency> dependencies) {
        // Keeps the dependencies whose artifact exists; the resulting set has no set order and
        // merges dependencies that are equal.
        return dependencies.stream().filter(ValidationUtils::isValidArtifact).collect(Collectors.toSet());
    }
}
