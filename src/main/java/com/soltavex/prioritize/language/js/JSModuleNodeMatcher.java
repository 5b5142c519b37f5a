package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.FileElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a "require:<specifier>" node to the files of the package it names: those its
 * package.json entry points give for the specifier (the graphs' "export:" nodes), else, for a
 * path into the package ("b/lib/x"), the file at that path (as given, with a JS extension, or the
 * folder's index). A package's files are those whose first folder ("@scope/name" counting as one)
 * is "<name>-<version>".
 */
public class JSModuleNodeMatcher implements NodeMatcher<FileElement> {

    private static final String SCOPE = "@";
    /**
     * The lazy name stops at the first "-X.Y.Z" that reaches the end, with an optional "-" or "+"
     * suffix: "b-2.0.0" gives "b", "my-lib-1.2.3-beta" gives "my-lib".
     */
    private static final Pattern PACKAGE_FOLDER = Pattern.compile("^(.+?)-\\d+\\.\\d+\\.\\d+(?:[-+].*)?$");

    private final Map<String, Set<FileElement>> exports = new HashMap<>();
    private final Map<String, Set<FileElement>> files = new HashMap<>();

    @Override
    public void init(Collection<FileElement> nodes) {
        // Clearing first means a repeated init keeps no nodes from earlier graphs.
        exports.clear();
        files.clear();
        for (FileElement node : nodes) {
            String value = node.getValue();
            if (value.startsWith(JSFileGraphUtils.EXPORT_PREFIX)) {
                // The key is the text between the prefix and the first separator; the rest becomes
                // a new file element.
                int separator = value.indexOf(JSFileGraphUtils.EXPORT_SEPARATOR);
                exports.computeIfAbsent(value.substring(JSFileGraphUtils.EXPORT_PREFIX.length(), separator), s -> new HashSet<>())
                        .add(new FileElement(value.substring(separator + 1)));
            } else if (!value.startsWith(JSFileGraphUtils.REQUIRE_PREFIX)) {
                String path = packagePath(value);
                if (path != null) {
                    files.computeIfAbsent(path, p -> new HashSet<>()).add(node);
                }
            }
        }
    }

    @Override
    public Set<FileElement> match(FileElement node) {
        if (!JSFileGraphUtils.isRequire(node)) {
            return Set.of();
        }
        String specifier = node.getValue().substring(JSFileGraphUtils.REQUIRE_PREFIX.length());
        // Entry-point matches win, and no path lookup is then tried.
        if (exports.containsKey(specifier)) {
            return exports.get(specifier);
        }
        String[] nameAndPath = splitPackage(specifier);
        Set<FileElement> result = new HashSet<>();
        // A bare package ("b", "@s/b") has an empty path, so it matches only through its exports.
        if (nameAndPath != null && !nameAndPath[1].isEmpty()) {
            // "b/lib/" and "b/lib" both look up "b/lib", "b/lib.js" and "b/lib/index.js" (per
            // extension), and the result is the union of all hits.
            String path = specifier.endsWith(JSFileGraphUtils.SLASH) ? specifier.substring(0, specifier.length() - 1) : specifier;
            result.addAll(files.getOrDefault(path, Set.of()));
            JSFileGraphUtils.JS_EXTS.forEach(ext -> result.addAll(files.getOrDefault(path + ext, Set.of())));
            JSFileGraphUtils.JS_EXTS.forEach(ext -> result.addAll(files.getOrDefault(path + JSFileGraphUtils.SLASH + JSFileGraphUtils.INDEX + ext, Set.of())));
        }
        return result;
    }

    /**
     * "b-2.0.0/lib/x.js" gives "b/lib/x.js", "@s/b-1.0.0/x.js" gives "@s/b/x.js"; null for a value
     * whose first folder is no "<name>-<version>", such as a project file's.
     */
    static String packagePath(String value) {
        String[] folderAndPath = splitPackage(value);
        if (folderAndPath == null) {
            return null;
        }
        Matcher folder = PACKAGE_FOLDER.matcher(folderAndPath[0]);
        return folder.matches() ? folder.group(1) + JSFileGraphUtils.SLASH + folderAndPath[1] : null;
    }

    /**
     * The package part of a path (one folder, or two for a scope "@s/") and the rest; null when
     * there is no folder.
     */
    private static String[] splitPackage(String path) {
        int slash = path.indexOf(JSFileGraphUtils.SLASH);
        // For a scope the package part ends at the second slash, and "@s/b" alone is all package.
        if (path.startsWith(SCOPE) && slash > 0) {
            slash = path.indexOf(JSFileGraphUtils.SLASH, slash + 1);
            if (slash < 0) {
                return new String[] {path, ""};
            }
        } else if (slash < 0) {
            // A lone "@s" names no package. A plain "b" is a package with an empty rest.
            return path.startsWith(SCOPE) ? null : new String[] {path, ""};
        }
        return new String[] {path.substring(0, slash), path.substring(slash + 1)};
    }
}
