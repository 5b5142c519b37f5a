/*
 * Checks that groupByModules keys each dependency by the folder of its manifest, keeps input order
 * within a group, and puts a dependency without a manifest under the source root.
 */
package com.soltavex.prioritize.language.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.prioritize.common.model.Dependency;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSFileInputConverterTest {

    @Test
    void dependenciesAreGroupedByTheFolderOfTheirManifest() {
        Dependency one = dependency("a", "/src/one/package.json");
        Dependency alsoOne = dependency("b", "/src/one/package.json");
        Dependency two = dependency("c", "/src/two/package.json");
        Dependency noManifest = dependency("d", null);

        // The converter is built with null, and groupByModules still works with it in this case.
        Map<Path, List<Dependency>> modules = new JSFileInputConverter(null).groupByModules(Path.of("/src"), List.of(one, alsoOne, two, noManifest));

        // Both dependencies of /src/one share one entry in input order; the one with a null
        // manifest falls back to /src.
        assertEquals(Map.of(Path.of("/src/one"), List.of(one, alsoOne), Path.of("/src/two"), List.of(two), Path.of("/src"), List.of(noManifest)), modules);
    }

    private static Dependency dependency(String name, String manifestPath) {
        Dependency dependency = new Dependency();
        dependency.setGroupId(name);
        dependency.setManifestPath(manifestPath);
        return dependency;
    }
}
