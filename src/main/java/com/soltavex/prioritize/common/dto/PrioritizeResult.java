/*
 * Holds the outcome of a prioritization run, a set of vulnerability analysis results plus scan
 * metrics, with Lombok accessors and constructors.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.model.ScanMetrics;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrioritizeResult {
    private Set<VulnerabilityAnalysisResult> vulAnalysisResults;
    private ScanMetrics scanMetrics;
}
