/*
 * Helpers for the command-line flow: turning language names into Language values, replacing the
 * request's dependencies with the analysed ones, and writing the request as JSON to
 * update-request.txt under the output location.
 */
package com.soltavex.prioritize.cli.utils;

import com.google.gson.Gson;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.OutputUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.AgentProjectInfo;
import org.whitesource.agent.api.model.DependencyInfo;

public class CliUtils {

    private static final Logger logger = LoggerFactory.getLogger(CliUtils.class);
    private static final String UPDATE_REQUEST_TXT = "update-request.txt";

    public static void writeUpdateRequest(Path output, UpdateInventoryRequest updateInventoryRequest) throws IOException {
        File outputFile = OutputUtils.getOutputFile(output, UPDATE_REQUEST_TXT);
        OutputUtils.makeParentDir(outputFile);
        FileWriter writer = new FileWriter(outputFile);
        new Gson().toJson(updateInventoryRequest, writer);
        writer.close();
    }

    public static Set<Language> parseLanguages(Set<String> languages) {
        try {
            // Any failure falls back to every Language value rather than keeping the names that
            // did parse; this includes a null set when no languages were given and a single
            // unknown name.
            return languages.stream().map(Language::valueOf).collect(Collectors.toSet());
        } catch (Exception e) {
            logger.debug("Unable to parse languages {}", e.getMessage());
            return Arrays.stream(Language.values()).collect(Collectors.toSet());
        }
    }

    public static void enrichUpdateRequest(UpdateInventoryRequest updateInventoryRequest, Collection<DependencyInfo> enrichedDepInfos) {
        // Only the first project of the request receives the dependencies; an empty project list
        // makes get() throw NoSuchElementException.
        AgentProjectInfo projectInfo = updateInventoryRequest.getProjects().stream().findFirst().get();
        projectInfo.setDependencies(new LinkedList<>(enrichedDepInfos));
    }

}
