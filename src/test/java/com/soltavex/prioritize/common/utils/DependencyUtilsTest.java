/*
 * Builds a three-level dependency tree, clones it with cloneDepInfos, and enriches only the clone
 * with enrichDepInfos. The test checks that results are matched by sha1 at every level of
 * children, that a node with no matching result keeps null, and that the original tree is left
 * unchanged.
 */
package com.soltavex.prioritize.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

class DependencyUtilsTest {

    private static DependencyInfo dependency(String groupId, String sha1, String additionalSha1) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setGroupId(groupId);
        dependencyInfo.setSha1(sha1);
        dependencyInfo.setAdditionalSha1(additionalSha1);
        return dependencyInfo;
    }

    /**
     * Each result carries one empty trace keyed by its sha1, so results built separately for the
     * same sha1 are compared by equals on their content, not by identity.
     */
    private static VulnerabilityAnalysisResult result(String sha1) {
        VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
        result.setSha1(sha1);
        result.getVulnerabilityTraces().put("CVE-" + sha1, List.of());
        return result;
    }

    @Test
    void resultsAreMergedBySha1IntoTheCloneChildrenIncluded() {
        DependencyInfo parent = dependency("parent", "p1", null);
        DependencyInfo child = dependency("child", "", "c1");
        DependencyInfo grandChild = dependency("grandchild", "g1", null);
        child.getChildren().add(grandChild);
        parent.getChildren().add(child);
        Collection<DependencyInfo> clone = DependencyUtils.cloneDepInfos(List.of(parent));

        DependencyUtils.enrichDepInfos(Set.of(result("c1"), result("g1")), clone);

        DependencyInfo clonedParent = clone.iterator().next();
        DependencyInfo clonedChild = clonedParent.getChildren().iterator().next();
        assertNull(clonedParent.getVulnerabilityAnalysisResult());
        assertEquals(result("c1"), clonedChild.getVulnerabilityAnalysisResult());
        assertEquals(result("g1"), clonedChild.getChildren().iterator().next().getVulnerabilityAnalysisResult());
        // The original child still has no result, so enrichment changed only the clone.
        assertNull(child.getVulnerabilityAnalysisResult());
    }
}
