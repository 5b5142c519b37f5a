package com.soltavex.prioritize.common.utils;

import ch.qos.logback.classic.Level;
import com.google.gson.Gson;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.AgentProjectInfo;
import org.whitesource.agent.api.model.DependencyInfo;

/**
 * Reads the update request and sets up logging.
 */
public class InputUtils {
    private static final Logger logger = LoggerFactory.getLogger(InputUtils.class);

    private static final String LOG_LEVEL_ENV = "REACHABILITY_LOG_LEVEL";

    /**
     * The request read as JSON, or null when the file cannot be read or holds no request.
     */
    public static UpdateInventoryRequest readUpdateRequestFile(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson gives null for an empty file.
            return new Gson().fromJson(reader, UpdateInventoryRequest.class);
        } catch (Exception e) {
            logger.debug("Failed to read update request {}: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * The first project's dependencies; empty when the request has no project.
     */
    public static Set<DependencyInfo> getDependencyInfos(UpdateInventoryRequest updateInventoryRequest) {
        Set<DependencyInfo> result = new LinkedHashSet<>();
        // Projects after the first are ignored. A null dependency list also gives an empty set,
        // because map yields an empty Optional.
        updateInventoryRequest.getProjects().stream().findFirst()
                .map(AgentProjectInfo::getDependencies)
                .ifPresent(result::addAll);
        return result;
    }

    /**
     * Sets the log level from REACHABILITY_LOG_LEVEL, e.g. DEBUG.
     */
    public static void initDebugLog() {
        String level = System.getenv(LOG_LEVEL_ENV);
        if (StringUtils.isNotBlank(level)) {
            Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            ((ch.qos.logback.classic.Logger) root).setLevel(Level.toLevel(level, Level.INFO));
        }
    }
}
