/*
 * Maps a DependencyInfo onto a new Dependency field by field, then sets the artifact to the system
 * path's file only when that path passes validation.
 */
package com.soltavex.prioritize.common.converters;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;

import org.whitesource.agent.api.model.DependencyInfo;

/**
 * Converts a request's DependencyInfo into the analysis Dependency. Children are not converted:
 * the input converter flattens them first.
 */
public class DepInfoConverter {

    /**
     * Children and sub-modules keep their empty defaults and direct and module stay false; the
     * artifact is null when the system path is missing or invalid.
     */
    public Dependency toAnalysisDep(DependencyInfo dependencyInfo) throws IOException {
        Dependency dependency = new Dependency();
        dependency.setGroupId(dependencyInfo.getGroupId());
        dependency.setArtifactId(dependencyInfo.getArtifactId());
        dependency.setVersion(dependencyInfo.getVersion());
        dependency.setSha1(dependencyInfo.getSha1());
        dependency.setAdditionalSha1(dependencyInfo.getAdditionalSha1());
        dependency.setDependencyType(dependencyInfo.getDependencyType());
        dependency.setSystemPath(dependencyInfo.getSystemPath());
        dependency.setManifestPath(dependencyInfo.getManifestPath());
        dependency.setOptional(dependencyInfo.isOptional());
        dependency.setVulnerabilities(dependencyInfo.getVulnerabilities());
        dependency.setArtifact(getValidArtifact(dependencyInfo));
        return dependency;
    }

    /**
     * The system path, when it exists.
     */
    protected File getValidArtifact(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        // The null check must come first because new File(null) throws; a path that
        // ValidationUtils rejects also yields null.
        if (systemPath != null && ValidationUtils.isValidPath(new File(systemPath))) {
            return new File(systemPath);
        }
        return null;
    }
}
