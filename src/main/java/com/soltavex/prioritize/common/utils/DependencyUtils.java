package com.soltavex.prioritize.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltavex.prioritize.common.model.Dependency;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

/**
 * Copies, flattens and enriches dependency trees.
 */
public class DependencyUtils {

    /**
     * Upper bound for enrichDepThreads.
     */
    private static final int MAX_ENRICH_THREADS = 8;
    /**
     * The TypeToken keeps the element type at runtime, so Gson builds DependencyInfo objects and
     * not maps.
     */
    private static final Type DEP_INFOS_TYPE = new TypeToken<ArrayList<DependencyInfo>>() { }.getType();

    /**
     * A deep copy, so results merged into it leave the caller's dependencies as they are.
     */
    public static Collection<DependencyInfo> cloneDepInfos(Collection<DependencyInfo> dependencyInfos) {
        Gson gson = new Gson();
        // A JSON round trip. The result is always an ArrayList, whatever collection came in.
        return gson.fromJson(gson.toJson(dependencyInfos, DEP_INFOS_TYPE), DEP_INFOS_TYPE);
    }

    /**
     * A second deep copy, with its children linked as in the original, for the language services.
     */
    public static Collection<DependencyInfo> getConnectedClone(Collection<DependencyInfo> dependencyInfos) {
        return cloneDepInfos(dependencyInfos);
    }

    /**
     * Each result is set on the dependencies of the same hash (sha1, else additional sha1), children
     * included.
     */
    public static void enrichDepInfos(Set<VulnerabilityAnalysisResult> results, Collection<DependencyInfo> dependencyInfos) {
        Map<String, VulnerabilityAnalysisResult> bySha1 = new HashMap<>();
        // If two results share a sha1, the later one in iteration order wins.
        results.forEach(result -> bySha1.put(result.getSha1(), result));
        for (DependencyInfo dependencyInfo : getFlatDepInfos(dependencyInfos, false)) {
            // A blank sha1 falls back to the additional sha1.
            String hash = StringUtils.isNotBlank(dependencyInfo.getSha1()) ? dependencyInfo.getSha1() : dependencyInfo.getAdditionalSha1();
            VulnerabilityAnalysisResult result = bySha1.get(hash);
            // A dependency with no matching result keeps what it had.
            if (result != null) {
                dependencyInfo.setVulnerabilityAnalysisResult(result);
            }
        }
    }

    /**
     * The dependencies and all their children; only the given ones when directOnly is set.
     */
    public static Set<DependencyInfo> getFlatDepInfos(Collection<DependencyInfo> dependencyInfos, boolean directOnly) {
        // Insertion order keeps parents before their children. A dependency met twice, by equals,
        // is listed once.
        Set<DependencyInfo> result = new LinkedHashSet<>();
        for (DependencyInfo dependencyInfo : dependencyInfos) {
            result.add(dependencyInfo);
            if (!directOnly) {
                // The recursion goes as deep as the tree.
                result.addAll(getFlatDepInfos(dependencyInfo.getChildren(), false));
            }
        }
        return result;
    }

    public static Collection<Dependency> getFlatDeps(Collection<Dependency> dependencies) {
        Set<Dependency> result = new LinkedHashSet<>();
        for (Dependency dependency : dependencies) {
            result.add(dependency);
            result.addAll(getFlatDeps(dependency.getChildren()));
        }
        return result;
    }

    /**
     * One thread per dependency, at least one and at most eight.
     */
    public static int enrichDepThreads(Collection<Dependency> dependencies) {
        // Examples: 0 dependencies gives 1 thread, 3 gives 3, and 20 gives 8.
        return Math.max(1, Math.min(dependencies.size(), MAX_ENRICH_THREADS));
    }

    /**
     * The dependencies were flattened at conversion, so each child is already a member.
     */
    public static Collection<Dependency> enrichDepChildren(Collection<Dependency> dependencies) {
        // The same collection is returned, not a copy.
        return dependencies;
    }
}
