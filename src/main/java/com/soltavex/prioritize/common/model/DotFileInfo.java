package com.soltavex.prioritize.common.model;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Names a dependency's DOT graph in the caches: <graphLanguage>/<graphVersion>/<hash>.dot under
 * the local cache root, and under the key prefix in the global cache.
 */
@Getter
@EqualsAndHashCode
public class DotFileInfo {
    private static final String DOT_EXT = ".dot";

    private final Dependency dependency;
    private final String graphLanguage;
    private final String graphVersion;
    private final Path root;

    public DotFileInfo(Dependency dependency, String graphLanguage, String graphVersion, Path root) {
        this.dependency = dependency;
        this.graphLanguage = graphLanguage;
        this.graphVersion = graphVersion;
        this.root = root;
    }

    public String toDotFileName() {
        // Named by hash alone, so dependencies with the same hash share one file.
        return dependency.getHash() + DOT_EXT;
    }

    public Path getRelativeDotPath() {
        // E.g. language "L", version "2" and hash "h1" give L/2/h1.dot.
        return Paths.get(graphLanguage, graphVersion, toDotFileName());
    }

    public Path toLocalDotFilePath() {
        return root.resolve(getRelativeDotPath());
    }

    @Override
    public String toString() {
        return getRelativeDotPath() + " of " + dependency;
    }
}
