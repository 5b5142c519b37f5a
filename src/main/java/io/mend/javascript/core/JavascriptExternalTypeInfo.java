/*
 * Answers JavaScript type queries by fetching one type record per fully qualified name from the
 * wrapped basic type info, read as JSTypeInfoDto, and then filtering that record's methods or
 * fields. Every query goes through mkTypeInfoOrNull, so an unknown name gives an empty list, false
 * or null rather than an exception. Apart from the wrapped lookup object there is no state, so
 * calls need no order.
 */
package io.mend.javascript.core;

import io.mend.analysis.externaltypeinfo.javascript.JSTypeInfoDto;
import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JavascriptExternalTypeInfo implements IExternalTypeInfo {

	private final BasicExternalTypeInfo basicExternalTypeInfo;

	public JavascriptExternalTypeInfo(BasicExternalTypeInfo basicExternalTypeInfo) {
		this.basicExternalTypeInfo = basicExternalTypeInfo;
	}

	/**
	 * Returns the record read as JSTypeInfoDto, or null, which every caller checks before using
	 * it.
	 */
	private ITypeInfo mkTypeInfoOrNull(String fqn) {
		log.debug("mkTypeInfoOrNull: fqn:{}", fqn);
		return basicExternalTypeInfo.mkFirstObjectOrNull(fqn, JSTypeInfoDto.class);
	}

	/**
	 *	same thing, but just as a list
	 */
	@Override
	public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
		ITypeInfo ti = mkTypeInfoOrNull(fqn);
		// Because this wraps a single lookup, the list holds zero or one element.
		return (null == ti ? List.of() : List.of(ti));
	}

	@Override
	public List<IMethodInfo> mkMethodsForName(
		String classFqn,
		String methodName,
		boolean onlyStaticRatherThanBothStaticAndNonStatic,
		boolean alsoInherited)
	{
		log.debug("mkMethodsForName: classFqn:{}, methodName:{}, onlyStaticRatherThanBothStaticAndNonStatic:{}, alsoInherited:{}",
			classFqn,
			methodName,
			onlyStaticRatherThanBothStaticAndNonStatic,
			alsoInherited);
		List<IMethodInfo> result = List.of();
		ITypeInfo typeInfo = mkTypeInfoOrNull(classFqn);
		// A record without a method list yields the empty result instead of failing.
		if (null != typeInfo && null != typeInfo.getMethods()) {
			String targetName = (null == methodName ? "constructor" : methodName);	//	a null method name means the constructor, which is named "constructor"
			// Names must match exactly, and every entry sharing the name is kept, so two 'get'
			// entries both come back.
			result = typeInfo.getMethods().stream().filter(m -> m.getName().equals(targetName)).map(IMethodInfo.class::cast).toList();
			// The static filter runs after the name filter, and when the flag is false both static
			// and instance methods are returned.
			if (onlyStaticRatherThanBothStaticAndNonStatic) {
				result = result.stream().filter(IMethodInfo::isStatic).toList();
			}
		}
		return result;
	}

	@Override
	public List<IFieldInfo> mkFieldsForName(
		String classFqn,
		String fieldName,
		boolean onlyStaticRatherThanBothStaticAndNonStatic,
		boolean alsoInherited)
	{
		log.debug("mkFieldsForName: classFqn:{}, fieldName:{}, onlyStaticRatherThanBothStaticAndNonStatic:{}, alsoInherited:{}",
			classFqn,
			fieldName,
			onlyStaticRatherThanBothStaticAndNonStatic,
			alsoInherited);
		List<IFieldInfo> result = List.of();
		ITypeInfo typeInfo = mkTypeInfoOrNull(classFqn);
		if (null != typeInfo && null != typeInfo.getFields()) {
			// A null field name never matches, because equals(null) is false, so the result is
			// then empty.
			result = typeInfo.getFields().stream().filter(m -> m.getName().equals(fieldName)).map(IFieldInfo.class::cast).toList();
			if (onlyStaticRatherThanBothStaticAndNonStatic) {
				result = result.stream().filter(IFieldInfo::isStatic).toList();
			}
		}
		return result;
	}

	/**
	 *	EXACT: true when type info for exactly the given fqn is found
	 */
	@Override
	public boolean isPresent(String typeOrNamespaceFqn) {
		log.debug("isPresent: typeOrNamespaceFqn:{}", typeOrNamespaceFqn);
		return null != mkTypeInfoOrNull(typeOrNamespaceFqn);
	}

	@Override
	public boolean instanceMethodExists(String fqnWithMethodName) {
		log.debug("instanceMethodExists: fqnWithMethodName:{}", fqnWithMethodName);
		return false;	//	not implemented, always false
	}

	@Override
	public List<String> mkSupertypesOrNull(String fqn) {
		log.debug("mkSupertypesOrNull: fqn:{}", fqn);
		ITypeInfo typeInfoOrNull = mkTypeInfoOrNull(fqn);
		// Null means no record was found; otherwise the caller gets the record's own supertype
		// list.
		return (null == typeInfoOrNull ? null : typeInfoOrNull.getSupertypeFqns());
	}

}
