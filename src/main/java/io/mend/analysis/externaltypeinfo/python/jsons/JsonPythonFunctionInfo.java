/*
 * Holds one Python function read from a JSON description and serves it through the method-info and
 * merger interfaces. The return type string is turned into a one-element list through
 * PythonFqnUtil, and missing callback bindings come back as an empty list. The generic signature
 * and type parameter names are always null. Merging with another function for the same fqn only
 * fills in a missing return type.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.callbacks.CallbackBinding;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonPythonFunctionInfo implements Serializable, IMethodInfo, IJsonPythonInfo, IMerger {

	private static final long serialVersionUID = 175048313807593570L;

	public String name;

	@SuppressWarnings("unused")
	public Fullargspec fullargspec = new Fullargspec();
	public String return_type_fqn;
	public List<CallbackBinding> callbackBindings;
	private boolean isStatic = false;

	@Override
	public String toString() {
		return "function " + name;
	}

	@Override
	public String getName() {
		return name;
	}

	@DoNotObfuscate
	public class Fullargspec {
		public List<String> args = new LinkedList<>();
		public String varargs;
		public String varkw;

		public int num_defaults;
		public List<String> kwonlyargs = new LinkedList<>();
		public List<String> kwonlydefaults_keys = new LinkedList<>();
	}

	@Override
	public List<CallbackBinding> getCallbackBindings() {
		// Callers get an empty immutable list rather than null when the JSON had no
		// "callbackBindings" entry.
		return callbackBindings == null ? List.of() : callbackBindings;
	}

	@Override
	public boolean isStatic() {
		return isStatic;
	}

	@Override
	public List<String> getReturnTypeFqnOrNull() {
		// Despite the method name, a missing return type gives an empty list, not null.
		if (null == return_type_fqn) {
			return List.of();
		}
		return List.of(PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(return_type_fqn));
	}

	@Override
	public String getGenericSignatureOrNull() {
		return null;
	}

	@Override
	public List<String> getTypeParamNamesOrNull() {
		return null;
	}

	@Override
	public void merge(Object otherForSameFqn_) {
		// A return type already present wins over the other one, and every other field is left as
		// it is; arguments that are not function infos are ignored.
		if (otherForSameFqn_ instanceof JsonPythonFunctionInfo otherForSameFqn) {
			if (return_type_fqn == null) {
				return_type_fqn = otherForSameFqn.return_type_fqn;
			}
			return ;
		}
	}

	@Override
	public boolean isMergeable(Object otherForSameFqn_) {
		// Any function info counts as mergeable; the names are not compared.
		return otherForSameFqn_ instanceof JsonPythonFunctionInfo;
	}

}
