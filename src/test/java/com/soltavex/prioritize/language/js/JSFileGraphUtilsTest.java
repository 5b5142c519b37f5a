/*
 * Tests JSFileGraphUtils on small JavaScript trees written into a temporary folder. getSpecifiers
 * has to find every import form outside comments. buildFileGraph has to resolve relative
 * specifiers to files, turn bare ones into require: nodes and add export: nodes from the module's
 * exports map, with nested modules either skipped or kept and edges optionally reversed.
 * entryPoints has to prefer exports, then main, then index.
 */
package com.soltavex.prioritize.language.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSFileGraphUtilsTest {

    @TempDir
    Path dir;

    @Test
    void importFormsAreFoundOutsideComments() throws IOException {
        // Covers require with quotes or backticks, default, named and multi-line imports,
        // side-effect and namespace imports, dynamic import and re-exports; the "//" inside the
        // URL string must not start a comment, a template with ${} is skipped, and export default
        // of a string is not an import.
        write("a.js", String.join("\n",
                "const a = require('a'), b = require(`b`);",
                "import c from 'c'; import {",
                "  d as e,",
                "} from \"d\";",
                "import 'side'; import * as f from 'f';",
                "const g = await import('g');",
                "export * from 'h'; export { i } from 'i';",
                "// require('commented')",
                "/* import x from 'blocked' */",
                "const url = \"http://x.org\"; require('after-url');",
                "require(`locale/${name}`); export default 'not-imported';"));

        assertEquals(Set.of("a", "b", "c", "d", "side", "f", "g", "h", "i", "after-url"),
                Set.copyOf(JSFileGraphUtils.getSpecifiers(dir.resolve("a.js"))));
    }

    @Test
    void specifiersResolveToModuleFilesOrPackageNodes() throws IOException {
        // './lib' resolves to lib/index.js and './lib/b' to lib/b.mjs; '../out', 'node:fs' and
        // '#x' give no edge, and even 'pkg/feat/one', the package's own name, stays a require:
        // node.
        write("index.js", "require('./lib'); require('./lib/b'); require('../out'); require('node:fs'); require('#x');"
                + " require('pkg/feat/one'); require('@s/x/y');");
        write("lib/index.js", "export * from './b.mjs';");
        write("lib/b.mjs", "");
        write("feat/one.js", "");
        write("node_modules/dep/index.js", "");
        write("nested/package.json", "{}");
        write("nested/c.js", "");
        JavascriptModuleInformation module = new JavascriptModuleInformation("pkg", "", "pkg-1.0.0/",
                Map.of(".", Set.of("./index.js"), "./feat/*", Set.of("./feat/*.js")));

        // This call skips nested modules and keeps edges pointing from the importer to the
        // imported file.
        Graph<FileElement> graph = JSFileGraphUtils.buildFileGraph("test", dir, Set.of(module), true, false);

        assertEquals(Set.of("pkg-1.0.0/index.js -> pkg-1.0.0/lib/index.js", "pkg-1.0.0/index.js -> pkg-1.0.0/lib/b.mjs",
                "pkg-1.0.0/index.js -> require:pkg/feat/one", "pkg-1.0.0/index.js -> require:@s/x/y",
                "pkg-1.0.0/lib/index.js -> pkg-1.0.0/lib/b.mjs"), edges(graph));
        // Export nodes have the form "export:" + specifier + "=" + file.
        assertEquals(Set.of("export:pkg=pkg-1.0.0/index.js", "export:pkg/feat/one=pkg-1.0.0/feat/one.js"),
                graph.getNodes().stream().map(FileElement::getValue).filter(v -> v.startsWith("export:")).collect(Collectors.toSet()));
        assertEquals(false, graph.contains(new FileElement("pkg-1.0.0/nested/c.js")));
        // Without skipNestedModules a folder with its own package.json is kept, node_modules never;
        // reversed, the edges point from the imported file to the importer.
        Graph<FileElement> withNested = JSFileGraphUtils.buildFileGraph("test", dir, Set.of(module), false, true);
        assertEquals(true, withNested.contains(new FileElement("pkg-1.0.0/nested/c.js")));
        assertEquals(false, withNested.contains(new FileElement("pkg-1.0.0/node_modules/dep/index.js")));
        // nested/c.js imports nothing, so keeping it adds no edges and the reversed edges match
        // the first graph's exactly.
        assertEquals(graph.getReversedEdges(), withNested.getEdges());
    }

    @Test
    void entryPointsComeFromExportsElseMainElseIndex() {
        // exports takes precedence over main; conditions are flattened, including arrays and
        // nested default objects, and "./x" maps directly.
        assertEquals(Map.of(".", Set.of("./a.mjs", "./a.cjs", "./b.js"), "./x", Set.of("./x.js")), JSFileGraphUtils.entryPoints(new JSONObject(
                "{\"main\": \"m.js\", \"exports\": {\".\": {\"import\": \"./a.mjs\", \"require\": [\"./a.cjs\", {\"default\": \"./b.js\"}]}, \"./x\": \"./x.js\"}}")));
        // An exports object keyed only by conditions, with no leading dot, counts as the "."
        // entry.
        assertEquals(Map.of(".", Set.of("./a.js")), JSFileGraphUtils.entryPoints(new JSONObject("{\"exports\": {\"node\": \"./a.js\"}}")));
        // main is kept as written, without adding "./" or an extension; with neither field present
        // the result is "index".
        assertEquals(Map.of(".", Set.of("lib/m")), JSFileGraphUtils.entryPoints(new JSONObject("{\"main\": \"lib/m\"}")));
        assertEquals(Map.of(".", Set.of("index")), JSFileGraphUtils.entryPoints(new JSONObject("{}")));
    }

    /**
     * Renders each edge as "source -> target" using FileElement's string form.
     */
    private static Set<String> edges(Graph<FileElement> graph) {
        return graph.getEdges().stream().map(e -> e.getSource() + " -> " + e.getTarget()).collect(Collectors.toSet());
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }
}
