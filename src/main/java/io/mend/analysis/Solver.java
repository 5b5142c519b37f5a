package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Solves a dataflow analysis from entry points, from given states per type, or from both.
 */
public interface Solver<V extends Serializable> {

    AnalysisSolution<V> solve(List<EntryPointInfo> entries);
    AnalysisSolution<V> solve(Map<ArType,AnalysisState<V>> callerStates);
    AnalysisSolution<V> solve(List<EntryPointInfo> entries, Map<ArType, AnalysisState<V>> callerStates);
    AnalysisSolution<V> getLiveAnalysisSolution();
    /**
     * Number of steps taken so far by this solver.
     */
    int getStepCount();
}
