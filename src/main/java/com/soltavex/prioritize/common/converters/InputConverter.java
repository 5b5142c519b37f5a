/*
 * Turns a collection of DependencyInfo records into analysis Dependency objects, then validates
 * and enriches them. convertDeps flattens the input, keeps the infos a subclass supports, maps
 * each one through depInfoConverter, flags as direct those found in the original collection, then
 * flattens again and drops modules. validateDeps checks every non-ignored dependency and throws
 * once at the end if any failed. enrichDeps runs enrichment in batches, each on its own thread
 * pool, with one failure counter shared across batches, and aborts once that counter reaches a
 * threshold. Subclasses supply the support and ignore rules, and the download hooks they don't
 * override return false.
 */
package com.soltavex.prioritize.common.converters;

import com.google.common.collect.Lists;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;

@Component
public abstract class InputConverter<N extends Node> {

    private static final Logger logger = LoggerFactory.getLogger(InputConverter.class);
    /**
     * Lower bound on the enrichment abort threshold: if enrichDepThreads yields 3 the threshold is
     * 5, and if it yields 8 the threshold is 8.
     */
    private static final int MIN_ENRICH_FAILURE_THRESHOLD = 5;
    protected EntryNodeConverter<N> entryNodeConverter;
    protected DepInfoConverter depInfoConverter;

    public InputConverter(EntryNodeConverter<N> entryNodeConverter, DepInfoConverter depInfoConverter) {
        this.entryNodeConverter = entryNodeConverter;
        this.depInfoConverter = depInfoConverter;
    }

    public Set<Dependency> convertDeps(Collection<DependencyInfo> dependencyInfos) throws IOException {
        Set<Dependency> dependencies = new HashSet<>();
        Set<DependencyInfo> flatDepInfos = DependencyUtils.getFlatDepInfos(dependencyInfos, false);
        Set<DependencyInfo> supportedDepInfos = getSupportedDepInfos(flatDepInfos);
        for (DependencyInfo supportedDepInfo : supportedDepInfos) {
            logger.debug("Converting dependency {}", supportedDepInfo);
            Dependency dependency = depInfoConverter.toAnalysisDep(supportedDepInfo);
            // A dependency is direct only when an info equal to it is in the caller's top-level
            // collection; anything reached only through flattening is marked indirect.
            dependency.setDirect(dependencyInfos.contains(supportedDepInfo));
            dependencies.add(dependency);
        }
        // The result is a set, so dependencies that compare equal after conversion collapse into
        // one entry.
        return getEligibleDeps(dependencies);
    }

    private Set<DependencyInfo> getSupportedDepInfos(Collection<DependencyInfo> dependencyInfos) {
        return dependencyInfos.stream().filter(this::isSupported).collect(Collectors.toSet());
    }

    public abstract boolean isSupported(DependencyInfo dependencyInfo);

    private Set<Dependency> getEligibleDeps(Collection<Dependency> dependencies) {
        return DependencyUtils.getFlatDeps(dependencies).stream().filter(this::isEligible).collect(Collectors.toSet());
    }

    private boolean isEligible(Dependency dependency) {
        return !dependency.isModule();
    }

    protected abstract Predicate<Dependency> ignoreValidation();

    /**
     * Counting continues past failures so that each invalid dependency is logged before the single
     * exception is thrown.
     */
    public void validateDeps(Collection<Dependency> dependencies) throws InvalidDependencyException, InterruptedException {
        AtomicInteger invalidDeps = new AtomicInteger();
        for (Dependency dependency : dependencies) {
            if (ignoreValidation().test(dependency)) {
                logger.debug("Ignoring validation {}", dependency);
            } else if (!validateDep(dependency)) {
                invalidDeps.getAndIncrement();
            }
        }
        if (invalidDeps.get() > 0) {
            throw new InvalidDependencyException("Invalid dependencies detected: " + invalidDeps);
        }
    }

    /**
     * The failure check runs only after a whole batch finishes, so a batch can add several
     * failures beyond the threshold before the abort. Example: threshold 5 and a batch with 6
     * failures throws after that batch, and later batches never start. The abort is a
     * RuntimeException wrapping InvalidDependencyException.
     */
    public Collection<Dependency> enrichDeps(Collection<Dependency> dependencies) {
        AtomicInteger failures = new AtomicInteger();
        int threshold = getFailureThreshold(dependencies);
        // Lists.partition makes consecutive sublists of batchSize, and the last one may be
        // shorter: 10 dependencies with a batch size of 4 give batches of 4, 4 and 2. Guava
        // rejects a batch size below 1.
        for (List<Dependency> partition : getPartitions(dependencies)) {
            enrichPartition(partition, failures);
            handleFailures(failures, threshold);
        }
        return DependencyUtils.enrichDepChildren(dependencies);
    }

    private static int getFailureThreshold(Collection<Dependency> dependencies) {
        int enrichDepThreads = DependencyUtils.enrichDepThreads(dependencies);
        return Math.max(enrichDepThreads, MIN_ENRICH_FAILURE_THRESHOLD);
    }

    private static void handleFailures(AtomicInteger failures, int threshold) {
        if (failures.get() >= threshold) {
            throw new RuntimeException(new InvalidDependencyException("Enrichment aborted after " +
                    failures.get() + " failed downloads; check registry connectivity"));
        }
    }

    /**
     * A new pool is created for each partition. shutdown lets the already-submitted tasks finish,
     * and waiting on every future makes the method return only after all of them end, so the
     * shared counter is complete when handleFailures reads it.
     */
    private void enrichPartition(Collection<Dependency> dependencies, AtomicInteger failures) {
        int threads = DependencyUtils.enrichDepThreads(dependencies);
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<?>> tasks = new ArrayList<>();
        dependencies.stream().map(dep -> executor.submit(getEnrichDepTask(dep, failures))).forEach(tasks::add);
        executor.shutdown();
        tasks.forEach(InputConverter::awaitTask);
    }

    private static List<List<Dependency>> getPartitions(Collection<Dependency> dependencies) {
        int batchSize = DependencyUtils.enrichDepThreads(dependencies);
        return Lists.partition(Lists.newArrayList(dependencies), batchSize);
    }

    /**
     * The task increments the shared counter before rethrowing. The rethrown exception reaches
     * awaitTask through future.get, which logs it and carries on, so a single failure never stops
     * the other tasks.
     */
    private Runnable getEnrichDepTask(Dependency dependency, AtomicInteger failures) {
        return () -> {
            try {
                enrichDep(dependency);
            } catch (Exception e) {
                logger.warn("Failed to enrich dependency {} {}", dependency, e.getMessage());
                failures.incrementAndGet();
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * The artifact is tried only when downloading the graph returns false. If both return false,
     * the dependency is left unchanged.
     */
    private void enrichDep(Dependency dependency) throws IOException, InterruptedException {
        Coordinates coordinates = dependency.getCoordinates();
        if (downloadGraph(dependency)) {
            logger.debug("Downloaded graph from S3 cache for {}", coordinates);
        } else if (downloadArtifact(dependency)) {
            logger.debug("Downloaded artifact for {}", coordinates);
        }
    }

    private static void awaitTask(Future<?> future) {
        try {
            future.get();
        } catch (Exception e) {
            logger.debug("Task failed: {}", e.getMessage());
        }
    }

    /**
     * An exception during a check counts as an invalid dependency rather than ending the
     * validation loop.
     */
    private boolean validateDep(Dependency dependency) {
        try {
            return isValidDep(dependency);
        } catch (Exception e) {
            logger.error("Failed to validate dependency {}", dependency, e);
            return false;
        }
    }

    /**
     * A missing hash rejects the dependency at once, and a valid graph accepts it without the
     * remaining checks. Otherwise all three checks run even after one fails, so every problem gets
     * logged.
     */
    private boolean isValidDep(Dependency dependency) {
        Coordinates coordinates = dependency.getCoordinates();
        if (!ValidationUtils.hasHash(dependency)) {
            logger.warn("Missing sha1 and additionalSha1 for {}", coordinates);
            return false;
        }
        if (validateGraph(dependency)) {
            logger.debug("Downloaded graph from S3 cache, skipping system path validation for {}", coordinates);
            return true;
        }
        boolean validArtifact = validateArtifact(dependency);
        if (!validArtifact) {
            logger.warn("Invalid artifact {} for {}", dependency.getArtifact(), coordinates);
        }
        boolean validSystemPath = validateSystemPath(dependency);
        if (!validSystemPath) {
            logger.warn("Invalid systemPath {} for {}", dependency.getSystemPath(), coordinates);
        }
        boolean validCoordinates = isValidCoordinates(dependency);
        if (!validCoordinates) {
            logger.warn("Invalid coordinates {}", coordinates);
        }
        return validArtifact && validSystemPath && validCoordinates;
    }

    /**
     * Returning false makes enrichDep fall through to downloadArtifact.
     */
    protected boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
        return false;
    }

    /**
     * Delegates to resolveArtifact, whose default also returns false, so neither download branch
     * is taken unless a subclass overrides one.
     */
    protected boolean downloadArtifact(Dependency dependency) throws IOException, InterruptedException {
        return resolveArtifact(dependency);
    }

    protected boolean resolveArtifact(Dependency dependency) throws IOException, InterruptedException {
        return false;
    }

    public EntryNodeConverter<N> getEntryNodeConverter() {
        return entryNodeConverter;
    }

    protected boolean validateGraph(Dependency dependency) {
        return ValidationUtils.isValidGraph(dependency);
    }

    protected boolean validateArtifact(Dependency dependency) {
        return ValidationUtils.isValidArtifact(dependency);
    }

    protected boolean validateSystemPath(Dependency dependency) {
        return ValidationUtils.isValidSystemPath(dependency);
    }

    protected boolean isValidCoordinates(Dependency dependency) {
        return ValidationUtils.isValidCoordinates(dependency);
    }

    /**
     * Puts every dependency under srcRoot in a single list, copied into a new LinkedList.
     */
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        Map<Path, List<Dependency>> result = new HashMap<>();
        result.put(srcRoot, new LinkedList<>(dependencies));
        return result;
    }

    /**
     * Dependencies that share a manifest directory end up in one list, in the iteration order of
     * the input collection. Example: manifests "a/b/pom.xml" and "a/b/x.xml" both go under "a/b".
     */
    protected Map<Path, List<Dependency>> groupBySubModules(Path srcRoot, Collection<Dependency> dependencies) {
        Map<Path, List<Dependency>> result = new HashMap<>();
        logger.info("Grouping {} dependencies by sub-modules", dependencies.size());
        for (Dependency dependency : dependencies) {
            Path subModulePath = getSubModulePath(srcRoot, dependency);
            result.putIfAbsent(subModulePath, new LinkedList<>());
            result.get(subModulePath).add(dependency);
        }
        return result;
    }

    /**
     * The returned key is the manifest's parent exactly as the path string gives it, not resolved
     * against srcRoot, so a relative manifest path yields a relative key.
     */
    protected Path getSubModulePath(Path srcRoot, Dependency dependency) {
        String manifestPath = dependency.getManifestPath();
        if (manifestPath != null) {
            // getParent returns null for a single-element path: a manifest in the root module.
            Path parent = Path.of(manifestPath).getParent();
            return parent != null ? parent : srcRoot;
        }
        return srcRoot; // fallback: assign to root module group
    }
}
