/*
 * Describes an external type's fields, methods, supertypes and inner types, and adds lookups over
 * them. Methods and fields are found by name, taking the first match. The member lists are also
 * grouped under symbol prefixes for the container view. Each lookup reads getMethods and getFields
 * afresh, so no state is kept here.
 */
package io.mend.core.externaltypeinfo;

import io.mend.core.util.PrefixedSymbolsUtils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface ITypeInfo extends IContainerInfo, IExternalEntityInfo {

    List<? extends IFieldInfo> getFields();

    List<? extends IMethodInfo> getMethods();

    List<String> getSupertypeFqns();

    List<String> getNonStaticInnerTypeNames();

    List<String> getStaticInnerTypeNames();

    List<String> getTypeParamNamesOrNull();

    /**
     * Linear scan that returns the first method with exactly that name, so with overloads the
     * earliest in the list wins; a null method list or no match yields null.
     */
    default IMethodInfo getMethodByNameOrNull(String methodName) {
        List<? extends IMethodInfo> methods = getMethods();
        if (null != methods) {
            for (IMethodInfo method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Keeps every same-named method, such as all overloads, in list order; the identity map only
     * widens the element type, and Stream.toList makes the result unmodifiable.
     */
    default List<IMethodInfo> getMethodsByName(String methodName) {
        return getMethods().stream().filter(mi -> methodName.equals(mi.getName())).<IMethodInfo>map(mi -> mi).toList();
    }

    default IFieldInfo getFieldByNameOrNull(String fieldName) {
        List<? extends IFieldInfo> fieldInfos = getFields();
        if (null != fieldInfos) {
            for (IFieldInfo fieldInfo : fieldInfos) {
                if (fieldInfo.getName().equals(fieldName)) {
                    return fieldInfo;
                }
            }
        }
        return null;
    }

    @Override
    default Map<PrefixedSymbolsUtils.SymbolPrefix, Collection<? extends IExternalEntityInfo>> getSymbolPrefixToMembersMap() {
        Map<PrefixedSymbolsUtils.SymbolPrefix, Collection<? extends IExternalEntityInfo>> result = new EnumMap<>(PrefixedSymbolsUtils.SymbolPrefix.class);
        result.put(PrefixedSymbolsUtils.SymbolPrefix.FUNCTION, getMethods());
        result.put(PrefixedSymbolsUtils.SymbolPrefix.VARIABLE, getFields());
        // The EXTERNAL entry merges fields and methods into a set, so entries equal by equals
        // appear once and list order is lost.
        Set<? extends IExternalEntityInfo> joined = Stream.of(getFields(), getMethods()).flatMap(Collection::stream).collect(Collectors.toSet());
        result.put(PrefixedSymbolsUtils.SymbolPrefix.EXTERNAL, joined);
        return result;
    }

    @Override
    default String getKind() {
        return "type";
    }

    @Override
    default PrefixedSymbolsUtils.SymbolPrefix getSymbolPrefix() {
        return PrefixedSymbolsUtils.SymbolPrefix.TYPE;
    }
}
