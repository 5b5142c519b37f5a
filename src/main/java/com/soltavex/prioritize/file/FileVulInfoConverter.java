/*
 * Maps each vulnerable entity of a dependency to a file node; subclasses decide only the file's
 * value, through generateFqn.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;

import org.whitesource.agent.api.model.VulnerableEntity;

/**
 * File-level vulnerabilities: each vulnerable entity is the file whose value generateFqn gives.
 */
public abstract class FileVulInfoConverter extends VulInfoConverter<FileElement> {

    @Override
    protected FileElement toElement(VulnerableEntity vulEntity, Dependency dependency) {
        return new FileElement(generateFqn(vulEntity, dependency));
    }

    /**
     * The returned string is used as is as the file node's value.
     */
    protected abstract String generateFqn(VulnerableEntity vulEntity, Dependency dependency);
}
