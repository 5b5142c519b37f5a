/*
 * Returns the dependency's artifact file as a Path, or null when it has none, e.g. when its system
 * path was invalid.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.model.Dependency;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * Serves a dependency's artifact, as enrichment resolved it.
 */
@Component
public class ArtifactRepository {

    public Path get(Dependency dependency) {
        return dependency.getArtifact() != null ? dependency.getArtifact().toPath() : null;
    }
}
