/*
 * Answers Python external-type queries (methods, fields, presence, supertypes, class and module
 * records) on top of a BasicExternalTypeInfo store of JSON module, class and function records.
 * mkModuleInfos fetches module records by FQN, and mkTypeInfos builds on it: it splits an FQN into
 * a module prefix and inner components and walks the nested container members to reach class
 * records. The method, field and instance-method searches run a worklist over a starting FQN and,
 * where asked, its supertypes. Each dotted supertype name is turned into a prefixed FQN, and a
 * shared seen set makes each FQN visited once, which also ends the walk on cyclic hierarchies.
 */
package io.mend.analysis.python.core;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.analysis.externaltypeinfo.python.jsons.IJsonPythonInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonClassInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonFunctionInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonModuleInfo;
import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IContainerInfo;
import io.mend.core.externaltypeinfo.IExternalEntityInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.IModuleInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.util.FqnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Holds no state besides the wrapped store, so every query goes back to it.
 */
public class PythonExternalTypeInfo implements IExternalTypeInfo {

	private final BasicExternalTypeInfo basicExternalTypeInfo;
	
	public PythonExternalTypeInfo(BasicExternalTypeInfo basicExternalTypeInfo)  {
		// Null is rejected here so that no later query has to check the store.
		this.basicExternalTypeInfo = Objects.requireNonNull(basicExternalTypeInfo);
	}

	
	/**
	 * Collects module-level functions and class methods named methodName under containerFqn, plus
	 * same-named fields wrapped as name-only function records. The static filter applies to class
	 * methods and fields but not to module functions. The result may hold duplicates, and its
	 * order follows the depth-first worklist.
	 */
	@Override
	public List<IMethodInfo> mkMethodsForName(String containerFqn, String methodName,
			boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
		ArrayList<IMethodInfo> result = new ArrayList<IMethodInfo>();
		
		// A null method name searches for members named "constructor".
		final String targetMethodName = methodName == null ? "constructor" : methodName;
		
		{
			ArrayList<String> work = new ArrayList<>();
			work.add(containerFqn);
			// Seeding seen with the start FQN keeps a supertype cycle that leads back to it from
			// queuing it again.
			HashSet<String> seen = new HashSet<>(work);
			
			while (!work.isEmpty()) {
				// Taking from the tail makes the walk depth-first: after supertypes A then B are
				// queued, B is processed first.
				var cur = work.remove(work.size() - 1);
				
				// Module-level functions are added whatever the static flag says.
				List<? extends IModuleInfo> moduleInfos = this.mkModuleInfos(cur);
				for (IModuleInfo moduleInfo : moduleInfos) {
					for (var methodInfo: moduleInfo.getFunctions()) {
						if (targetMethodName.equals(methodInfo.getName())) {
							result.add(methodInfo);
						}
					}
				}
				
				List<? extends ITypeInfo> typeInfos = this.mkTypeInfos(cur);
				for (ITypeInfo typeInfo : typeInfos) {
					for (var methodInfo: typeInfo.getMethods()) {
						if (targetMethodName.equals(methodInfo.getName())) {
							if (onlyStaticRatherThanBothStaticAndNonStatic) {
								if (methodInfo.isStatic()) {
									result.add(methodInfo);
								}
							} else {
								result.add(methodInfo);
							}
						}
						
					}
					// A field with the target name also counts as a callable, for example an
					// attribute that holds a function.
					for (var fieldInfo: typeInfo.getFields()) {
						if (!(targetMethodName.equals(fieldInfo.getName()))) {
							continue;
						} 
						
						if (!(onlyStaticRatherThanBothStaticAndNonStatic)) {
							result.add(mkMethodInfoFromFieldInfo(fieldInfo));
							continue;
						}
							
						if (fieldInfo.isStatic()) {
							result.add(mkMethodInfoFromFieldInfo(fieldInfo));
						}
					}
					// With alsoInherited false, only the types found for the starting FQN itself
					// are searched.
					if (alsoInherited) {
						for (var dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
							var supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
							if (seen.add(supertypeFqn)) {
								work.add(supertypeFqn);
							}
						}
					}
					
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Only the name is set, and every other property keeps the JSON record's default.
	 */
	private static IMethodInfo mkMethodInfoFromFieldInfo(IFieldInfo fieldInfo) {
		var result = new JsonPythonFunctionInfo();
		
		result.name = fieldInfo.getName();
		
		return result;
	}
	
	
	/**
	 * Runs the same worklist as mkMethodsForName, but checks class fields before module fields for
	 * each FQN. fieldName must be non-null because equals is called on it.
	 */
	@Override
	public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
		ArrayList<IFieldInfo> result = new ArrayList<IFieldInfo>();
		
		{
			ArrayList<String> work = new ArrayList<>();
			work.add(classFqn);
			HashSet<String> seen = new HashSet<>(work);
			
			while (!work.isEmpty()) {
				var cur = work.remove(work.size() - 1);
				
				List<? extends ITypeInfo> typeInfos = this.mkTypeInfos(cur);
				for (ITypeInfo typeInfo : typeInfos) {
					for (var fieldInfo: typeInfo.getFields()) {
						if (!(fieldName.equals(fieldInfo.getName()))) {
							continue;
						}
						
						if (onlyStaticRatherThanBothStaticAndNonStatic) {
							if (fieldInfo.isStatic()) {
								result.add(fieldInfo);
							}
							continue;
						}
						
						result.add(fieldInfo);
					}
					
					if (alsoInherited) {
						for (var dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
							var supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
							if (seen.add(supertypeFqn)) {
								work.add(supertypeFqn);
							}
						}
					}	
				}
				
				List<? extends IModuleInfo> moduleInfos = this.mkModuleInfos(cur);
				for (IModuleInfo moduleInfo : moduleInfos) {
					for (var fieldInfo: moduleInfo.getFields()) {
						if (!(fieldName.equals(fieldInfo.getName()))) {
							continue;
						}
						
						if (onlyStaticRatherThanBothStaticAndNonStatic) {
							if (fieldInfo.isStatic()) {
								result.add(fieldInfo);
							}
							continue;
						}
						
						result.add(fieldInfo);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * The prefix of the last component chooses which JSON record class the store is asked for; for
	 * example "/ty:" selects class records. A missing or unknown prefix gives false without
	 * querying the store.
	 */
	@Override
	public boolean isPresent(String fqn) {
		var lastCompoPfix = FqnUtils.mkPfixOfLastComponentOrNull(fqn);
		
		if (null == lastCompoPfix) return false;
		
		Class<?> jsonClassForPfix = mkJsonClassForPrefixOrNull(lastCompoPfix);
		
		if (null == jsonClassForPfix) return false;
		
		return this.basicExternalTypeInfo.isPresent(fqn, jsonClassForPfix);
	}
	
	
	/**
	 * Only the three prefixes in the switch map to a record class, and any other prefix yields
	 * null.
	 */
	private Class<?> mkJsonClassForPrefixOrNull(String pfix) {
		Class c;
		
		switch (pfix) {
		case "/fu:":
			c = JsonPythonFunctionInfo.class;
			break;
		case "/mo:":
			c = JsonPythonModuleInfo.class;
			break;
		case "/ty:":
			c = JsonPythonClassInfo.class;
			break;
		default:
			c = null;
		}
				
		return c;
	}

	
	/**
	 * Splits the input at its last level-zero slash: the text after it is the method name and the
	 * text before it is the type FQN. Without such a slash the result is false.
	 */
	@Override
	public boolean instanceMethodExists(String fqnWithMethodName) {
		int lastSlashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqnWithMethodName, 0); 
		if (-1 == lastSlashIdx) return false;
		
		String methodName = fqnWithMethodName.substring(1 + lastSlashIdx);
		String fqn = fqnWithMethodName.substring(0, lastSlashIdx);
		
		{
			ArrayList<String> work = new ArrayList<>();
			work.add(fqn);
			HashSet<String> seen = new HashSet<>(work);
			
			while (!work.isEmpty()) {
				var cur = work.remove(work.size() - 1);
				
				List<? extends ITypeInfo> typeInfos = this.mkTypeInfos(cur);
				for (ITypeInfo typeInfo : typeInfos) {
					for (var methodInfo: typeInfo.getMethods()) {
						// Returns at the first non-static method with that name found on the type
						// or on any supertype.
						if (methodName.equals(methodInfo.getName()) && !methodInfo.isStatic()) {
							return true;
						}
					}
					
					// Supertypes are always followed here, unlike the two searches above, which
					// follow them only when alsoInherited is set.
					for (var dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
						var supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
						if (seen.add(supertypeFqn)) {
							work.add(supertypeFqn);
						}
					}
				}
			}
		}
		
		return false;
	}


	/**
	 * Lists only direct supertypes, merged over every class record found for fqn. The TreeSet
	 * removes duplicates and sorts them. When nothing is found the result is an empty list, not
	 * null.
	 */
	@Override
	public List<String> mkSupertypesOrNull(String fqn) {
		TreeSet<String> result = new TreeSet<String>();
		
		List<? extends ITypeInfo> typeInfos = this.mkTypeInfos(fqn);
		for (ITypeInfo typeInfo : typeInfos) {
			for (var dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
				var prefixedSupertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
				result.add(prefixedSupertypeFqn);
			}
		}
		
		return new ArrayList<>(result);
	}


	@Override
	public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
		// The module prefix may be empty, and the code relies on it being a prefix of fqn for the
		// substring that follows.
		String moduleFqn = PythonFqnUtil.mkModuleFqnPrefixOrEmpty(fqn);
		
		List<? extends IModuleInfo> moduleInfos = this.mkModuleInfos(moduleFqn);
		
		String innerFqn = fqn.substring(moduleFqn.length());
		
		List<String> splitInnerFqn = FqnUtils.splitIntoPrefixedComponents(innerFqn); 
		
		ArrayList<IJsonPythonInfo> intermediateResult = new ArrayList<IJsonPythonInfo>();
		
		for (IModuleInfo moduleInfo: moduleInfos) {
			// The cast holds because mkModuleInfos builds its list from JsonPythonModuleInfo
			// records.
			fillInMatchingComponents(0, splitInnerFqn, (JsonPythonModuleInfo) moduleInfo, intermediateResult);
		}
		
		ArrayList<ITypeInfo> result = new ArrayList<ITypeInfo>();
		
		// An empty inner FQN puts the module records themselves into the accumulator, so only
		// records that implement ITypeInfo come through this filter.
		for (IJsonPythonInfo inner: intermediateResult) {
			if (inner instanceof ITypeInfo ti) {
				result.add(ti);
			}
		}
		
		return result;
	}
	
	/**
	 * Descends one prefixed component per level, starting at index i, and adds the record it
	 * reaches once every component has been matched. A record that is not a container before the
	 * end yields nothing, and members that are not JSON Python records are skipped. Several
	 * members with the same prefixed name branch the search, so one FQN can give several results.
	 */
	private static void fillInMatchingComponents(int i, List<String> splitIntoPrefixedComponents, IJsonPythonInfo jsonPythonInfo,
			List<IJsonPythonInfo> accu) {
		if (i >= splitIntoPrefixedComponents.size()) {
			accu.add(jsonPythonInfo);
			return;
		}
		
		if (jsonPythonInfo instanceof IContainerInfo ci) {
			String prefixedMemberName = splitIntoPrefixedComponents.get(i);
			Collection<IExternalEntityInfo> memberInfos = ci.getMemberInfosByPrefixedMemberName(prefixedMemberName);
			for (var memberInfo: memberInfos) {
				if (memberInfo instanceof IJsonPythonInfo pi) {
					fillInMatchingComponents(i+1, splitIntoPrefixedComponents, pi, accu);
				}
			}
			
			return;
		}
		
		return;
	}

	
	@Override
	public List<? extends IModuleInfo> mkModuleInfos(String fqn) {
		ArrayList<JsonPythonModuleInfo> results = new ArrayList<JsonPythonModuleInfo>();
		
		// The exact FQN is tried first, so its records come before those found for the rewritten
		// name.
		results.addAll(this.basicExternalTypeInfo.mkObjects(fqn, JsonPythonModuleInfo.class));
		
		// Also tries the dotted module name with each dot made a module component, e.g. "a.b"
		// becomes "a/mo:b"; both result sets are concatenated. A name without dots is looked up
		// once.
		String fqnWithDotsReplacedBySlashMo = fqn.replace(".", "/mo:");
		
		if (!fqnWithDotsReplacedBySlashMo.equals(fqn)) {
			results.addAll(this.basicExternalTypeInfo.mkObjects(fqnWithDotsReplacedBySlashMo, JsonPythonModuleInfo.class));
		}
		
		return results;
	}

	

}
