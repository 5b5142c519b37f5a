/*
 * Declares lookups of external type information by fully qualified name: types, modules,
 * supertypes, and methods and fields by name. DUMMY answers every query with an empty list or
 * false, for use where no information exists. The default getMethodInfos splits a full method name
 * into a type and a method name, collects that name's methods from every type info for the type,
 * and falls back to the __builtin__ type when none match; getFieldInfos collects fields the same
 * way but without any fallback.
 */
package io.mend.core.externaltypeinfo;

import io.mend.core.util.Pair;
import io.mend.core.util.PrefixedSymbolsUtils;

import java.util.ArrayList;
import java.util.List;

public interface IExternalTypeInfo {

	/**
	 * mkSupertypesOrNull here returns an empty list rather than null, and mkModuleInfos keeps its
	 * empty default.
	 */
	IExternalTypeInfo DUMMY = new IExternalTypeInfo() {
		@Override
		public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
			return List.of();
		}

		@Override
		public List<String> mkSupertypesOrNull(String fqn) {
			return List.of();
		}

		@Override
		public List<IMethodInfo> mkMethodsForName(String classFqn, String methodName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
			return List.of();
		}

		@Override
		public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
			return List.of();
		}

		@Override
		public boolean isPresent(String typeOrNamespaceFqn) {
			return false;
		}

		@Override
		public boolean instanceMethodExists(String fqnWithMethodName) {
			return false;
		}
	};
	
	List<IMethodInfo> mkMethodsForName(String classFqn, String methodName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited);
	List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited);
	boolean isPresent(String typeOrNamespaceFqn);
	boolean instanceMethodExists(String fqnWithMethodName);

	List<String> mkSupertypesOrNull(String fqn);
	List<? extends ITypeInfo> mkTypeInfos(String fqn);
	default List<? extends IModuleInfo> mkModuleInfos(String fqn) {
		return List.of();
	}

	/**
	 * Example: "a.b.C.foo" gives type "a.b.C" and method "foo"; the foo methods of every type info
	 * for a.b.C are returned, else those found in __builtin__, else an empty list. A name with no
	 * dot and no symbol prefix returns an empty list.
	 */
	default List<IMethodInfo> getMethodInfos(String fullFqn) {
        Pair<String, String> typeFqnAndMethodName = parseFullFqnToTypeFqnAndMethodName(fullFqn);
        if (typeFqnAndMethodName != null) {
            String typeFqn = typeFqnAndMethodName.first;
            String methodName = typeFqnAndMethodName.second;
            List<? extends ITypeInfo> containingClassInfos = mkTypeInfos(typeFqn);
            List<IMethodInfo> results = new ArrayList<>();
            for (var containingClassInfo : containingClassInfos) {
                results.addAll(containingClassInfo.getMethodsByName(methodName));
            }
            if (!results.isEmpty()) {
                return results;
            }

            // Fall back to looking up the method name among the builtins.
            List<? extends ITypeInfo> builtinTypeInfos = mkTypeInfos("__builtin__");
            for (var builtinTypeInfo : builtinTypeInfos) {
                results.addAll(builtinTypeInfo.getMethodsByName(methodName));
            }
            if (!results.isEmpty()) {
                return results;
            }
        }
        return List.of();
    }

	/**
	 * Gathers fields with this name from every type info returned for typeFqn, with no builtin
	 * fallback; empty when nothing matches.
	 */
	default List<IFieldInfo> getFieldInfos(String typeFqn, String fieldName) {
        List<? extends ITypeInfo> containingClassInfos = mkTypeInfos(typeFqn);
        List<IFieldInfo> results = new ArrayList<>();
        for (var containingClassInfo : containingClassInfos) {
            results.addAll(containingClassInfo.getFieldsByName(fieldName));
        }
        return results;
    }

	/**
	 * Symbol-prefixed names are split by PrefixedSymbolsUtils, other names at their last dot, so
	 * "pkg.Type.m" gives ("pkg.Type", "m"); a name without any dot returns null.
	 */
	private Pair<String, String> parseFullFqnToTypeFqnAndMethodName(String fullFqn) {
		if (PrefixedSymbolsUtils.isSymbol(fullFqn)) {
			return Pair.of(PrefixedSymbolsUtils.cutOffLastFragment(fullFqn), PrefixedSymbolsUtils.getLastFragmentNameOrNull(fullFqn));
		}

		// Plain FQN: split at the last dot
		int lastDotIdx = fullFqn.lastIndexOf('.');
        if (-1 != lastDotIdx) {
            return Pair.of(
                    fullFqn.substring(0, lastDotIdx),
                    fullFqn.substring(1 + lastDotIdx)
            );
        }
        return null;
    }
}
