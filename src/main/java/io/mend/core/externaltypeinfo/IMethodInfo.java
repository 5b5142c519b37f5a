/*
 * Describes one function or method from external type information: its static flag, return types,
 * generic signature and type parameters, and optional callback bindings found by argument index.
 * Defaults report the kind "function", the FUNCTION symbol prefix, no bindings and -1 for an
 * unknown parameter count.
 */
package io.mend.core.externaltypeinfo;

import io.mend.core.externaltypeinfo.callbacks.CallbackBinding;
import io.mend.core.util.PrefixedSymbolsUtils;

import java.util.List;

public interface IMethodInfo extends IExternalEntityInfo {
	boolean isStatic();
	List<String> getReturnTypeFqnOrNull();
	default List<String> getReturnTypeGenerics() { return List.of(); }
	String getGenericSignatureOrNull();
	List<String> getTypeParamNamesOrNull();

	default List<CallbackBinding> getCallbackBindings() {
		return List.of();
	}

	/**
	 * Scans the bindings in order and returns the first whose callback argument index matches, or
	 * null.
	 */
	default CallbackBinding getCallbackBindingForArgOrNull(int callbackArgIndex) {
		for (CallbackBinding binding : getCallbackBindings()) {
			if (binding.getCallbackArgIndex() == callbackArgIndex) {
				return binding;
			}
		}
		return null;
	}

	@Override
	default String getKind() { return "function"; }

	@Override
	default PrefixedSymbolsUtils.SymbolPrefix getSymbolPrefix() { return PrefixedSymbolsUtils.SymbolPrefix.FUNCTION; }

	@SuppressWarnings("SameReturnValue")
	default int getParameterCountOrMinus1() {
		return -1;
	}
}
