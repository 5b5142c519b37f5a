/*
 * Drives one language's analysis request end to end. run configures the reachability first, then
 * converts, enriches and validates the dependencies before their vulnerabilities are read or any
 * module is analysed. Dependencies are grouped by module under the source root; each module gets
 * only its own dependencies' vulnerabilities and the entry graphs a subclass builds for it, and
 * its result is merged into one accumulator created by the reachability. The accumulated
 * dependency-to-vulnerability and vulnerability-to-trace maps become one result per dependency
 * hash, returned with the merged scan metrics.
 */
package com.soltavex.prioritize.common.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

/**
 * One language's reachability service: configures the caches, converts, enriches and validates
 * the dependencies, reads their vulnerabilities, analyses each module against its entry graphs and
 * turns the merged results into one result per dependency.
 */
public abstract class PrioritizeService<N extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(PrioritizeService.class);

    protected final InputConverter<N> inputConverter;
    protected final VulInfoConverter<N> vulInfoConverter;
    protected final Reachability<N> reachability;

    protected PrioritizeService(InputConverter<N> inputConverter, VulInfoConverter<N> vulInfoConverter, Reachability<N> reachability) {
        this.inputConverter = inputConverter;
        this.vulInfoConverter = vulInfoConverter;
        this.reachability = reachability;
    }

    public PrioritizeResult run(PrioritizeRequest request) throws IOException, InvalidDependencyException, InterruptedException {
        reachability.configure(request.getConfiguration());
        Set<Dependency> converted = inputConverter.convertDeps(request.getDependencyInfos());
        Collection<Dependency> dependencies = inputConverter.enrichDeps(converted);
        inputConverter.validateDeps(dependencies);
        Multimap<Dependency, Vulnerability<N>> depToVuls = vulInfoConverter.convert(dependencies);

        Reachability<N>.AnalysisResults results = reachability.create();
        // groupByModules decides the module split; each entry pairs a module root with the
        // dependencies analysed under it, and that root is also the root passed when building
        // entry graphs.
        for (Map.Entry<Path, List<Dependency>> module : inputConverter.groupByModules(request.getSrcRoot(), dependencies).entrySet()) {
            logger.info("Analyzing module {} with {} dependencies", module.getKey(), module.getValue().size());
            Multimap<Dependency, Vulnerability<N>> moduleVuls = HashMultimap.create();
            // A dependency without vulnerabilities contributes nothing here, since Multimap.get
            // yields an empty collection rather than null and putAll of nothing adds no key.
            module.getValue().forEach(dependency -> moduleVuls.putAll(dependency, depToVuls.get(dependency)));
            Collection<Graph<N>> entryGraphs = buildEntryGraphs(module.getKey(), module.getValue());
            // Results of all modules are folded into one accumulator, which the final conversion
            // reads.
            results.merge(reachability.analyze(moduleVuls, module.getValue(), entryGraphs));
        }
        // Metrics come from the accumulator, so they cover every module merged above.
        return new PrioritizeResult(toVulAnalysisResults(results), results.getScanMetrics());
    }

    /**
     * The graphs of the project's own sources of a module; their nodes are the analysis' sources.
     */
    protected abstract Collection<Graph<N>> buildEntryGraphs(Path moduleRoot, List<Dependency> dependencies) throws IOException;

    /**
     * One result per dependency hash, naming each of its vulnerabilities with the node values of
     * every trace that reaches it.
     */
    private Set<VulnerabilityAnalysisResult> toVulAnalysisResults(Reachability<N>.AnalysisResults results) {
        Set<VulnerabilityAnalysisResult> vulAnalysisResults = new HashSet<>();
        for (Dependency dependency : results.getDepsToVuls().keySet()) {
            VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
            // getHash falls back to the additional sha1 when the sha1 is blank.
            result.setSha1(dependency.getHash());
            for (Vulnerability<N> vul : results.getDepsToVuls().get(dependency)) {
                // distinct relies on Trace's value equality, so identical paths collapse into one
                // before each path is rewritten as the list of its nodes' values.
                List<List<String>> traces = results.getVulToTraces().get(vul).stream().distinct()
                        .map(Trace::getPath)
                        .map(path -> path.stream().map(Node::getValue).collect(Collectors.toList()))
                        .collect(Collectors.toList());
                result.getVulnerabilityTraces().put(vul.getName(), traces);
            }
            vulAnalysisResults.add(result);
        }
        return vulAnalysisResults;
    }
}
