package io.mend.analysis.utils.logger;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.SolverDebugLevel;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

/**
 * The interface of the mend logger
 *
 * @param <V> the value of the state in the nodes of the solver.
 */
public interface ISolverDebugLogger<V extends Serializable> {

	/**
	 * Returns a logger object based on the analysis kind:
	 *  - The logger does nothing if the solver debug level is OFF
	 *  - The logger does nothing if the environment variable
	 *  	MEND_SAST_DEBUG_SOLVER_ANALYSIS_KIND is set and does not
	 *  	match the name of the current analysis kind
	 *
	 * @param analysisKind
	 *            the kind of the analysis
	 * @return an ISolverDebugLogger object
	 */
	static <V extends Serializable> ISolverDebugLogger<V> createSolverDebugMendLogger(
			AnalysisKind analysisKind) {
		// The debug level is checked first, so when it is OFF the environment variable is never
		// read and no log directory is created.
		if (Configuration.getInstance().getSolverDebugLevel().equals(SolverDebugLevel.OFF))
			return new DoNothingSolverDebugLogger<>();
		
		String dbgSolverPhaseRegex = System.getenv("MEND_SAST_DEBUG_SOLVER_ANALYSIS_KIND");
		// The variable is treated as a Java regular expression that must match the whole enum
		// constant name; an unset variable lets every analysis kind log, while an invalid pattern
		// throws PatternSyntaxException here.
		if (null != dbgSolverPhaseRegex && !analysisKind.name().matches(dbgSolverPhaseRegex))
			return new DoNothingSolverDebugLogger<>();
		// Uses toString(), not name() as the filter does, so the prefix follows any override of
		// toString() on the enum.
		String dirPfix = analysisKind.toString() + "_";

		// Each call builds a new logger, so each solver run gets its own prefixed directory.
		return SolverDebugMendLogger.createSolverDebugUtils(dirPfix);
	}
	
	
	/**
	 * Log a single step of the solver.
	 *
	 * @param stmt the statement currently being processed
	 * @param prev the previous state
	 * @param in the in state
	 * @param out the out state
	 * @param values the memoized values
	 */
	void logSolverStep(ArNode stmt, AnalysisState<V> prev, AnalysisState<V> in, AnalysisState<V> out, Memoization<Integer> values);

	/**
	 * Log the result of the solver to disk
	 */
	void logSolverEnd();
	
	/**
	 * Log the result of the solver to disk
	 */
	void logSolverEnd(List<ArType> uc_leaks);
	
	/**
	 * Log the call stack of the current recursion to disk
	 * @param callStack the current call stack
	 */
	void logCallStack(Stack<Pair<Integer, AnalysisState<V>>> callStack);

	/**
	 * Logs the current state of the worklist
	 * @param iLevel the current nesting level
	 * @param worklist the contents of the worklist
	 */
	void logWorkListPush(int iLevel, AnalysisState<V> worklist);
	
	/**
	 * Logs that a new interprocedural invocation starts
	 */
	void logInvocation();

	/**
	 * Get log directory relative to the global log directory.
	 * 
	 * @implNote returns null if debug logger is off
	 * @implNote child needs to override as to return the log directory
	 * @return child directory name.
	 */
	default String getLogDirectoryOrNull() {
		// Stays null for the do-nothing logger, so callers must check for null before building
		// paths from it.
		return null;
	}
}
