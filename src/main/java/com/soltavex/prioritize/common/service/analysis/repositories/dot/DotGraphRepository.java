package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Getter
public class DotGraphRepository<T extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(DotGraphRepository.class);

    /**
     * Keys rely on DotFileInfo equality (dependency, graph language and version); the map makes
     * concurrent get/put safe, but the check-then-act sequence in get() is not atomic.
     */
    private final Map<DotFileInfo, Path> localCache; // cache of local .dot files
    private final ArtifactRepository artifactRepository;
    private final GraphGenerator<T> graphGenerator;
    private final DotGraphConverter<T> dotGraphConverter;
    private final CloudS3 cloudS3;

    private Path root; // root of local .dot file repository

    // All the following counts are per dependency, and atomic since dependencies are enriched
    // concurrently:
    private final AtomicInteger localCacheHits;
    private final AtomicInteger globalCacheHits;
    private final AtomicInteger globalCacheMisses;

    @Autowired
    public DotGraphRepository(ArtifactRepository artifactRepository,
                              GraphGenerator<T> graphGenerator,
                              DotGraphConverter<T> dotGraphConverter,
                              CloudS3 cloudS3) {
        localCache = new ConcurrentHashMap<>();
        this.artifactRepository = artifactRepository;
        this.graphGenerator = graphGenerator;
        setRootDir(TempDirUtils.localDotRepo()); // by default, use temp dir
        this.dotGraphConverter = dotGraphConverter;
        this.cloudS3 = cloudS3;

        localCacheHits = new AtomicInteger();
        globalCacheHits = new AtomicInteger();
        globalCacheMisses = new AtomicInteger();
    }

    public int getLocalCacheHits() {
        return localCacheHits.get();
    }

    public int getGlobalCacheHits() {
        return globalCacheHits.get();
    }

    public int getGlobalCacheMisses() {
        return globalCacheMisses.get();
    }

    /**
     * Resolves and returns the path to a .dot file for the given dependency:
     *    1. check local cache repository
     *    2. check global (S3/cloud storage) cache repository
     *    3. generate .dot file from the dependency's graph (requires the artifact in ArtifactRepository)
     * @param dependency the dependency to resolve
     * @return local path to the resolved .dot file, or null if it could not be generated
     */
    public Path get(Dependency dependency, String graphLanguage, String graphVersion) {
        final DotFileInfo dotFileInfo = new DotFileInfo(dependency, graphLanguage, graphVersion, root);

        // A second lookup could race with a removal, but entries are never removed here, so get()
        // after containsKey() is stable.
        if (localCache.containsKey(dotFileInfo)) {
            return localCache.get(dotFileInfo);
        }

        // A non-empty file counts as a hit; the files are written whole or not at all.
        if (isLocalCacheHit(dotFileInfo)) {
            localCacheHits.incrementAndGet();
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        }

        if (cloudS3.downloadDotFile(dotFileInfo)) {
            globalCacheHits.incrementAndGet();
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        }

        // Generation can return null. The upload is then skipped by uploadCacheEnabled's path
        // check, and cacheLocalDotFile stores nothing if the path is not valid.
        globalCacheMisses.incrementAndGet();
        final Path dotFilePath = buildDotFile(dotFileInfo);
        cacheLocalDotFile(dotFileInfo);
        cloudS3.uploadDotFile(dotFileInfo);
        return dotFilePath;
    }

    private boolean isLocalCacheHit(DotFileInfo dotFileInfo) {
        final Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        return localDotFilePath.toFile().length() > 0;
    }

    private void cacheLocalDotFile(DotFileInfo dotFileInfo) {
        final Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        if (ValidationUtils.isValidPath(localDotFilePath)) {
            localCache.put(dotFileInfo, localDotFilePath);
        }
    }

    /**
     * Sets the root directory for the local dot file repository.
     * If a repository already exists at the root, it is retained.
     * Else a new repository is created and populated lazily from the global cache repository.
     *
     * @param root (local) directory for storing the dot file repository
     */
    protected void setRootDir(Path root) {
        this.root = root;
        // Failure of mkdirs() is ignored; an unusable root shows up later as missing files or
        // write errors.
        this.root.toFile().mkdirs();
    }

    /**
     * Builds a local .dot file for the given dependency by exporting its preloaded graph, provided its
     * artifact is available in ArtifactRepository.
     * @param dotFileInfo used to build and store the .dot file
     * @return path to the generated .dot file, or null if it could not be generated
     */
    protected Path buildDotFile(final DotFileInfo dotFileInfo) {
        final Dependency dependency = dotFileInfo.getDependency();
        final Path artifact = artifactRepository.get(dependency);
        if (ValidationUtils.isValidPath(artifact)) {
            try {
                final Graph<T> graph = graphGenerator.getPreLoaded(dependency);
                final File outputFile = dotFileInfo.toLocalDotFilePath().toFile();
                OutputUtils.makeParentDir(outputFile);
                // Writing to the same path as toLocalDotFilePath() matters: the local-hit check
                // and the upload both read from that path.
                return dotGraphConverter.exportDotFile(graph, outputFile);
            } catch (IOException e) {
                logger.error("Failed to export dot graph", e);
            }
        }

        logger.warn("Unable to generate dot graph for dependency: {}", dependency);
        return null;
    }

    public void configure(PrioritizeRequest.Configuration configuration) {
        this.cloudS3.configure(configuration);
    }

    /**
     * Like get(), but it never generates the file and does not touch globalCacheMisses; false
     * means neither cache had the file.
     */
    public boolean downloadFile(Dependency dependency, String graphLanguage, String graphVersion) {
        final DotFileInfo dotFileInfo = new DotFileInfo(dependency, graphLanguage, graphVersion, root);

        if (localCache.containsKey(dotFileInfo)) {
            return true;
        }

        if (isLocalCacheHit(dotFileInfo)) {
            localCacheHits.incrementAndGet();
            cacheLocalDotFile(dotFileInfo);
            return true;
        }

        if (cloudS3.downloadDotFile(dotFileInfo)) {
            globalCacheHits.incrementAndGet();
            cacheLocalDotFile(dotFileInfo);
            return true;
        }

        return false;
    }

    public DotFileInfo getDotFileInfo(Dependency dependency, String graphLanguage, String graphVersion) {
        return new DotFileInfo(dependency, graphLanguage, graphVersion, root);
    }
}
