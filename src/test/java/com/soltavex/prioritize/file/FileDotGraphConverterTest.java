/*
 * Exports a small graph to a DOT file with FileDotGraphConverter and imports it back, expecting
 * the same nodes and edges. It also imports a hand-written DOT file whose nodes are given by id
 * with a label.
 */
package com.soltavex.prioritize.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDotGraphConverterTest {

    @TempDir
    Path dir;

    @Test
    void exportedGraphImportsBackWithTheSameNodesAndEdges() throws Exception {
        Graph<FileElement> graph = new Graph<>();
        // The space and the quotes in the name check that quoting survives the round trip, and the
        // lonely node, which has no edges, must still be imported.
        graph.addEdge(new FileElement("p-1/a \"b\".py"), new FileElement("main.py"));
        graph.addNodes(List.of(new FileElement("p-1/lonely.py")));
        FileDotGraphConverter converter = new FileDotGraphConverter();

        Graph<FileElement> imported = converter.importFromDot(converter.exportDotFile(graph, dir.resolve("g.dot").toFile()));

        assertEquals(graph.getNodes(), imported.getNodes());
        assertEquals(graph.getEdges(), imported.getEdges());
    }

    @Test
    void labelledNodesTakeTheirLabelAsValue() throws Exception {
        // The values must come from the labels, not from the ids n1 and n2, and the default "node
        // [shape=box]" line must not become a node.
        Path dot = Files.writeString(dir.resolve("l.dot"), "digraph G {\n  node [shape=box];\n  n1 [label=\"Ns.User\"];\n"
                + "  n2 [label=\"Ns.Used\"];\n  n1 -> n2;\n}\n");

        Graph<FileElement> imported = new FileDotGraphConverter().importFromDot(dot);

        assertEquals(Set.of(new FileElement("Ns.User"), new FileElement("Ns.Used")), imported.getNodes());
        // The reversed form of the single edge ends at Ns.Used, so n1 -> n2 is stored as Ns.Used
        // -> Ns.User, pointing from the used class to its user.
        assertEquals(new FileElement("Ns.Used"), imported.getReversedEdges().iterator().next().getTarget());
    }
}
