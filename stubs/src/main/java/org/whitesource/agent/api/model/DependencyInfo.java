/*
 * Stand-in for the outside agent model of the same name, which no registry serves: written from
 * this program's callers only, with the members they use. Read and written as JSON with Gson.
 */
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

/**
 * A dependency of a project. Equality rests on its identity fields only, so a dependency stays
 * the same set member when its children, vulnerabilities or analysis result change.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class DependencyInfo {
    @EqualsAndHashCode.Include
    @ToString.Include
    private String groupId;
    @EqualsAndHashCode.Include
    @ToString.Include
    private String artifactId;
    @EqualsAndHashCode.Include
    @ToString.Include
    private String version;
    @EqualsAndHashCode.Include
    private String sha1;
    @EqualsAndHashCode.Include
    private String additionalSha1;
    @EqualsAndHashCode.Include
    @ToString.Include
    private DependencyType dependencyType;
    @EqualsAndHashCode.Include
    private String systemPath;
    private String manifestPath;
    private boolean optional;
    private Collection<DependencyInfo> children = new ArrayList<>();
    private List<VulnerabilityInfo> vulnerabilities = new ArrayList<>();
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;
}
