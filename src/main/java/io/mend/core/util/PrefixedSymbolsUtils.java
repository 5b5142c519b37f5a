/*
 * Builds, inspects and takes apart symbol strings, which are chains of fragments that each start
 * with a four-character SymbolPrefix such as "/fu:" followed by a name. Every symbol hangs under a
 * root fragment, "/rt:internal" or "/rt:external", and constructors append one prefixed fragment
 * to the external root. The fragment readers and cutters delegate splitting to FqnUtils and then
 * strip or compare the first PREFIX_LENGTH characters. The containing-symbol lookups repeatedly
 * trim the last fragment until a predicate matches, and getFqnComponents reduces a symbol to bare
 * names by splitting on every known prefix and on dots.
 */
package io.mend.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * <p>This class is used to generate, validate and manipulate symbols starts</p>
 */
public class PrefixedSymbolsUtils {

    /**
     * Only static members; the private constructor keeps the utility from being instantiated.
     */
    private PrefixedSymbolsUtils() {
    }

    /**
     * Creates the root symbol for the internal namespace.
     * @return the FQN of the root symbol for the internal namespace
     */
    public static String mkInternalSymbolRoot() {
        // Yields "/rt:internal", the ROOT prefix joined directly to the internal root name.
        return SymbolPrefix.ROOT.fromName(INTERNAL_ROOT_NAME);
    }

    /**
     * Creates the root symbol for the external namespace.
     * @return the FQN of the root symbol for the external namespace
     */
    public static String mkExternalSymbolRoot() {
        return SymbolPrefix.ROOT.fromName(EXTERNAL_ROOT_NAME);
    }

    /**
     * Creates the external symbol used for unresolved references.
     * @return the FQN of the unresolved external symbol
     */
    public static String mkNotResolvedSymbol() {
        return mkExternalSymbol("NOTRESOLVED");
    }

    /**
     * Creates a new external symbol with the given name.
     * @param name the name of the symbol
     * @return the FQN of the new external symbol
     */
    public static String mkExternalSymbol(String name) {
        // No separator is added between root and fragment: "foo" becomes "/rt:external/ex:foo".
        return mkExternalSymbolRoot() + SymbolPrefix.EXTERNAL.fromName(name);
    }

    /**
     * Creates a new external mend module symbol
     * @return the FQN of the mend root module
     */
    public static String mkMendRootModule() {
        // Yields "/rt:external/mo:mend_sast_native", a MODULE fragment rather than an EXTERNAL
        // one.
        return mkExternalSymbolRoot() + SymbolPrefix.MODULE.fromName("mend_sast_native");
    }

    /**
     * Determines whether the given FQN is a root symbol (internal or external)
     * @param prefixedSymbol  the name to check
     */
    public static boolean isRootSymbol(String prefixedSymbol) {
        // Compares against freshly built roots, so only an exact match counts; "/rt:internal/fu:x"
        // is not a root.
        return mkInternalSymbolRoot().equals(prefixedSymbol) ||
                mkExternalSymbolRoot().equals(prefixedSymbol);
    }

    /**
     * Determines whether the given prefixed symbol pertains to a fully qualified name (FQN)
     */
    public static boolean isSymbol(String prefixedSymbol) {
        // A string of exactly PREFIX_LENGTH characters is a bare prefix with no name, so "/fu:" is
        // rejected while "/fu:x" passes.
        if (prefixedSymbol.length() <= SymbolPrefix.PREFIX_LENGTH) {
            return false;
        }
        // take first chars of the symbol
        var start = prefixedSymbol.substring(0, SymbolPrefix.PREFIX_LENGTH);
        // check if the first chars are one of the known prefixes
        return Arrays.stream(SymbolPrefix.values())
                .map(SymbolPrefix::getPrefix)
                .toList()
                .contains(start);
    }

    /**
     * Determines whether the given FQN pertains to an internal symbol
     */
    public static boolean isInternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkInternalSymbolRoot());
    }

    /**
     * Determines whether the given FQN pertains to an external symbol
     */
    public static boolean isExternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkExternalSymbolRoot());
    }

    /**
     * Counts whatever FqnUtils.splitIntoPrefixedComponents returns, so the meaning of a fragment
     * is set there.
     */
    public static int fragmentsCount(String prefixedSymbol) {
        return FqnUtils.splitIntoPrefixedComponents(prefixedSymbol).size();
    }

    public static String getLastFragment(String prefixedSymbol) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        // When splitting yields nothing, the whole input is returned as its own last fragment.
        if (fragments.isEmpty()) return prefixedSymbol;
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Returns null only for an empty input; otherwise the last fragment must be at least
     * PREFIX_LENGTH long, or substring throws. For "/fi:a/fu:main" the last fragment "/fu:main"
     * gives "main".
     */
    public static String getLastFragmentNameOrNull(String prefixedSymbol) {
        if (prefixedSymbol.isEmpty()) return null;
        String lastFragment = getLastFragment(prefixedSymbol);
        return lastFragment.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    public static String cutOffLastFragment(String prefixedSymbol) {
        return FqnUtils.cutOffLastComponent(prefixedSymbol);
    }

    /**
     * Returns null when the front fragment is only a prefix or shorter, so a bare "/rt:" gives
     * null rather than an empty name.
     */
    public static String getFrontFragmentNameOrNull(String prefixedSymbol) {
        String frontFragment = getFrontFragment(prefixedSymbol);
        if (frontFragment.length() <= SymbolPrefix.PREFIX_LENGTH) return null;
        return frontFragment.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    /**
     * Returns null either when the front fragment has no name or when its first four characters
     * match no known prefix.
     */
    public static SymbolPrefix getFrontFragmentPrefixOrNull(String prefixedSymbol) {
        String frontFragment = getFrontFragment(prefixedSymbol);
        if (frontFragment.length() <= SymbolPrefix.PREFIX_LENGTH) return null;
        String prefixString = frontFragment.substring(0, SymbolPrefix.PREFIX_LENGTH);
        return SymbolPrefix.fromPrefixOrNull(prefixString);
    }

    public static String getFrontFragment(String prefixedSymbol) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        if (fragments.isEmpty()) return prefixedSymbol;
        return fragments.get(0);
    }

    /**
     * Fragments are concatenated with no separator, so each must carry its own prefix for the
     * result to read as a symbol. A count at or above the fragment total returns the input
     * unchanged; zero returns "".
     */
    public static String getFrontFragments(String prefixedSymbol, int fragmentsCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        if (fragmentsCount >= fragments.size()) return prefixedSymbol;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragmentsCount; i++) {
            sb.append(fragments.get(i));
        }
        return sb.toString();
    }

    public static String cutOffFrontFragment(String prefixedSymbol) {
        return FqnUtils.cutOffFrontComponent(prefixedSymbol);
    }

    /**
     * Mirrors getFrontFragments: dropping at least as many fragments as exist yields "", and a
     * count of zero rebuilds the whole symbol from its fragments.
     */
    public static String cutOffFrontFragments(String prefixedSymbol, int fragmentsCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        if (fragmentsCount >= fragments.size()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = fragmentsCount; i < fragments.size(); i++) {
            sb.append(fragments.get(i));
        }
        return sb.toString();
    }

    public static boolean isSymbolOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        return isFrontFragmentOfPrefix(symbolFragment, List.of(prefix));
    }

    public static boolean isFrontFragmentOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        return isFrontFragmentOfPrefix(symbolFragment, List.of(prefix));
    }

    /**
     * Isolates the first fragment, then reuses the last-fragment prefix test on it, since in a
     * one-fragment string the first and last fragments coincide.
     */
    public static boolean isFrontFragmentOfPrefix(String symbolFragment, Collection<SymbolPrefix> prefixes) {
        String frontSymbol = getFrontFragments(symbolFragment, 1);
        return isLastFragmentOfPrefix(frontSymbol, prefixes);
    }

    public static boolean isSymbolOfName(String symbolFragment, String name) {
        return isFrontFragmentOfName(symbolFragment, name);
    }

    /**
     * Null or empty gives false; otherwise the front fragment must be at least PREFIX_LENGTH long,
     * and its name is compared exactly and case-sensitively.
     */
    public static boolean isFrontFragmentOfName(String prefixedSymbol, String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty()) return false;
        String frontFragment = getFrontFragment(prefixedSymbol);
        return frontFragment.substring(SymbolPrefix.PREFIX_LENGTH).equals(name);
    }

    public static boolean isLastFragmentOfName(String prefixedSymbol, String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty()) return false;
        return Objects.equals(getLastFragmentNameOrNull(prefixedSymbol), name);
    }

    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, SymbolPrefix prefix) {
        return isLastFragmentOfPrefix(prefixedSymbol, List.of(prefix));
    }

    /**
     * A null symbol, or one whose last-component prefix FqnUtils cannot produce, never matches any
     * prefix.
     */
    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        if (prefixedSymbol == null) return false;
        String lastPrefix = FqnUtils.mkPfixOfLastComponentOrNull(prefixedSymbol);
        if (lastPrefix == null) return false;
        Collection<String> prefixStrings = prefixes.stream().map(SymbolPrefix::getPrefix).toList();
        return prefixStrings.contains(lastPrefix);
    }

    public static String getContainingSymbolOrNull(String prefixedSymbol, SymbolPrefix prefix) {
        return getContainingSymbolOrNull(prefixedSymbol, (s) -> isLastFragmentOfPrefix(s, prefix));
    }

    /**
     * The prefix strings are computed once here rather than on every step of the upward walk.
     */
    public static String getContainingSymbolOrNull(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        Collection<String> prefixStrings = prefixes.stream().map(SymbolPrefix::getPrefix).toList();
        return getContainingSymbolOrNull(prefixedSymbol, (s) -> prefixStrings.contains(FqnUtils.mkPfixOfLastComponentOrNull(s)));
    }

    public static String getContainingFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, SymbolPrefix.FILE);
    }

    public static String getContainingModuleOrFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, Set.of(SymbolPrefix.FILE, SymbolPrefix.MODULE));
    }

    public static String getContainingTypeOrFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, Set.of(SymbolPrefix.FILE, SymbolPrefix.TYPE));
    }

    /**
     * Walks outward from the given scope, trimming one last component per step and testing each
     * shorter symbol. The first match is returned, which may be the input itself; reaching null or
     * "" gives null, so termination relies on cutOffLastComponent eventually shrinking the string
     * to empty or null.
     */
    public static String getContainingSymbolOrNull(String scopeSymbol, Predicate<String> predicate) {
        while (
                scopeSymbol != null
                        && !scopeSymbol.isEmpty()
                        && !predicate.test(scopeSymbol)) {

            scopeSymbol = FqnUtils.cutOffLastComponent(scopeSymbol);
        }

        if (scopeSymbol == null || scopeSymbol.isEmpty()) return null;
        return scopeSymbol;
    }

    /**
     * filters a fqn from unwanted elements and splits it into its components
     * @param fqn the fully qualified name to split
     * @return list of components
     */
    public static List<String> getFqnComponents(String fqn) {
        // Null or empty input yields an empty, mutable list rather than null.
        List<String> components = new ArrayList<>();

        if (fqn == null || fqn.isEmpty()) {
            return components;
        }

        // strip the external root prefix
        String trimmedFqn = fqn.startsWith("/rt:external")
                ? fqn.substring("/rt:external".length())
                : fqn;

        // The pattern splits on every prefix and on dots, so "/ex:a.b/fu:c" yields "", "a", "b"
        // and "c". The empty leading piece is dropped by the filter below.
        String regex = SymbolPrefix.getSymbolsRegEx() + "|\\.";
        String[] split = trimmedFqn.split(regex);
        for (String component : split) {
            if (!component.isEmpty()) {
                components.add(component);
            }
        }

        return components;
    }

    /* ---------------------------------------------------------------------------------------------------------------- *
     * Names of the root symbols
     */
    public static final String INTERNAL_ROOT_NAME = "internal";
    /**
     * These names feed mkInternalSymbolRoot and mkExternalSymbolRoot, so changing one changes
     * every symbol built under that root.
     */
    public static final String EXTERNAL_ROOT_NAME = "external";

    /**
     * Each constant holds a four-character marker that opens one fragment of a symbol; the marker
     * strings must stay unique and exactly PREFIX_LENGTH long, because lookups slice and compare
     * that many characters.
     */
    @Getter
    public enum SymbolPrefix {
        FILE("/fi:"),
        EXTERNAL("/ex:"),
        NAMESPACE("/ns:"),
        MODULE("/mo:"),
        MACRO("/ma:"),
        FUNCTION("/fu:"),
        ROOT("/rt:"),
        GO("/go:"),
        VARIABLE("/va:"),
        LINK("/li:"),
        TYPE("/ty:");
        /**
         * This must equal the length of every prefix string; a longer marker would be cut short in
         * isSymbol and in all name extraction.
         */
        public static final int PREFIX_LENGTH = 4;
        private final String prefix;

        SymbolPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String fromName(String name) {
            return prefix + name;
        }

        /**
         * Linear scan over all constants; an unknown or null string gives null rather than an
         * exception.
         */
        public static SymbolPrefix fromPrefixOrNull(String prefix) {
            for (SymbolPrefix symbolPrefix : SymbolPrefix.values()) {
                if (symbolPrefix.getPrefix().equals(prefix)) {
                    return symbolPrefix;
                }
            }
            return null;
        }

        /**
         * Prefixes are joined into one alternation without quoting, which works only because none
         * contains a regex metacharacter; a new prefix containing one would need Pattern.quote.
         */
        public static String getSymbolsRegEx(){
            return String.join("|", Arrays.stream(SymbolPrefix.values())
                    .map(SymbolPrefix::getPrefix)
                    .toList());
        }

        /**
         * Maps five kind words to prefixes; any other word, including "file" and "variable",
         * yields null.
         */
        public static SymbolPrefix fromKindOrNull(String kind) {
            return switch (kind) {
                case "function" -> FUNCTION;
                case "macro" -> MACRO;
                case "module" -> MODULE;
                case "type" -> TYPE;
                case "link" -> LINK;
                default -> null;
            };
        }

        /**
         * Backed by a fresh values() array, so the returned list is fixed-size but its elements
         * may be replaced.
         */
        public static List<SymbolPrefix> allPrefixes() {
            return Arrays.asList(values());
        }

    }
}
