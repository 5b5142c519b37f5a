/*
 * Indexes the file nodes of all graphs by module name in init, then answers match for import nodes
 * from that index alone. init must run before match, and each call rebuilds the map from scratch.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.FileElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Matches an import node ("import:a.b") to the files of the longest module name prefix among the
 * graphs' files, whose module is their path after the first folder (the package's
 * "<name>-<version>" folder).
 */
public class PythonModuleNodeMatcher implements NodeMatcher<FileElement> {

    private static final String SLASH = "/";
    private static final String DOT = ".";

    private final Map<String, Set<FileElement>> modules = new HashMap<>();

    @Override
    public void init(Collection<FileElement> nodes) {
        modules.clear();
        for (FileElement node : nodes) {
            String value = node.getValue();
            int slash = value.indexOf(SLASH);
            // Import nodes and values with no folder are skipped; "b-1.0/a.py" and
            // "c-2.0/a/__init__.py" both index as "a", so one set can hold files of several
            // packages.
            String module = PythonFileGraphUtils.isImport(node) || slash < 0 ? null : PythonFileGraphUtils.moduleName(value.substring(slash + 1));
            if (module != null) {
                modules.computeIfAbsent(module, m -> new HashSet<>()).add(node);
            }
        }
    }

    @Override
    public Set<FileElement> match(FileElement node) {
        if (!PythonFileGraphUtils.isImport(node)) {
            return Set.of();
        }
        String name = node.getValue().substring(PythonFileGraphUtils.IMPORT_PREFIX.length());
        // Drops the last dotted part until a name is found: "import:a.b.c" tries "a.b.c", "a.b",
        // then "a"; none found gives an empty set.
        for (; !name.isEmpty(); name = name.contains(DOT) ? name.substring(0, name.lastIndexOf(DOT)) : "") {
            if (modules.containsKey(name)) {
                return modules.get(name);
            }
        }
        return Set.of();
    }
}
