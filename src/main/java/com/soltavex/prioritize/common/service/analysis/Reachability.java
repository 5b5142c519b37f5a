/*
 * Finds which vulnerabilities can be reached from source-code entry points through dependency call
 * graphs, and packages the result as traces plus scan metrics. analyze fetches the dependency
 * graphs from graphRepository and adds the entry graphs to them. It turns each vulnerability's
 * elements into target nodes. When a vulnerability has no elements, or an element is missing from
 * its dependency graph, the targets widen to every internal node of that graph. The source nodes
 * of the entry graphs are then run through reachAnalysis. Subclasses supply isInternal and
 * configure, and AnalysisResults instances combine through merge.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.soltavex.analysis.reachability.ReachabilityAnalyser;
import com.soltavex.analysis.reachability.ReachabilityResult;
import com.soltavex.analysis.reachability.ReachingCollector;
import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Data
public abstract class Reachability<N extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(Reachability.class);
    /**
     * Element values that isBadElement never counts as unresolved, even when the dependency graph
     * lacks them.
     */
    private static final String CROSS_LANGUAGE = "CrossLanguage.CrossLanguage";
    private static final String CLEARED_DLL = "Cleared.Cleared";

    protected GraphRepository<N> graphRepository;
    protected NodeMatcher<N> nodeMatcher = new DefaultNodeMatcher<>();
    /**
     * The default matches nothing, so addUnknownEdges adds no edges unless this predicate is
     * replaced.
     */
    protected Predicate<N> unknownNodePredicate = n -> false;
    protected ReachabilityAnalyser<N> reachAnalysis = new ReachingCollector<>();

    /**
     * graphRepository.get must return a mutable list, because the entry graphs are appended to it.
     * Every merged graph, including the caller's entry graphs, has clear called on it before this
     * returns.
     */
    public AnalysisResults analyze(Multimap<Dependency, Vulnerability<N>> depToVuls, Collection<Dependency> dependencies, Collection<Graph<N>> entryGraphs)
            throws InterruptedException, InvalidDependencyException {

        logger.info("Fetching dependency graphs");

        List<Graph<N>> graphs = graphRepository.get(dependencies);

        logger.info("Adding source code entries graph");

        // Runs before the entry graphs join the list passed to reachAnalysis.init, so any edges
        // added to unknown nodes are part of the analysed graphs.
        addUnknownEdges(entryGraphs);

        graphs.addAll(entryGraphs);

        logger.trace("Merged graphs: {}", new Gson().toJson(graphs));

        // Started after the graphs are fetched, so analysisDurationMillis covers only target
        // building, the reachability run, building the traces and clearing the graphs.
        var timer = Stopwatch.createStarted();

        logger.info("Running reachability analysis");

        // Computed first because getTargetToVuls needs it to add the widened targets, and
        // getBadElementVuls later reports its keys.
        Map<Vulnerability<N>, Collection<N>> badElementVulsMap = getBadElementVulsMap(depToVuls);
        Multimap<N, Vulnerability<N>> targetToVuls = getTargetToVuls(depToVuls, badElementVulsMap);
        Set<N> targets = targetToVuls.keySet();

        // Set before init and before getReaching, on the analyser held in reachAnalysis.
        reachAnalysis.setStopOnFirstReaching(true);
        reachAnalysis.init(graphs, targets, nodeMatcher);

        // A source is the source end of any reversed edge in any entry graph.
        Set<N> sources = getReachabilitySources(entryGraphs);

        // Run
        ReachabilityResult<N> reachabilityResult = reachAnalysis.getReaching(sources, targets);

        logger.info("Building analysis results");

        // With two sources reaching a target that carries two vulnerabilities, four put calls are
        // made, each with a Trace over that source's path.
        Multimap<Vulnerability<N>, Trace<N>> vulToTraces = HashMultimap.create();

        for (var target : targets) {
            Set<N> reachingSources = reachabilityResult.getReachingSources(target);
            Collection<Vulnerability<N>> targetVuls = targetToVuls.get(target);

            for (N source : reachingSources) {
                List<N> path = reachabilityResult.pathBetween(source, target);
                for (var targetVul : targetVuls) {
                    vulToTraces.put(targetVul, new Trace<>(path));
                }
            }
        }

        // Memory cleanup
        graphs.forEach(Graph::clear);

        long analysisDurationMillis = timer.elapsed().toMillis();
        long buildDepGraphsDurationMillis = graphRepository.getBuildDepGraphsDurationMillis();
        DotGraphRepository<N> dotFileRepository = graphRepository.getDotFileRepository();
        int localCacheHits = dotFileRepository.getLocalCacheHits();
        int globalCacheHits = dotFileRepository.getGlobalCacheHits();
        int globalCacheMisses = dotFileRepository.getGlobalCacheMisses();
        // Maps each vulnerability name with unresolved elements to the hashes of every dependency
        // that lists it.
        Map<String, Set<String>> badElementVuls = getBadElementVuls(badElementVulsMap.keySet(), depToVuls);

        var scanMetrics = new ScanMetrics(
                analysisDurationMillis,
                buildDepGraphsDurationMillis,
                localCacheHits,
                globalCacheHits,
                globalCacheMisses,
                badElementVuls);

        return new AnalysisResults(vulToTraces, depToVuls, scanMetrics);
    }

    /**
     * Checks the target of each reversed edge and, where unknownNodePredicate matches, asks the
     * graph to add an edge from that edge's source to an unknown node.
     */
    private void addUnknownEdges(Collection<Graph<N>> entryGraphs) {
        for (Graph<N> graph : entryGraphs) {
            Set<Edge<N>> reversedEdges = graph.getReversedEdges();
            for (Edge<N> edge : reversedEdges) {
                if (unknownNodePredicate.test(edge.getTarget())) {
                    graph.addEdgeToUnknownNode(edge.getSource(), edge.getTarget());
                }
            }
        }
    }

    private Map<String, Set<String>> getBadElementVuls(Set<Vulnerability<N>> vuls, Multimap<Dependency, Vulnerability<N>> depToVuls) {
        Map<String, Set<String>> result = new HashMap<>();

        // Inverted so that each vulnerability can look up all dependencies that carry it. The
        // hashes are then gathered into a set, so repeated dependencies collapse.
        ArrayListMultimap<Vulnerability<N>, Dependency> vulToDep = Multimaps.invertFrom(depToVuls, ArrayListMultimap.create());

        for (Vulnerability<N> vul : vuls) {
            List<Dependency> deps = vulToDep.get(vul);
            Set<String> hashes = deps.stream().map(Dependency::getHash).collect(Collectors.toSet());
            result.put(vul.getName(), hashes);
        }

        return result;
    }

    private Map<Vulnerability<N>, Collection<N>> getBadElementVulsMap(Multimap<Dependency, Vulnerability<N>> depsToVuls) {
        logger.debug("Checking for unresolved elements");
        Map<Vulnerability<N>, Collection<N>> result = new HashMap<>();

        depsToVuls.forEach(
                (dependency, cve) -> collectCveWithBadElements(result, dependency, cve)
        );

        logger.debug("Found {} vulnerabilities with unresolved elements", result.size());
        return result;
    }

    /**
     * A dependency with no graph is skipped, which leaves its vulnerabilities with only their own
     * elements as targets.
     */
    private void collectCveWithBadElements(Map<Vulnerability<N>, Collection<N>> cveWithBadElementsToPackageNodes,
                                           Dependency dependency, Vulnerability<N> cve) {
        Graph<N> depGraph = graphRepository.get(dependency);
        if (depGraph == null) {
            logger.warn("No graph generated for dependency {}", dependency);
            return;
        }

        Set<N> elements = cve.getElements();
        // A vulnerability without elements has no specific target, so every internal node of its
        // dependency graph becomes a target.
        if (elements.isEmpty()) {
            cveWithBadElementsToPackageNodes.put(cve, getInternalNodes(depGraph));
            return;
        }

        // One unresolved element is enough to widen the targets, so the loop stops at the first
        // one.
        for (N element : elements) {
            if (isBadElement(depGraph, element)) {
                cveWithBadElementsToPackageNodes.put(cve, getInternalNodes(depGraph));
                break;
            }
        }
    }

    /**
     * An element is unresolved when it is not one of the two ignored values and the dependency
     * graph does not contain it.
     */
    private boolean isBadElement(Graph<N> depGraph, N element) {
        return !ignoreBadElement(element) && !depGraph.contains(element);
    }

    private boolean ignoreBadElement(N element) {
        String elementValue = element.getValue();
        return CROSS_LANGUAGE.equals(elementValue) || CLEARED_DLL.equals(elementValue);
    }

    private Set<N> getInternalNodes(Graph<N> depGraph) {
        // Keeps only the nodes that the subclass's isInternal accepts, collected into a new
        // HashSet.
        return depGraph.getNodes().stream().filter(this::isInternal).collect(Collectors.toCollection(HashSet::new));
    }

    private Multimap<N, Vulnerability<N>> getTargetToVuls(Multimap<Dependency, Vulnerability<N>> depToVuls,
                                                          Map<Vulnerability<N>, Collection<N>> badElementVulsMap) {
        // HashMultimap stores an element and vulnerability pair once, even if several dependencies
        // list the same vulnerability.
        Multimap<N, Vulnerability<N>> result = HashMultimap.create();

        Collection<Vulnerability<N>> vuls = depToVuls.values();

        for (Vulnerability<N> vul : vuls) {
            Set<N> elements = vul.getElements();
            for (N element : elements) {
                result.put(element, vul);
            }
        }

        // Adds the widened targets alongside the vulnerability's own elements. A vulnerability
        // with unresolved elements therefore keeps its resolvable elements as targets too.
        badElementVulsMap.forEach((vul, depNodes) -> depNodes.forEach(depNode -> result.put(depNode, vul)));

        return result;
    }

    /**
     * Decides which nodes of a dependency graph count as targets when a vulnerability's elements
     * cannot be used.
     */
    protected abstract boolean isInternal(N node);

    /**
     * Results are gathered into one set, so a node that starts edges in several entry graphs is
     * counted once in the logged total.
     */
    private Set<N> getReachabilitySources(Collection<Graph<N>> entryGraphs) {
        var result = new HashSet<N>();
        for (Graph<N> graph : entryGraphs) {
            Set<Edge<N>> reversedEdges = graph.getReversedEdges();
            Set<N> sourceNodes = getSourceNodes(reversedEdges);
            result.addAll(sourceNodes);
        }
        logger.info("Found {} reachability sources", result.size());
        return result;
    }

    private Set<N> getSourceNodes(Set<Edge<N>> edges) {
        return edges.stream().map(Edge::getSource).collect(Collectors.toSet());
    }

    public abstract void configure(PrioritizeRequest.Configuration configuration);

    /**
     * AnalysisResults is an inner class that needs an enclosing instance, so this method returns
     * an empty one that can serve as a merge accumulator.
     */
    public AnalysisResults create() {
        return new AnalysisResults();
    }

    @Data
    @AllArgsConstructor
    public class AnalysisResults {
        private Multimap<Vulnerability<N>, Trace<N>> vulToTraces;
        private Multimap<Dependency, Vulnerability<N>> depsToVuls;
        private ScanMetrics scanMetrics;

        /**
         * Starts with empty ArrayListMultimaps and empty metrics, so a later merge appends rather
         * than replaces.
         */
        public AnalysisResults() {
            vulToTraces = ArrayListMultimap.create();
            depsToVuls = ArrayListMultimap.create();
            scanMetrics = new ScanMetrics();
        }

        /**
         * Multimap entries are appended. With the multimaps from the no-arg constructor, duplicate
         * pairs are kept, and the metrics are combined by ScanMetrics.merge.
         */
        public void merge(AnalysisResults analysisResults) {
            vulToTraces.putAll(analysisResults.getVulToTraces());
            depsToVuls.putAll(analysisResults.getDepsToVuls());
            scanMetrics.merge(analysisResults.getScanMetrics());
        }
    }
}
