/*
 * Collects statistics for one file within a batch and sub-batch, keyed by analysis kind, and
 * renders them as one CSV row. Callers register per-kind stats, mark timeouts with setHadTimeout
 * and set the total times, and toCSV reads whatever state is present when it is called. Values are
 * formatted with %s, so numbers and booleans appear in their plain string form.
 */
package io.mend.core.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

@Getter
public class BatchEntryStats {

	final int batchNumber;
	final int subBatchNumber;
	final String fileName;

	/**
	 * Registering the same analysis kind again replaces the earlier stats for it.
	 */
	private final Map<String, BatchEntryStatsForOneAnalysisKind> statsByAnalysisKind = new HashMap<>();
	private final Set<String> timeoutedAnalysisKinds = new HashSet<>();
	private long totalWallClockTimeMs;
	private long totalCpuTimeMs;

	public BatchEntryStats(int batchNumber, int subBatchNumber, String fileName) {
		this.batchNumber = batchNumber;
		this.subBatchNumber = subBatchNumber;
		this.fileName = fileName;
	}
	
	public void setTotalTimes(long totalWallClockTimeMs, long totalCpuTimeMs) {
		this.totalWallClockTimeMs = totalWallClockTimeMs;
		this.totalCpuTimeMs = totalCpuTimeMs;
	}
	
	public void register(String analysisKind, BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind) {
		statsByAnalysisKind.put(analysisKind, statsForOneAnalysisKind);
	}

	public String toCSV() {
		ArrayList<Object> fmtArgs = new ArrayList<>();
		fmtArgs.add(fileName);
		fmtArgs.add(batchNumber);
		fmtArgs.add(subBatchNumber);
		// Only these three kinds are written, always in this order, so stats stored under any
		// other key never reach the CSV.
		for (String analysisKind : new String[] { "TYPE", "MEMORY", "PROTOCOL" }) {
			BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind = statsByAnalysisKind.get(analysisKind);
			if (null == statsForOneAnalysisKind) {
				// Writes one dash per column a registered kind would fill, keeping later columns
				// aligned when a kind is missing.
				for (int i = 0; i < 11; ++i) {
					fmtArgs.add("-");
				}
			} else {
				// The timeout flag is emitted only for registered kinds, so a timeout recorded for
				// an unregistered kind does not show up.
				fmtArgs.add(timeoutedAnalysisKinds.contains(analysisKind));
				fmtArgs.add(statsForOneAnalysisKind.stepCount());
				fmtArgs.add(statsForOneAnalysisKind.callTargets());
				fmtArgs.add(statsForOneAnalysisKind.wallClockTime());
				fmtArgs.add(statsForOneAnalysisKind.cpuClockTime());
				fmtArgs.add(statsForOneAnalysisKind.maximalCallDepthActuallyReached());
				fmtArgs.add(statsForOneAnalysisKind.hasHitCallDepthLimit());
				fmtArgs.add(statsForOneAnalysisKind.averageStepWallClockTime());
				fmtArgs.add(statsForOneAnalysisKind.averageStepCpuClockTime());
				fmtArgs.add(statsForOneAnalysisKind.averageStateKeySize());
				fmtArgs.add(statsForOneAnalysisKind.averageStateValueSize());
			}
		}
		fmtArgs.add(totalWallClockTimeMs);
		fmtArgs.add(totalCpuTimeMs);
		// Builds one %s per argument joined by ", ": for three arguments ", %s, %s, %s" becomes
		// "%s, %s, %s" after dropping the first two characters; a full row has 3 + 3 * 11 + 2 = 38
		// columns.
		return String.format(", %s".repeat(fmtArgs.size()).substring(2),
			fmtArgs.toArray()
		);
	}

	public void setHadTimeout(String analysisKind) {
		timeoutedAnalysisKinds.add(analysisKind);
	}
}
