/*
 * Tests three parts of DotnetClassGraphUtils: building a class graph from the parser's DOT output,
 * finding the DLLs of a dependency, and downloading and unpacking the parser zip. setUp points
 * java.io.tmpdir into the test folder so that files placed below it land there, and tearDown
 * restores the previous value.
 */
package com.soltavex.prioritize.language.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotnetClassGraphUtilsTest {

    @TempDir
    Path dir;
    /**
     * Holds the previous java.io.tmpdir so that tearDown can restore it.
     */
    private String tmpDir;

    @BeforeEach
    void setUp() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp")).toString());
    }

    @AfterEach
    void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Creates an empty file together with any missing parent folders and returns its path.
     */
    private Path touch(String path) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "");
    }

    @Test
    void dllLabelsLoseTheirAssemblyAndImportAsClassesWithUsedToUserEdges() throws Exception {
        // The parser's output, written by a parser that only copies it to its --out argument.
        DotnetParserFixture.installParser("#!/bin/sh\nwhile [ \"$1\" != --out ]; do shift; done\ncat > \"$2\" <<'EOF'\n"
                + "digraph G {\n  n0 [label=\"App.Program\"];\n  n1 [label=\"System.Collections.Generic.List`1[mscorlib.dll]\"];\n"
                + "  n2 [label=\"Lib.Outer+Inner[Lib.Core.dll]\", shape=box];\n  n0 -> n1;\n  n0 -> n2;\n  n2 -> n1;\n}\nEOF\n");
        // Expected nodes: the "[mscorlib.dll]" and "[Lib.Core.dll]" suffixes are dropped, the
        // generic List`1 is split from its namespace, and the nested name Lib.Outer+Inner stays
        // whole.
        ClassElement program = new ClassElement("App.Program");
        ClassElement list = new ClassElement("System.Collections.Generic", "List`1");
        ClassElement inner = new ClassElement("Lib.Outer+Inner");

        // An empty source folder and no dependencies, so every node and edge comes from the
        // parser's output.
        Graph<ClassElement> graph = DotnetClassGraphUtils.buildFileGraph("entry", Files.createDirectories(dir.resolve("src")), List.of());

        assertEquals(Set.of(program, list, inner), graph.getNodes());
        // Each DOT edge a -> b is expected as (b, a); for example n0 -> n1 becomes list ->
        // program.
        assertEquals(Set.of(List.of(list, program), List.of(inner, program), List.of(list, inner)),
                graph.getEdges().stream().map(edge -> List.of(edge.getSource(), edge.getTarget())).collect(Collectors.toSet()));
    }

    @Test
    void dllsAreFoundBelowTheArtifactsParentAndSubModulesButNotInTestFolders() throws Exception {
        // The artifact is pkg/1.0/lib, so DLLs under its parent pkg/1.0 are root DLLs, except
        // those in the test folder; the .xml file is not a DLL.
        Path net45 = touch("pkg/1.0/lib/net45/A.dll");
        Path netstandard = touch("pkg/1.0/lib/netstandard2.0/A.dll");
        touch("pkg/1.0/lib/net45/A.xml");
        touch("pkg/1.0/test/T.dll");
        Path sub = touch("sub/1.0/lib/S.dll");
        Dependency dependency = new Dependency();
        dependency.setArtifact(net45.getParent().getParent().toFile());
        // The ModuleInfo with a null path has to be tolerated and contributes nothing.
        dependency.getSubModuleInfos().addAll(List.of(new ModuleInfo(sub.getParent().toString()), new ModuleInfo(null)));
        Dependency withoutArtifact = new Dependency();
        withoutArtifact.setGroupId("none");

        assertEquals(Set.of(net45, netstandard), DotnetClassGraphUtils.getRootDlls(dependency));
        assertEquals(List.of(sub), DotnetClassGraphUtils.getSubDlls(dependency));
        // getDllPaths returns only the root DLLs here and leaves out S.dll from the sub-module;
        // the dependency without an artifact adds nothing.
        assertEquals(Set.of(net45, netstandard), Set.copyOf(DotnetClassGraphUtils.getDllPaths(List.of(dependency, withoutArtifact))));
        assertEquals(Set.of(), DotnetClassGraphUtils.getRootDlls(withoutArtifact));
    }

    @Test
    void parserZipIsUnpackedBesideItAndAFailedDownloadLeavesNoZip() throws Exception {
        Path zip = dir.resolve("served.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("csharp-ast/bin/release/net6.0/linux-x64/csharp-ast"));
            out.write("parser".getBytes());
        }
        Path target = dir.resolve("parser/csharp-ast.zip");

        // The URI names a file that does not exist, so the download fails and no partial zip may
        // remain at the target.
        DotnetClassGraphUtils.fetchParserZip(dir.resolve("absent.zip").toUri().toString(), target.toFile());
        assertFalse(Files.exists(target));

        DotnetClassGraphUtils.fetchParserZip(zip.toUri().toString(), target.toFile());
        // The content is unpacked into the target's folder, parser/, beside the zip.
        assertTrue(Files.isRegularFile(dir.resolve("parser/csharp-ast/bin/release/net6.0/linux-x64/csharp-ast")));
    }
}
