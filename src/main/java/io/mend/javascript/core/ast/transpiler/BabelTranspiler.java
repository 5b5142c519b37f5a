package io.mend.javascript.core.ast.transpiler;

import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.utils.Configuration;
import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.file.FileUtil;
import io.mend.core.util.ProcessRunner;
import io.mend.javascript.core.utils.JsCoreErrorMessages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.extern.slf4j.Slf4j;

/**
 * Lazily created singleton that extracts the node/babel transpiler files once and runs them as
 * external processes. getInstance is synchronized, so only one thread extracts.
 */
@Slf4j
public class BabelTranspiler {

    private static final String FILE_URL_PROTOCOL = "file";
    private static final String JAR_URL_PROTOCOL = "jar";
    private static final String BABEL_TRANSPILER_FOLDER = "babel_transpiler";
    private static final String BABEL_PACKAGE_JSON = "package.json";
    private static final String BABEL_NODE_MODULES = "node_modules";
    private static final String TRANSPILER_JS = "transpile.js";
    private static final String[] MANDATORY_FILES = {TRANSPILER_JS, BABEL_PACKAGE_JSON, BABEL_NODE_MODULES};
    public static final String INFO_JSON = ".info.json";

    // The transpiler will live in a singleton 'INSTANCE'. Once the variable is initialized the file system is not checked.
    // The transpile process will only be executed when requested on files
    private static BabelTranspiler INSTANCE = null;

    private BabelTranspiler() {
    }

    /**
     * Returns null only when extraction fails on a URI conversion; other failures throw
     * SastRuntimeException. Either way INSTANCE stays null, so the next call extracts again.
     */
    public static synchronized BabelTranspiler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BabelTranspiler();
            try {
                INSTANCE.extractToWorkingDir();
            } catch (URISyntaxException e) {
                // Notice we do not throw an exception here
                INSTANCE = null;
            } catch (RuntimeException e) {
                INSTANCE = null;
                throw e;
            }
        }
        return INSTANCE;
    }

    private void extractToWorkingDir() throws URISyntaxException {
        Path currentWorkingDir = BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath();
        // Skips extraction when the configured working dir already holds every mandatory file, so
        // a reused folder is never refreshed.
        if (validateTranspilerFiles(currentWorkingDir)) {
            // Already valid, do not re-extract.
            return;
        }
        // Get the URL of the folder on this resources
        URL url = BabelTranspiler.class.getClassLoader().getResource(BABEL_TRANSPILER_FOLDER);

        if (url == null) {
            MessageDto messageDto = new MessageDto("Unable to locate babel transpiler", -1, MessageDto.Level.ERROR);
            log.error("{}", messageDto.getMessage());
            throw new SastRuntimeException(messageDto);
        }

        // Self extract is required when running from the FAT jar
        if (url.getProtocol() != null && url.getProtocol().equals(JAR_URL_PROTOCOL)) {
            selfExtractTranspilerFromRunningJar(currentWorkingDir);
        }

        // When running from an exploded classpath, the resource folder itself becomes the working
        // dir and no copy is made.
        if (url.getProtocol() != null && url.getProtocol().equals(FILE_URL_PROTOCOL)) {
            File file = new File(url.toURI());
            currentWorkingDir = Path.of(file.getAbsolutePath());
        }

        if (!validateTranspilerFiles(currentWorkingDir)) {
            log.error("Failed to initialize transpiler");
            MessageDto errMessage = new MessageDto("Failed to initialize transpiler", -1, MessageDto.Level.ERROR);
            throw new SastRuntimeException(errMessage);
        }
        // Stores the folder that actually validated, which may differ from the configured one.
        BabelTranspilerConfiguration.getInstance().setTranspilerWorkingDir(currentWorkingDir.toString());
    }

    /**
     * Checks existence only, not contents; an empty node_modules folder still passes.
     */
    private boolean validateTranspilerFiles(Path workingDir) {
        if (!workingDir.toFile().exists()) {
            log.debug("The folder: {} does not exist. Transpiler was not found", workingDir);
            return false;
        }
        for (String mandatoryFile : MANDATORY_FILES) {
            Path currentFile = workingDir.resolve(mandatoryFile);
            if (!currentFile.toFile().exists()) {
                log.debug("Mandatory file: {} does not exist. Transpiler not valid", mandatoryFile);
                return false;
            }
        }
        return true;
    }

    private void selfExtractTranspilerFromRunningJar(Path targetPath) {
        log.info(">>> Extracting babel transpiler from running jar to: {}", targetPath);

        String runningJarPath = FileUtil.getRunningJarPath(BabelTranspiler.class.getProtectionDomain().getCodeSource().getLocation().toString());
        try {
            String normalized = runningJarPath.replace("\\", "/");
            if (!normalized.startsWith("/")) {
                normalized = "/" + normalized;
            }
            runningJarPath = Path.of(new URI("file://" + normalized)).toString();
        } catch (URISyntaxException e) {
            log.warn("Failed to decode jar path as URI, using raw path: {}", runningJarPath, e);
        }

        extractPartialJar(runningJarPath, targetPath);

        log.info("<<< Extracting babel transpiler from running jar");
    }

    private void extractPartialJar(String jarFile, Path targetPath) {
        // go over the jar entries and only extract the babel_transpiler folder
        log.debug(">> extractPartialJar: jarFile:{}, targetPath:{}", jarFile, targetPath);

        //Open the jar file as a zip, cycle on its entries. each one needs to be filtered and decompressed to a relative path of the enclosing folder
        try (JarFile jar = new JarFile(jarFile)) {
            //Iterate over all entries, extract the ones within the babel_transpiler folder
            jar.stream().forEach((jarEntry) -> {
                // Each entry is handled independently; a failed copy is logged and does not stop
                // the others.
                extractEntryIfNeeded(jar, jarEntry, targetPath);
            });
        } catch (IOException e) {
            MessageDto messageDto = JsCoreErrorMessages.FAILED_TO_EXTRACT_TRANSPILER.withArguments(jarFile, e.getMessage());
            log.error(messageDto.getMessage());
            throw new SastRuntimeException(messageDto);
        }

        log.debug("<< extractPartialJar returns void");
    }

    private void extractEntryIfNeeded(JarFile jarFile, JarEntry jarEntry, Path targetPath) {
        // we need to turn the full path of the jar entry to a relative one, starting from "babel_transpiler/"
        log.debug(">> extractEntryIfNeeded: jarEntry:{}, targetPath:{}", jarEntry.getName(), targetPath);

        String startingFolder = BABEL_TRANSPILER_FOLDER;
        String entryName = jarEntry.getName();
        // Matches the folder name anywhere in the entry path, so the part up to and including the
        // first occurrence is cut. For x/babel_transpiler/lib/a.js the relative path is lib/a.js.
        if (entryName.contains(startingFolder)) {
            try {
                // Get path starting after /babel_transpiler/
                Path fullPath = Path.of(entryName);
                Path initialPath = Path.of(entryName.substring(0, entryName.indexOf(startingFolder) + startingFolder.length()));

                Path relativePath = initialPath.relativize(fullPath);
                log.debug("relativePath: {}", relativePath);

                // The folder entry itself relativizes to an empty path and resolves to the target
                // dir.
                this.extractEntry(jarFile, jarEntry, targetPath.resolve(relativePath));
            } catch (IOException e) {
                // log only
                log.warn("Failed to extract jarEntry: {}. Reason: {}", jarEntry.getName(), e.getMessage());
            }
        }

        log.trace("<< extractEntryIfNeeded (file extracted: {}) returns: void", jarEntry.getName());
    }

    private void extractEntry(JarFile jarFile, JarEntry jarEntry, Path targetDir) throws IOException {
        log.debug(">> extractEntry: {}, to: {}", jarEntry.getName(), targetDir);
        //Expected outcome: targetDir is an absolute path and we want to extract the jarEntry there.

        if (jarEntry.isDirectory()) {
            Files.createDirectories(targetDir);
        }
        else {
            //Entry is a regular file
            //Create all parent folders for the file
            Files.createDirectories(targetDir.getParent());
            //Copy the file
            try (InputStream entryStream = jarFile.getInputStream(jarEntry)) {
                Files.copy(entryStream, targetDir, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        log.debug("<< extractEntry returns void");
    }

    /**
     *    This method is called when files from the whole code base need transpilation
     */
    public ProcessRunner.ProcessRunnerResult transpile(IProjectContext projectContext) {
        // create the set of pattern without .vue, .ejs, .html files
        Set<String> sourceFilePatterns = new HashSet<>(projectContext.getSourceFilePatterns());
        // These exact regex strings are removed only if they appear verbatim; differently written
        // patterns stay.
        List.of(".*\\.ejs", ".*\\.html", ".*\\.vue").forEach(sourceFilePatterns::remove);
        BabelExecutableByPatternsDto dto = new BabelExecutableByPatternsDto(
            projectContext.getRootPath().toString(),
            BabelTranspilerConfiguration.getInstance().getTranspilerCacheDir(),
            sourceFilePatterns.toString(),
            projectContext.getExcludePatterns().toString());

        return BabelTranspiler.this.transpile(dto.getArgs());
    }

    /**
     *    This method is called when individual files need transpilation
     */
    public ProcessRunner.ProcessRunnerResult transpile(String sourceFolder, List<String> relativeFiles) {
        BabelExecutableDto dto = new BabelExecutableDto(
            sourceFolder,
            BabelTranspilerConfiguration.getInstance().getTranspilerCacheDir(),
            relativeFiles);

        return BabelTranspiler.this.transpile(dto.getArgs());
    }

    /**
     *    runs the transpiler as a new process and waits for it to finish
     */
    public ProcessRunner.ProcessRunnerResult transpile(List<String> processArgs) {
        log.info(">> transpile: Args: {}", processArgs);

        log.info("Node version is:");
        // A missing or broken node binary fails fast here, before the long transpile timeout
        // begins.
        int logNodeVersionResult = logNodeVersion();
        if (logNodeVersionResult != 0) {
            MessageDto messageDto = new MessageDto("Failed to read node version. Result: " + logNodeVersionResult, -1, MessageDto.Level.ERROR);
            log.error("{}", messageDto.getMessage());
            throw new SastRuntimeException(messageDto);
        }

        // The timeout is configured in seconds; it is multiplied as a long so large values do not
        // overflow int.
        ProcessRunner runner = new ProcessRunner(Configuration.getInstance().getMaxTimeForJSTranspilerSec() * 1000L);
        runner.setProcessArgs(processArgs);
        runner.setConsumer(System.out::println);
        runner.setWorkingDirectory(BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath());
        try {
            ProcessRunner.ProcessRunnerResult result = runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder().getErrorOutput(true).build());
            log.info("<< transpile returns: {}", result.getCode());
            return result;
        } catch (Exception e) {
            log.error("Failed to transpile: {}", e.getMessage());
            throw e;
        }
    }

    private int logNodeVersion() {
        BabelExecutableByPatternsDto dto = new BabelExecutableByPatternsDto();
        ProcessRunner runner = new ProcessRunner();
        // Element 0 of a default dto is the same node command the transpile run uses, including
        // the environment override.
        runner.setProcessArgs(List.of(dto.getArgs().get(0), "--version"));
        runner.setConsumer(System.out::println);
        runner.setWorkingDirectory(BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath());
        try {
            ProcessRunner.ProcessRunnerResult result = runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder().getErrorOutput(true).build());
            // A missing result or exit code is reported as -1, the same as an exception.
            if (result == null || result.getCode() == null) {
                return -1;
            }

            return result.getCode();
        } catch (Exception e) {
            log.error("Failed to get node version: {}", e.getMessage());
            return -1;
        }

    }
}
