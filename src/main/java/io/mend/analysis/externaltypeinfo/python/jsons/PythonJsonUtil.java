/*
 * Turns a Gson JSON tree describing Python code into info objects by switching on each object's
 * "kind" string. Module and type entries recurse into their "children" array and sort each
 * translated child by its Java type into the parent's lists. A non-object element, a missing or
 * unknown kind, or a child of an unlisted type yields null or is dropped, so bad entries never
 * stop the walk. Two helpers read fields leniently, returning null for absent or wrongly shaped
 * values.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.mend.core.externaltypeinfo.callbacks.CallbackBinding;

import java.util.List;

public class PythonJsonUtil {

	/**
	 * Shared Gson instance, used only for the two parts that map directly onto Java types:
	 * callback bindings and the argument spec.
	 */
	private static final Gson GSON = new Gson();

	public static IJsonPythonInfo translateFromJsonElementOrNull(JsonElement jsonElement) {
		// Arrays, primitives and JSON null give null, and parents skip such children.
		if (!jsonElement.isJsonObject()) {
			return null;
		}
		JsonObject jsonObj = jsonElement.getAsJsonObject();

		// The kind must be a primitive; for example {"kind": 3} reads as "3", reaches the default
		// case and yields null.
		var kind = mkFieldAsStringOrNull(jsonObj, "kind");
		if (null == kind) {
			return null;
		}
		switch (kind) {
		case "module": {
			JsonPythonModuleInfo result = new JsonPythonModuleInfo();
			result.fqn = mkFieldAsStringOrNull(jsonObj, "fqn");

			var children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			if (null != children) {
				for (JsonElement child : children) {
					var translatedChild_ = translateFromJsonElementOrNull(child);
					if (null != translatedChild_) {
						// A child whose translation is none of these three types is discarded.
						if (translatedChild_ instanceof JsonPythonFunctionInfo translatedChild) {
							result.methods.add(translatedChild);
						} else if (translatedChild_ instanceof JsonPythonClassInfo translatedChild) {
							result.classes.add(translatedChild);
						} else if (translatedChild_ instanceof JsonPythonVariableInfo translatedChild) {
							result.variables.add(translatedChild);
						}
					}
				}
			}
			return result;
		}
		case "function": {
			JsonPythonFunctionInfo result = new JsonPythonFunctionInfo();
			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.return_type_fqn = mkFieldAsStringOrNull(jsonObj, "return_type_fqn");

			var callbackBindings_json = jsonObj.get("callbackBindings");
			if (null != callbackBindings_json) {
				// The TypeToken keeps the element type, so Gson builds CallbackBinding objects
				// rather than generic maps.
				result.callbackBindings = GSON.<List<CallbackBinding>>fromJson(callbackBindings_json, new TypeToken<List<CallbackBinding>>() {}.getType());
			}

			// The key is a literal string that holds the text of a Python call.
			var fullargspec_json = jsonObj.get("inspect.getfullargspec(fun)");
			if (null != fullargspec_json) {
				result.fullargspec = GSON.fromJson(fullargspec_json, JsonPythonFunctionInfo.Fullargspec.class);
			}
			var children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			if (null != children) {
				for (JsonElement child : children) {
					// children of a function are translated, but the results are not kept
					translateFromJsonElementOrNull(child);
				}
			}
			return result;
		}
		// Only the name is read here, so such functions report no return type and no callback
		// bindings.
		case "builtin_function_or_method": {
			JsonPythonFunctionInfo result = new JsonPythonFunctionInfo();
			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			return result;
		}
		case "type": {
			JsonPythonClassInfo result = new JsonPythonClassInfo();

			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.python_class = mkFieldAsStringOrNull(jsonObj, "class");

			var children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			if (null != children) {
				for (JsonElement child : children) {
					var translatedChild = translateFromJsonElementOrNull(child);
					if (null != translatedChild) {
						if (translatedChild instanceof JsonPythonFunctionInfo functionInfo) {
							result.methods.add(functionInfo);
						} else if (translatedChild instanceof JsonPythonVariableInfo fieldInfo) {
							result.fields.add(fieldInfo);
						} else if (translatedChild instanceof JsonPythonClassInfo classInfo) {
							result.classes.add(classInfo);
						}
					}
				}
			}

			var superclass_fqns = mkFieldAsJsonArrayOrNull(jsonObj, "superclass_fqns");
			if (null != superclass_fqns) {
				for (JsonElement superclass_fqn : superclass_fqns) {
					// Only primitive entries are kept, and numbers become their string form;
					// nested objects or arrays are skipped.
					if (superclass_fqn.isJsonPrimitive()) {
						result.superclass_fqns.add(superclass_fqn.getAsString());
					}
				}
			}
			return result;
		}
		case "field": {
			JsonPythonVariableInfo result = new JsonPythonVariableInfo();

			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.python_class = mkFieldAsStringOrNull(jsonObj, "class");
			result.value = mkFieldAsStringOrNull(jsonObj, "value");
			result.type_fqn = mkFieldAsStringOrNull(jsonObj, "type_fqn");
			return result;
		}
		case "module_reference": {
			JsonPythonModuleReferenceInfo result = new JsonPythonModuleReferenceInfo();

			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.refed_module_fqn = mkFieldAsStringOrNull(jsonObj, "refed_module_fqn");
			return result;
		}
		default:
			return null;
		}
	}

	private static JsonArray mkFieldAsJsonArrayOrNull(JsonObject jsonObj, String fieldName) {
		JsonElement fieldElement = jsonObj.get(fieldName);
		// A missing field or a non-array field gives null, which callers treat as having no
		// entries.
		if (null != fieldElement && fieldElement.isJsonArray()) {
			return fieldElement.getAsJsonArray();
		}
		return null;
	}

	private static String mkFieldAsStringOrNull(JsonObject jsonObj, String fieldName) {
		JsonElement fieldElement = jsonObj.get(fieldName);
		if (null == fieldElement) {
			return null;
		}
		// JSON null, objects and arrays give null, while numbers and booleans become strings, for
		// example true becomes "true".
		if (!fieldElement.isJsonPrimitive()) {
			return null;
		}
		return fieldElement.getAsString();
	}

}
