package com.soltavex.prioritize.common.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.whitesource.agent.api.model.DependencyType;
import org.whitesource.agent.api.model.VulnerabilityInfo;

/**
 * A dependency as the analysis sees it. Equality rests on its identity fields only, because the
 * paths found during enrichment change while it is a set member and a map key.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class Dependency {
    @EqualsAndHashCode.Include
    @ToString.Include
    private String groupId;
    @EqualsAndHashCode.Include
    @ToString.Include
    private String artifactId;
    @EqualsAndHashCode.Include
    @ToString.Include
    private String version;
    /**
     * The hash fields and the type are part of equality but left out of toString, which shows only
     * the coordinates.
     */
    @EqualsAndHashCode.Include
    private String sha1;
    @EqualsAndHashCode.Include
    private String additionalSha1;
    @EqualsAndHashCode.Include
    private DependencyType dependencyType;
    @EqualsAndHashCode.Include
    private String manifestPath;
    /**
     * The fields from here down are outside equality and hashing, so changing them keeps a
     * dependency findable in sets and maps.
     */
    private String systemPath;
    private boolean optional;
    private boolean direct;
    private boolean module;
    private File artifact;
    private File dotGraph;
    private Collection<Dependency> children = new ArrayList<>();
    private Collection<ModuleInfo> subModuleInfos = new ArrayList<>();
    private List<VulnerabilityInfo> vulnerabilities = new ArrayList<>();

    /**
     * Returns a new object on each call.
     */
    public Coordinates getCoordinates() {
        return new Coordinates(groupId, artifactId, version);
    }

    /**
     * The sha1, or the additional sha1 when the sha1 is missing.
     */
    public String getHash() {
        // A blank sha1 counts as missing. The additional sha1 is returned as it is, even when null
        // or blank.
        return StringUtils.isNotBlank(sha1) ? sha1 : additionalSha1;
    }
}
