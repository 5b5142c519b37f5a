/*
 * Turns a Graph into DOT text and back, with subclasses only saying through toNode how a value
 * string becomes a node. Export writes all nodes, then the reversed edges, and swaps the finished
 * text into place. Import reads the lines twice: first it collects node ids and labels, then it
 * adds edges whose ends are mapped through those labels.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.utils.OutputUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a graph as DOT and reads it back. An edge "a" -> "b" says that a uses b, so it is one of
 * the graph's reversed edges. A node statement may give a label, which then is the node's value.
 */
public abstract class DotGraphConverter<T extends Node> {

    /**
     * A DOT id is either a double-quoted string that may hold escaped characters, or a bare run
     * without spaces, brackets, semicolons, quotes or hyphens, so the hyphen of -> ends a bare id.
     */
    private static final String ID = "(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s\\[\\];\"-]+)";
    private static final Pattern EDGE = Pattern.compile("^\\s*" + ID + "\\s*->\\s*" + ID);
    private static final Pattern NODE = Pattern.compile("^\\s*" + ID + "\\s*(\\[.*)?;?\\s*$");
    private static final Pattern LABEL = Pattern.compile("label\\s*=\\s*" + ID);
    /**
     * Statements whose first id is one of these are not nodes; a closing line "}" would otherwise
     * match NODE as a bare id.
     */
    private static final List<String> KEYWORDS = List.of("digraph", "graph", "node", "edge", "}");

    public Path exportDotFile(Graph<T> graph, File outputFile) throws IOException {
        StringBuilder dot = new StringBuilder("digraph G {\n");
        // quote escapes backslashes and quotes, so a value such as say "hi" is written as "say
        // \"hi\"" and unquote gives it back.
        graph.getNodes().forEach(node -> dot.append("  ").append(quote(node.getValue())).append(";\n"));
        for (Edge<T> edge : graph.getReversedEdges()) {
            dot.append("  ").append(quote(edge.getSource().getValue()))
                    .append(" -> ").append(quote(edge.getTarget().getValue())).append(";\n");
        }
        dot.append("}\n");
        OutputUtils.writeAtomically(outputFile, part -> Files.writeString(part, dot, StandardCharsets.UTF_8));
        return outputFile.toPath();
    }

    public Graph<T> importFromDot(Path dotFile) throws IOException {
        List<String> lines = Files.readAllLines(dotFile, StandardCharsets.UTF_8);
        Map<String, String> labels = new HashMap<>();
        for (String line : lines) {
            Matcher node = NODE.matcher(line);
            if (!EDGE.matcher(line).find() && node.find() && !KEYWORDS.contains(node.group(1))) {
                Matcher label = LABEL.matcher(line);
                // The key is the id as edges write it; without a label the id is also the node's
                // value.
                labels.put(unquote(node.group(1)), label.find() ? unquote(label.group(1)) : unquote(node.group(1)));
            }
        }
        Graph<T> graph = new Graph<>();
        labels.values().forEach(value -> graph.addNodes(List.of(toNode(value))));
        for (String line : lines) {
            Matcher edge = EDGE.matcher(line);
            if (edge.find()) {
                String user = unquote(edge.group(1));
                String used = unquote(edge.group(2));
                // An edge user -> used is added as used to user, turning the written reversed edge
                // back; an end with no node statement keeps its bare id as its value.
                graph.addEdge(toNode(labels.getOrDefault(used, used)), toNode(labels.getOrDefault(user, user)));
            }
        }
        return graph;
    }

    protected abstract T toNode(String value);

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String unquote(String id) {
        if (id.startsWith("\"") && id.endsWith("\"") && id.length() > 1) {
            return id.substring(1, id.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return id;
    }
}
