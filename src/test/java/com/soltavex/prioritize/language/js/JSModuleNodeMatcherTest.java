/*
 * Checks how JSModuleNodeMatcher resolves require: nodes against file nodes named
 * "<package>-<version>/path". An export node for the package wins; otherwise the path inside the
 * package is tried with a .js extension or as a folder with an index file. A name whose package
 * has no entry point, and a plain file node, match nothing.
 */
package com.soltavex.prioritize.language.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.model.FileElement;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class JSModuleNodeMatcherTest {

    @Test
    void requireMatchesEntryPointsElseThePathInThePackage() {
        JSModuleNodeMatcher matcher = new JSModuleNodeMatcher();
        // The set includes a prerelease version, a package named is-b, a scoped package and an
        // unversioned lib/x.js, all of which lie close to b's names.
        matcher.init(nodes("export:b=b-2.0.0-rc.1/main.js", "b-2.0.0-rc.1/main.js", "b-2.0.0-rc.1/index.js", "b-2.0.0-rc.1/lib/x.js",
                "b-2.0.0-rc.1/lib/y/index.mjs", "is-b-1.0.0/lib/x.js", "@s/b-1.0.0/z.js", "lib/x.js", "require:b/lib/x"));

        // The export node leads to main.js, not to index.js.
        assertEquals(nodes("b-2.0.0-rc.1/main.js"), matcher.match(new FileElement("require:b")));
        // Only b's own lib/x.js matches; is-b-1.0.0/lib/x.js and the plain lib/x.js do not, so the
        // whole package name has to match.
        assertEquals(nodes("b-2.0.0-rc.1/lib/x.js"), matcher.match(new FileElement("require:b/lib/x")));
        // A folder path resolves to its index.mjs.
        assertEquals(nodes("b-2.0.0-rc.1/lib/y/index.mjs"), matcher.match(new FileElement("require:b/lib/y")));
        assertEquals(nodes("@s/b-1.0.0/z.js"), matcher.match(new FileElement("require:@s/b/z.js")));
        // A package without an entry point for its name, or a file node, matches nothing.
        assertEquals(Set.of(), matcher.match(new FileElement("require:is-b")));
        assertEquals(Set.of(), matcher.match(new FileElement("b-2.0.0-rc.1/lib/x.js")));
    }

    private static Set<FileElement> nodes(String... values) {
        return Stream.of(values).map(FileElement::new).collect(Collectors.toSet());
    }
}
