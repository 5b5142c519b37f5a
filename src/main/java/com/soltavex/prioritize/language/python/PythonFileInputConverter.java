/*
 * Resolves Python and Conda dependencies to on-disk artifacts after their graphs are downloaded. A
 * successful graph download attaches the local dot file to the dependency and then, only if no
 * valid artifact exists yet, tries the dependency's system path followed by a downloaded
 * distribution. Distributions are cached per group id and version under the Python temp directory.
 * Each one is unpacked into a staging directory, atomically moved to "extracted", and then
 * searched for a dist-info directory or an sdist root holding PKG-INFO. The package client is
 * created lazily and shared through synchronized accessors.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;

@Component
public class PythonFileInputConverter extends InputConverter<FileElement> {

    private static final Logger logger = LoggerFactory.getLogger(PythonFileInputConverter.class);

    private static final String RECORD = "RECORD";
    private static final String PKG_INFO = "PKG-INFO";
    private static final String SOURCES_TXT = "SOURCES.txt";
    private static final String TOP_LEVEL_TXT = "top_level.txt";
    private static final String INIT_PY = "__init__.py";
    private static final String PACKAGES = "packages";
    private static final String EXTRACTED = "extracted";
    private static final String DIST_INFO_SUFFIX = ".dist-info";
    private static final String WHL_EXT = ".whl";
    private static final String ZIP_EXT = ".zip";
    private static final String TAR_GZ_EXT = ".tar.gz";
    private static final String SLASH = "/";
    private static final String DASH = "-";

    /**
     * Supplies both the graph download and the dot file location for each dependency.
     */
    final protected PythonFileGraphRepository pythonFileGraphRepository;
    /**
     * Created on first use by packageClient(); read and written only through the synchronized
     * accessors.
     */
    private PythonPackageClient packageClient;

    public PythonFileInputConverter(PythonFileGraphRepository pythonFileGraphRepository) {
        super(new FileEntryNodeConverter(), new PythonDepInfoConverter());
        this.pythonFileGraphRepository = pythonFileGraphRepository;
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        return isPython(dependencyInfo);
    }

    @Override
    protected Predicate<Dependency> ignoreValidation() {
        // The returned predicate marks which dependencies are excluded from validation, here those
        // flagged optional.
        return Dependency::isOptional;
    }

    @Override
    protected boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
        // When the repository reports no graph, the dependency is left untouched and false is
        // returned, so no artifact resolution happens.
        boolean downloadedGraph = pythonFileGraphRepository.downloadGraph(dependency);
        if (downloadedGraph) {
            // Save dot to the dependency.
            handleDotGraph(dependency);
            // Resolve the artifact when the dependency has no valid one yet.
            fetchRecordIfMissing(dependency);
        }
        return downloadedGraph;
    }

    /**
     * Try to obtain a valid artifact for the dependency when it does not
     * already have one, first from its system path and then by downloading
     * its distribution.
     *
     * @see ValidationUtils#isValidArtifact
     */
    private void fetchRecordIfMissing(Dependency dependency) throws IOException, InterruptedException {
        if (ValidationUtils.isValidArtifact(dependency)) {
            // download only when needed
            return;
        }

        resolveArtifact(dependency);
    }

    private void handleDotGraph(Dependency dependency) {
        DotFileInfo dotFileInfo = pythonFileGraphRepository.getDotFileInfo(dependency);
        // The path is derived from the repository's DotFileInfo; the file's existence is not
        // checked here.
        File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
        dependency.setDotGraph(localDotFile);
    }

    @Override
    protected boolean resolveArtifact(Dependency dependency) throws IOException, InterruptedException {
        // The order matters: handleDownloadArtifact returns early once the system path has
        // produced a valid artifact, so a download happens only as a fallback.
        handleSystemPath(dependency);
        handleDownloadArtifact(dependency);
        return ValidationUtils.isValidArtifact(dependency);
    }

    private void handleSystemPath(Dependency dependency) {
        // A plain file can pass validateSystemPath, but only a directory becomes the artifact.
        if (!validateSystemPath(dependency)) {
            return;
        }
        File root = new File(dependency.getSystemPath());
        if (root.isDirectory()) {
            dependency.setArtifact(root);
        } else {
            // Loose .py file: no vertex inventory to load from here.
            logger.debug("systemPath {} is not a source directory for {}",
                    dependency.getSystemPath(), dependency.getCoordinates());
        }
    }

    private void handleDownloadArtifact(Dependency dependency) throws IOException, InterruptedException {
        // Coordinates are checked before downloading because the group id and version name both
        // the cache directory and the package to fetch.
        if (ValidationUtils.isValidArtifact(dependency) || !isValidCoordinates(dependency)) {
            return;
        }

        File packageRoot = downloadDistribution(dependency);
        if (!ValidationUtils.isValidPath(packageRoot)) {
            // Nothing was downloaded or extracted; resolveArtifact returns false.
            return;
        }

        // Point the artifact at the dist-info directory, or for an sdist at
        // the extracted source root that holds PKG-INFO.
        File distInfo = resolveDistInfo(packageRoot);
        if (!ValidationUtils.isValidPath(distInfo)) {
            logger.debug("Could not locate dist-info/sdist root under {} for {}",
                    packageRoot, dependency.getCoordinates());
            return;
        }

        dependency.setArtifact(distInfo);
        // The system path is overwritten as well, so later system-path checks see the resolved
        // directory rather than the original value.
        dependency.setSystemPath(distInfo.getAbsolutePath());
    }

    private File downloadDistribution(Dependency dependency) throws IOException {
        File packageDir = getPackageDir(dependency);
        if (!ValidationUtils.isValidPath(packageDir)) {
            logger.debug("Invalid package directory: {}", packageDir);
            return null;
        }

        // A previously downloaded archive in the cache directory is reused, which avoids a second
        // download.
        Path archive = findArchive(packageDir);
        if (archive != null) {
            logger.debug("Archive already exists: {}", archive);
        } else {
            // The group id is passed as the package name; an empty Optional becomes null and ends
            // resolution.
            archive = packageClient()
                    .download(dependency.getGroupId(), dependency.getVersion(), packageDir.toPath())
                    .orElse(null);
        }
        if (archive == null) {
            logger.warn("No distribution retrievable for {}. If this dep is direct or on a path to a known vulnerability the python run will abort rather than under-report it. A private index that authenticates only through a pip keyring plugin is one known cause.", dependency.getCoordinates());
            return null;
        }

        return extractArchive(archive, packageDir);
    }

    /**
     * Synchronized so that concurrent callers share a single client built from the environment; a
     * client set through setPackageClient is returned instead.
     */
    synchronized PythonPackageClient packageClient() {
        if (packageClient == null) {
            packageClient = PythonPackageClient.fromEnvironment();
        }
        return packageClient;
    }

    synchronized void setPackageClient(PythonPackageClient packageClient) {
        this.packageClient = packageClient;
    }

    File extractArchive(Path archive, File packageDir) throws IOException {
        Path destination = packageDir.toPath().resolve(EXTRACTED);
        // Trusting an existing directory here relies on "extracted" only ever appearing through
        // the atomic move in publishExtraction.
        if (ValidationUtils.isValidDir(destination)) {
            logger.debug("Archive already extracted: {}", destination);
            return destination.toFile();
        }

        String fileName = archive.getFileName().toString();
        // Unpack into a per-task scratch dir, then atomically publish it.
        // extractTarGz/unzip write incrementally; an interruption mid-extraction
        // must not leave a partial `extracted` dir that the
        // isValidDir(destination) guard above would later trust.
        Path staging = Files.createTempDirectory(packageDir.toPath(), "extracted-");
        try {
            // Wheels are zip archives, so they share the unzip path with .zip files.
            if (fileName.endsWith(WHL_EXT) || fileName.endsWith(ZIP_EXT)) {
                ArchiveUtils.unzip(archive.toFile(), staging.toString());
            } else if (fileName.endsWith(TAR_GZ_EXT)) {
                ArchiveUtils.extractTarGz(archive, staging);
            } else {
                logger.debug("Unknown archive type for {}", archive);
                // For an unknown archive type the method returns null; the finally block still
                // removes the staging directory.
                return null;
            }
            return publishExtraction(staging, destination);
        } finally {
            // After a successful move the staging path no longer exists, so this only cleans up
            // after a failure or an unknown archive type.
            FileUtils.deleteQuietly(staging.toFile());
        }
    }

    private File publishExtraction(Path staging, Path destination) throws IOException {
        try {
            Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (FileSystemException e) {
            // A concurrent/earlier task already published the extraction; the move onto its
            // non-empty directory fails as "directory not empty" rather than "already exists".
            if (!ValidationUtils.isValidDir(destination)) {
                // The exception is rethrown only when no extracted directory exists, meaning the
                // move truly failed rather than lost a race.
                throw e;
            }
            logger.debug("Extraction already published by another thread: {}", destination);
        }
        return destination.toFile();
    }

    private File resolveDistInfo(File packageRoot) throws IOException {
        // A depth of 2 covers the root, its children and its grandchildren. For example, a wheel's
        // "extracted/foo-1.0.dist-info" is found at depth 1, and one extra level of nesting is
        // found at depth 2. The first match in walk order wins.
        try (Stream<Path> stream = Files.walk(packageRoot.toPath(), 2)) {
            Optional<Path> distInfo = stream
                    .filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().endsWith(DIST_INFO_SUFFIX))
                    .findFirst();
            if (distInfo.isPresent()) {
                return distInfo.get().toFile();
            }
        }

        // This is the sdist fallback: only immediate child directories are checked for PKG-INFO,
        // for example "extracted/foo-1.0/PKG-INFO".
        File[] children = packageRoot.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                if (ValidationUtils.isValidPath(child.toPath().resolve(PKG_INFO))) {
                    return child;
                }
            }
        }
        return null;
    }

    private Path findArchive(File packageDir) {
        File[] candidates = packageDir.listFiles((dir, name) ->
                name.endsWith(WHL_EXT) || name.endsWith(TAR_GZ_EXT) || name.endsWith(ZIP_EXT));
        if (candidates == null || candidates.length == 0) {
            return null;
        }
        // With several archives present, the first one listed is used.
        return candidates[0].toPath();
    }

    private File getPackageDir(Dependency dependency) {
        String packageSubDir = getPackageSubDir(dependency);
        // For example, group id "requests" and version "2.31.0" give "<python
        // temp>/packages/requests/2.31.0". The mkdirs result is ignored, and the caller checks the
        // path's validity.
        File packageDir = TempDirUtils.python().resolve(PACKAGES).resolve(packageSubDir).toFile();
        packageDir.mkdirs();
        return packageDir;
    }

    private String getPackageSubDir(Dependency dependency) {
        String groupId = dependency.getGroupId();
        String version = dependency.getVersion();
        return String.join(SLASH, groupId, version);
    }

    @Override
    protected boolean validateSystemPath(Dependency dependency) {
        String systemPath = dependency.getSystemPath();
        // A directory passes when it contains any one of RECORD, PKG-INFO, SOURCES.txt or
        // top_level.txt, when it is a Conda path, or when an __init__.py exists anywhere below it.
        if (ValidationUtils.isValidDir(systemPath)) {
            Path record = Paths.get(systemPath, RECORD);
            Path pkgInfo = Paths.get(systemPath, PKG_INFO);
            Path sources = Paths.get(systemPath, SOURCES_TXT);
            Path topLevel = Paths.get(systemPath, TOP_LEVEL_TXT);
            return ValidationUtils.isValidPath(record)
                    || ValidationUtils.isValidPath(pkgInfo)
                    || ValidationUtils.isValidPath(sources)
                    || ValidationUtils.isValidPath(topLevel)
                    || PythonFileGraphUtils.isConda(systemPath)
                    || containsPythonModule(systemPath);
        }
        // Anything that is not a valid directory is accepted only when it is a valid file, such as
        // a loose .py module.
        return ValidationUtils.isValidFile(systemPath);
    }

    @Override
    protected boolean isValidCoordinates(Dependency dependency) {
        String systemPath = dependency.getSystemPath();
        // For Conda paths only the artifact id and version must be non-null; the group id is not
        // checked.
        if (PythonFileGraphUtils.isConda(systemPath)) {
            // Conda CLI may not provide coordinates
            String artifactId = dependency.getArtifactId();
            String version = dependency.getVersion();
            return artifactId != null && version != null;
        }
        return ValidationUtils.isValidCoordinates(dependency);
    }

    private boolean containsPythonModule(String systemPath) {
        Path folderPath = Paths.get(systemPath);
        // The walk has no depth limit, but anyMatch stops at the first __init__.py. An
        // UncheckedIOException can be thrown while the stream is traversed, which is why it is
        // caught alongside IOException.
        try (Stream<Path> stream = Files.walk(folderPath)) {
            return stream.anyMatch(this::isInitPy);
        } catch (IOException | UncheckedIOException e) {
            logger.debug("Failed to check if system path contains python module {}", systemPath);
            return false;
        }
    }

    private boolean isInitPy(Path path) {
        String fileName = path.getFileName().toString();
        return INIT_PY.equals(fileName);
    }

    private boolean isPython(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        // Both PYTHON and CONDA types are routed to this converter.
        return DependencyType.PYTHON.equals(dependencyType) || DependencyType.CONDA.equals(dependencyType);
    }

}
