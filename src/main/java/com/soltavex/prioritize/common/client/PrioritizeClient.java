/*
 * Runs prioritization once per selected language over a set of dependencies and gathers the
 * outcome. prioritize checks the sources root; then, for each language, it builds a
 * PrioritizeRequest from connectedDepInfos, runs it through PrioritizeServiceRunner and enriches
 * dependencyInfos with the vulnerability analysis results. ScanMetrics for each language, or
 * failure metrics when a language throws, are collected and written with the results JSON to the
 * configured output directory. The caller gets back dependencyInfos with whatever enrichment the
 * languages produced.
 */
package com.soltavex.prioritize.common.client;

import com.google.gson.Gson;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.service.PrioritizeServiceRunner;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.InputUtils;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

@Data
public class PrioritizeClient {

    private static final Logger logger = LoggerFactory.getLogger(PrioritizeClient.class);

    private Set<Language> languages;
    /**
     * This is the collection that analysis results are written into and that prioritize returns;
     * each language's request instead receives connectedDepInfos, which is built from the same
     * input.
     */
    private Collection<DependencyInfo> dependencyInfos;
    private Collection<DependencyInfo> connectedDepInfos;
    private final Path srcRoot;
    private final PrioritizeRequest.Configuration configuration;

    /**
     * The three-argument constructor leaves languages null, which getLanguages treats as every
     * language.
     */
    public PrioritizeClient(Set<Language> languages, Collection<DependencyInfo> dependencyInfos, Path srcRoot, PrioritizeRequest.Configuration configuration) {
        this(dependencyInfos, srcRoot, configuration);
        this.languages = languages;
    }

    public PrioritizeClient(Collection<DependencyInfo> dependencyInfos, Path srcRoot, PrioritizeRequest.Configuration configuration) {
        this.dependencyInfos = DependencyUtils.cloneDepInfos(dependencyInfos);
        this.connectedDepInfos = DependencyUtils.getConnectedClone(dependencyInfos);
        this.srcRoot = srcRoot;
        this.configuration = configuration;
    }

    public Collection<DependencyInfo> prioritize() throws IOException {
        InputUtils.initDebugLog();
        logVersionInfo();
        logSystemInfo();

        // With an invalid sources root no language runs and no output files are written, so the
        // returned dependencies carry no results from this run.
        if (ValidationUtils.isValidDir(srcRoot)) {
            Collection<Language> languages = getLanguages();
            analyzeLanguages(languages);
        } else {
            logger.error("Invalid sources root directory {}", srcRoot);
        }

        return dependencyInfos;
    }

    private void analyzeLanguages(Collection<Language> languages) throws IOException {
        logger.info("Analyzing languages: {}", languages);
        Map<Language, ScanMetrics> languageScanMetrics = new HashMap<>();
        for (Language language: languages) {
            try {
                PrioritizeResult prioritizeResult = getPrioritizeResult(language);
                Set<VulnerabilityAnalysisResult> vulAnalysisResults = prioritizeResult.getVulAnalysisResults();
                DependencyUtils.enrichDepInfos(vulAnalysisResults, dependencyInfos);
                languageScanMetrics.put(language, prioritizeResult.getScanMetrics());
            } catch (Throwable e) {
                logger.warn("Failure to analyze language: {}", language, e);
                languageScanMetrics.put(language, failureMetrics(e));
            }
        }
        // Both files are written after the loop, so they also cover languages that failed.
        OutputUtils.writeResultsJson(dependencyInfos, configuration.getOutputDir());
        OutputUtils.writeScanMetrics(languageScanMetrics, configuration.getOutputDir());
    }

    private static final int MAX_FAILURE_MESSAGE_LENGTH = 500;

    static ScanMetrics failureMetrics(Throwable e) {
        Throwable root = rootCause(e);
        ScanMetrics scanMetrics = new ScanMetrics();
        scanMetrics.setInvalidDepFailure(root instanceof InvalidDependencyException);
        scanMetrics.setFailureType(root.getClass().getSimpleName());
        scanMetrics.setFailureMessage(truncate(root.getMessage(), MAX_FAILURE_MESSAGE_LENGTH));
        return scanMetrics;
    }

    /**
     * Follows getCause to the deepest cause, and the identity set stops the walk on a cycle: for A
     * caused by B caused by A, it returns A once A is seen a second time.
     */
    private static Throwable rootCause(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cause = t;
        while (cause.getCause() != null && seen.add(cause)) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * A null message passes through unchanged, while an 800-character message is cut to its first
     * 500 characters.
     */
    private static String truncate(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, maxLength);
        }
        return value;
    }

    private void logVersionInfo() throws IOException {
        Properties properties = new Properties();
        // The version properties are logged only when the resource exists on the classpath; a
        // missing resource is skipped without a message.
        try (InputStream inputStream = getClass().getResourceAsStream("/project.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
                logger.info("Version Info: {}", properties);
            }
        }
    }

    private void logSystemInfo() {
        // System.getProperties returns the live JVM-wide properties, so the two entries added
        // below stay set for the rest of the process.
        Properties properties = System.getProperties();
        // add available CPUs
        properties.put("Available Processors", Runtime.getRuntime().availableProcessors());
        // add PATH
        properties.put("PATH", System.getenv("PATH"));
        logger.info("System Info: {}", new Gson().toJson(properties));
    }

    private Collection<Language> getLanguages() {
        return languages != null ? languages : Arrays.asList(Language.values());
    }

    PrioritizeResult getPrioritizeResult(Language language) throws IOException, InvalidDependencyException {
        logger.info("Started running prioritize service for {}", language);
        PrioritizeRequest prioritizeRequest = new PrioritizeRequest(language, connectedDepInfos, srcRoot, configuration);
        PrioritizeResult prioritizeResult = PrioritizeServiceRunner.runService(prioritizeRequest);
        logger.info("Completed running prioritize service for {}", language);
        return prioritizeResult;
    }

}
