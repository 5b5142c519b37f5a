/*
 * Converts each dependency's VulnerabilityInfo list into Vulnerability objects whose elements are
 * nodes made by the subclass's toElement, collected in a multimap keyed by dependency.
 */
package com.soltavex.prioritize.common.converters;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.agent.api.model.VulnerabilityInfo;
import org.whitesource.agent.api.model.VulnerableEntity;

/**
 * Turns the vulnerabilities each dependency carries into vulnerabilities whose elements are graph
 * nodes.
 */
public abstract class VulInfoConverter<N extends Node> {

    public Multimap<Dependency, Vulnerability<N>> convert(Collection<Dependency> dependencies) {
        // HashMultimap keeps a set per key, so equal Vulnerability values of one dependency
        // collapse into a single entry.
        Multimap<Dependency, Vulnerability<N>> result = HashMultimap.create();
        for (Dependency dependency : dependencies) {
            for (VulnerabilityInfo vulInfo : dependency.getVulnerabilities()) {
                // Entities that map to the same node collapse into one element; a dependency with
                // no vulnerabilities adds no key at all.
                Set<N> elements = vulInfo.getVulnerableEntities().stream()
                        .map(entity -> toElement(entity, dependency))
                        .collect(Collectors.toSet());
                result.put(dependency, new Vulnerability<>(vulInfo.getName(), elements));
            }
        }
        return result;
    }

    protected abstract N toElement(VulnerableEntity vulEntity, Dependency dependency);
}
