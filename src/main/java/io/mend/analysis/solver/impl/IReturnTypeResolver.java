/*
 * Provides a hook for finding a call's return type FQNs; the default ignores the invocation and
 * analysis state and returns the method info's declared types, possibly null.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.core.externaltypeinfo.IMethodInfo;

import java.util.List;

public interface IReturnTypeResolver {
	
	default List<String> resolveReturnTypeFqnFromMethodInfo(IMethodInfo methodInfo,
			ArMethodInvocation invocation, AnalysisState<TypeAnalysisValue> analysisState) {
		return methodInfo.getReturnTypeFqnOrNull();
	}
}
