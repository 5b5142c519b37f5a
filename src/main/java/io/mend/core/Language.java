/*
 * Enumerates the analysed source languages, each carrying fixed traits: whether nested types are
 * reachable without a this prefix, whether external type information is needed, the self-reference
 * and super keywords (null where the language has none), a numeric engine id and the number of CLI
 * progress phases. Further behaviour switches are derived from the constant's identity, several of
 * them by delegating to isCppOrLater, isRustOrEarlier or isScalaOrLater, so adding a constant
 * changes every switch that relies on a switch default.
 */
package io.mend.core;

import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate("used by JSON dtos")
public enum Language {
	/**
	 * Arguments in order: nested types without this prefix, needs external type info, this
	 * keyword, super keyword, engine id, max CLI progress phases; every constant has a different
	 * engine id.
	 */
	Scala(true, true, "this", "super", 126, 5),
	Kotlin(true, false, "this", null, 121, 5),
	Ruby(true, true, "self", null, 105, 5),
	Go(true, true, "self", null, 118, 5),
	Php(true, true, "$this", "parent", 103, 5),
	Swift(true, true, "self", null, 119, 5),
	Lua(true, true, "self", null, 127, 5),
	Rust(true, true, "self", null, 125, 4),
	Cpp(true, true, "this", null, 112, 6),
	Python(false, true, null, "super", 104, 4),
	JavaScript(false, true, "this", "super", 108, 4),
	CSharp(true, true, "this", "base", 102, 4),
	Java(true, true, "this", "super", 101, 4),
	;

	private final boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
	private final boolean needsExternalTypeInfo;
	private final String thisKeywordOrNull;
	private final String superKeywordOrNull;
	private final int engineId;
	private final int maxCliProgressPhases;

	Language(boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix, boolean needsExternalTypeInfo, String thisKeywordOrNull, String superKeywordOrNull, int engineId, int maxCliProgressPhases) {
		this.directlyContainedTypesOfClassAreAccessibleWOThisPrefix = directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
		this.needsExternalTypeInfo = needsExternalTypeInfo;
		this.thisKeywordOrNull = thisKeywordOrNull;
		this.superKeywordOrNull = superKeywordOrNull;
		this.engineId = engineId;
		this.maxCliProgressPhases = maxCliProgressPhases;
	}

	public boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix() {
		return directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
	}

	public boolean needsExternalTypeInfo() {
		return needsExternalTypeInfo;
	}

	public String getThisKeywordOrNull() {
		return thisKeywordOrNull;
	}

	public String getSuperKeywordOrNull() {
		return superKeywordOrNull;
	}
	
	public int getEngineId() {
		return engineId;
	}
	
	public int getMaxCliProgressPhases() {
		return maxCliProgressPhases;
	}
	
	public boolean canAccessFieldsOfSubclassInSuperclass() {
		return this == Python
			|| this == Php
			|| this == Rust
			;
	}
	
	public boolean supportsMethodOverloading() {
		return this == CSharp
			|| this == Java
			|| this == Cpp
			|| this == Scala
			|| this == Ruby
			;
	}
	
	public boolean getCallsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam() {
		return this == Python;
	}
	
	public boolean wantMemoryAnalysis() {
		return this == Cpp;
	}
	
	/**
	 * False only for Java, JavaScript, Python and C#, so any newly added constant lands in true
	 * through the default branch.
	 */
	public boolean isCppOrLater() {
		// Cpp, Swift, Go, ...
		return switch(this) {
			case Java, JavaScript, Python, CSharp -> false;
			default -> true;
		};
	}

	/**
	 * True only for Java, C#, JavaScript, Python, Cpp and Rust; any new constant falls to false
	 * through the default branch.
	 */
	public boolean isRustOrEarlier() {
		// Cpp, Rust, ...
		return switch(this) {
			case Java, CSharp, JavaScript, Python, Cpp, Rust -> true;
			default -> false;
		};
	}
	
	public boolean getFixJumpabilityBug() {
		return isCppOrLater();
	}
	
	public boolean getUseFallbackForNondeterminedNamesInTraces() {
		return isCppOrLater();
	}
	
	public boolean isLanguageSpecificEntryFinderThreadSafe() {
		return this == Cpp;
	}

	public boolean needInputInfoForAssignmentLhsInProtocolAnalysis() {
		return isCppOrLater();
	}

	/**
	 * Python is the only constant outside isCppOrLater that gets true, and Rust is carved out of
	 * it, so e.g. Go gives true while Java and Rust give false.
	 */
	public boolean createEntryPointsForAllPublicMethods() {
		return this == Python || (this != Rust && isCppOrLater());
	}

	/**
	 * The complement of isRustOrEarlier minus Go, which leaves Scala, Kotlin, Ruby, Php, Swift and
	 * Lua.
	 */
	public boolean useNewStyleMethodInvocationNormalization() {
		return !isRustOrEarlier()
			&& this != Go;
	}

	/**
	 * Yields exactly the complement of isRustOrEarlier: Scala, Kotlin, Ruby, Go, Php, Swift and
	 * Lua.
	 */
	public boolean isScalaOrLater() {
		// Scala, Kotlin, Swift, Go, ...
		return isCppOrLater() && this != Cpp && this != Rust;
	}

	public boolean warnAboutLongIdentifierAssignmentSequences() {
		return this != Scala;
	}
}
