/*
 * Tests how Python import statements become a file graph. buildFileGraph reads files under a
 * temporary root and yields reversed edges from importer to imported, extendGraph links each
 * module to its package's __init__.py, and PythonModuleNodeMatcher maps an import node to a file.
 * Each case asserts the complete set of edges or matches, so any extra or missing one fails it.
 */
package com.soltavex.prioritize.language.python;

import static com.soltavex.prioritize.language.python.PythonFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonFileGraphUtilsTest {

    @TempDir
    Path root;

    /**
     * The reversed edges of the graph, as "importer -> imported".
     */
    private Set<String> imports(List<Path> files) {
        // Each file becomes a FileElement built from its path relative to root, which is why the
        // expected strings below read like pkg/a.py.
        Graph<FileElement> graph = PythonFileGraphUtils.buildFileGraph(root, files, file -> new FileElement(FileEntryNodeConverter.relativePath(root, file)));
        return graph.getReversedEdges().stream().map(edge -> edge.getSource() + " -> " + edge.getTarget()).collect(Collectors.toSet());
    }

    @Test
    void resolvesImportFormsToModulesAndPackages() throws Exception {
        write(root.resolve("pkg/__init__.py"), "");
        write(root.resolve("pkg/a.py"), "");
        write(root.resolve("pkg/sub/__init__.py"), "");
        // '..' climbs from pkg/sub to pkg, so both 'from .. import a' and 'from ..a import name'
        // expect pkg/a.py. The parenthesised list, with a comment inside, expects pkg/sub/c.py.
        write(root.resolve("pkg/sub/b.py"), "from .. import a\nfrom ..a import name\nfrom . import (\n  c,  # comment\n)\n");
        // The alias 'as bee' and the comma list are both read: pkg.sub.b resolves to its file,
        // while json has no file and expects an import: node. pkg/missing.py does not exist, so
        // 'from pkg import missing' expects pkg/__init__.py instead.
        write(root.resolve("pkg/sub/c.py"), "import pkg.sub.b as bee, json\nfrom pkg import missing\n");
        // 'import pkg.sub' names a package, so it expects that package's __init__.py. requests.api
        // has no file under root and expects an import: node carrying the full dotted name.
        write(root.resolve("main.py"), "import pkg.sub\nfrom pkg.a import thing\nimport requests.api\n");

        assertEquals(Set.of(
                "pkg/sub/b.py -> pkg/a.py",
                "pkg/sub/b.py -> pkg/sub/c.py",
                "pkg/sub/c.py -> pkg/sub/b.py",
                "pkg/sub/c.py -> import:json",
                "pkg/sub/c.py -> pkg/__init__.py",
                "main.py -> pkg/sub/__init__.py",
                "main.py -> pkg/a.py",
                "main.py -> import:requests.api"),
                imports(List.of(root.resolve("pkg/__init__.py"), root.resolve("pkg/a.py"), root.resolve("pkg/sub/__init__.py"),
                        root.resolve("pkg/sub/b.py"), root.resolve("pkg/sub/c.py"), root.resolve("main.py"))));
    }

    @Test
    void extendGraphLinksModulesToTheirPackagesInit() {
        Graph<FileElement> graph = new Graph<>();
        graph.addNodes(List.of(new FileElement("p-1/pkg/__init__.py"), new FileElement("p-1/pkg/sub/__init__.py"),
                new FileElement("p-1/pkg/sub/m.py"), new FileElement("p-1/top.py")));

        // Only package-membership edges are expected. p-1/top.py sits in no package and gets none,
        // and the outermost p-1/pkg/__init__.py links to nothing above it.
        PythonFileGraphUtils.extendGraph(graph, null);

        assertEquals(Set.of(new Edge<>(new FileElement("p-1/pkg/sub/m.py"), new FileElement("p-1/pkg/sub/__init__.py")),
                        new Edge<>(new FileElement("p-1/pkg/sub/__init__.py"), new FileElement("p-1/pkg/__init__.py"))),
                graph.getReversedEdges());
    }

    @Test
    void importNodeMatchesTheLongestModulePrefixOfAnotherPackage() {
        PythonModuleNodeMatcher matcher = new PythonModuleNodeMatcher();
        FileElement init = new FileElement("requests-2.31/requests/__init__.py");
        FileElement api = new FileElement("requests-2.31/requests/api.py");
        // The import node is among the nodes given to init, yet the expected results show it never
        // matching itself.
        matcher.init(List.of(init, api, new FileElement("import:requests.api.get")));

        // requests/api/get.py does not exist, so the longest existing prefix, requests.api, gives
        // api.py. requests.sessions falls back to the package's __init__.py, and os.path shares no
        // prefix, so it gets an empty set.
        assertEquals(Set.of(api), matcher.match(new FileElement("import:requests.api.get")));
        assertEquals(Set.of(init), matcher.match(new FileElement("import:requests.sessions")));
        assertEquals(Set.of(), matcher.match(new FileElement("import:os.path")));
    }
}
