package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Python file graphs from import statements. An import is resolved to the file of the
 * longest module name prefix found among the files given; one found nowhere becomes an import
 * node ("import:a.b") that the node matcher resolves against the other packages.
 */
public class PythonFileGraphUtils {
    private static final Logger logger = LoggerFactory.getLogger(PythonFileGraphUtils.class);

    static final String IMPORT_PREFIX = "import:";
    private static final String PY_EXT = ".py";
    private static final String INIT_PY = "__init__.py";
    private static final String SLASH = "/";
    private static final String DOT = ".";
    private static final Pattern IMPORT = Pattern.compile("^import\\s+(.+)$");
    /**
     * Group 1 is the leading dots (the relative level), group 2 the module (empty in "from .
     * import x"), and group 3 the imported names.
     */
    private static final Pattern FROM_IMPORT = Pattern.compile("^from\\s+(\\.*)([\\w.]*)\\s+import\\s+(.+)$");
    private static final Pattern AS = Pattern.compile("\\s+as\\s+.*$");

    /**
     * A conda package folder holds info/index.json.
     */
    public static boolean isConda(String systemPath) {
        return systemPath != null && Files.isRegularFile(Paths.get(systemPath, "info", "index.json"));
    }

    /**
     * Importing a module first runs its packages' __init__.py, so each file is linked to the
     * __init__.py of its own package, and each __init__.py to that of the package above.
     */
    public static void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        Map<String, FileElement> byValue = new HashMap<>();
        // Nodes are keyed by value, so the lookup below finds an __init__.py by path.
        graph.getNodes().forEach(node -> byValue.put(node.getValue(), node));
        for (FileElement node : new ArrayList<>(byValue.values())) {
            String value = node.getValue();
            // For "p-1.0/a/b/c.py" the package init is "p-1.0/a/b/__init__.py". For
            // "p-1.0/a/b/__init__.py" it is "p-1.0/a/__init__.py".
            String dir = value.endsWith(SLASH + INIT_PY) ? parent(parent(value)) : parent(value);
            FileElement init = dir == null ? null : byValue.get(dir + SLASH + INIT_PY);
            if (init != null && !init.equals(node)) {
                // The edge runs init to file, the same direction as an import edge (imported to
                // importer).
                graph.addEdge(init, node);
            }
        }
    }

    private static String parent(String path) {
        int slash = path == null ? -1 : path.lastIndexOf(SLASH);
        return slash < 0 ? null : path.substring(0, slash);
    }

    static boolean isImport(FileElement node) {
        return node.getValue().startsWith(IMPORT_PREFIX);
    }

    /**
     * "a/b.py" and "a/b/__init__.py" are module "a.b"; null for a file that is no module.
     */
    static String moduleName(String relativePath) {
        if (!relativePath.endsWith(PY_EXT)) {
            return null;
        }
        // "a/b/__init__.py" becomes "a/b/", then "a/b", then "a.b". A top-level "__init__.py"
        // leaves nothing and gives null.
        String module = relativePath.endsWith(INIT_PY) ? relativePath.substring(0, relativePath.length() - INIT_PY.length())
                : relativePath.substring(0, relativePath.length() - PY_EXT.length());
        module = module.endsWith(SLASH) ? module.substring(0, module.length() - 1) : module;
        return module.isEmpty() ? null : module.replace(SLASH, DOT);
    }

    /**
     * The files' import graph: an edge from each imported file (or import node) to the file that
     * imports it.
     */
    public static Graph<FileElement> buildFileGraph(Path root, Collection<Path> files, Function<Path, FileElement> toNode) {
        Map<String, Path> modules = new HashMap<>();
        for (Path file : files) {
            String module = moduleName(FileEntryNodeConverter.relativePath(root, file));
            if (module != null) {
                // When two files give one module name, such as "a/b.py" and "a/b/__init__.py", the
                // first in the list wins.
                modules.putIfAbsent(module, file);
            }
        }
        Graph<FileElement> graph = new Graph<>();
        for (Path file : files) {
            FileElement importer = toNode.apply(file);
            // Added up front so a file without imports is still a node.
            graph.addNodes(List.of(importer));
            String relativePath = FileEntryNodeConverter.relativePath(root, file);
            for (String imported : getImports(file, relativePath)) {
                Path target = resolve(modules, imported);
                if (target != null) {
                    // A file importing its own module gets no self-edge.
                    if (!target.equals(file)) {
                        graph.addEdge(toNode.apply(target), importer);
                    }
                } else if (!imported.startsWith(DOT)) {
                    graph.addEdge(new FileElement(IMPORT_PREFIX + imported), importer);
                }
            }
        }
        return graph;
    }

    /**
     * The file of the longest prefix of the module name, or null.
     */
    static Path resolve(Map<String, Path> modules, String module) {
        // "a.b.c" tries "a.b.c", then "a.b", then "a".
        for (String name = module; !name.isEmpty(); name = name.contains(DOT) ? name.substring(0, name.lastIndexOf(DOT)) : "") {
            if (modules.containsKey(name)) {
                return modules.get(name);
            }
        }
        return null;
    }


    /**
     * The absolute module names a file imports. "from a import b" names "a.b", which resolves to
     * "a" when b is not a module; relative imports are made absolute from the file's package, and
     * one that climbs above the root keeps its leading dot.
     */
    static List<String> getImports(Path file, String relativePath) {
        List<String> result = new ArrayList<>();
        for (String statement : statements(file)) {
            Matcher from = FROM_IMPORT.matcher(statement);
            Matcher imp = IMPORT.matcher(statement);
            if (from.matches()) {
                String base = absolute(relativePath, from.group(1).length(), from.group(2));
                for (String name : names(from.group(3))) {
                    // "*" and a bare-dot base add only the base. In "p/m.py", "from . import x"
                    // gives "p.x".
                    result.add(name.equals("*") || base.endsWith(DOT) ? base : base + DOT + name);
                }
            } else if (imp.matches()) {
                result.addAll(names(imp.group(1)));
            }
        }
        return result;
    }

    /**
     * Level 1 is the file's own package, and each further dot goes one folder up. In "p/q/m.py",
     * "from ..r import s" gives "p.r". A top-level file with "from . import x" gives ".".
     */
    private static String absolute(String relativePath, int level, String module) {
        if (level == 0) {
            return module;
        }
        List<String> parts = new ArrayList<>(Arrays.asList(relativePath.split(SLASH)));
        parts.remove(parts.size() - 1);
        for (int i = 1; i < level; i++) {
            if (parts.isEmpty()) {
                return DOT + module;
            }
            parts.remove(parts.size() - 1);
        }
        if (!module.isEmpty()) {
            parts.add(module);
        }
        return parts.isEmpty() ? DOT : String.join(DOT, parts);
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        // "(a as b, c)" gives "a" and "c": parentheses dropped, aliases cut off.
        for (String name : list.replace("(", "").replace(")", "").split(",")) {
            name = AS.matcher(name.trim()).replaceAll("");
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The file's import statements, each on one line: comments dropped, continued and
     * parenthesised lines joined.
     */
    private static List<String> statements(Path file) {
        List<String> statements = new ArrayList<>();
        try {
            StringBuilder current = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Everything from "#" onward is dropped, including a "#" inside a string.
                line = line.replaceAll("#.*$", "").trim();
                // Lines are trimmed, so indented imports (inside functions or try blocks) count
                // too.
                if (current == null && (line.startsWith("import ") || line.startsWith("from "))) {
                    current = new StringBuilder();
                }
                if (current != null) {
                    current.append(' ').append(line.endsWith("\\") ? line.substring(0, line.length() - 1) : line);
                    String text = current.toString();
                    // A parenthesised list stays open until a ")" appears anywhere in the joined
                    // text.
                    boolean open = text.contains("(") && !text.contains(")");
                    if (!open && !line.endsWith("\\")) {
                        statements.add(text.trim().replaceAll("\\s+", " "));
                        current = null;
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable file yields no imports rather than failing the whole graph.
            logger.debug("Unable to read {}: {}", file, e.getMessage());
        }
        return statements;
    }
}
