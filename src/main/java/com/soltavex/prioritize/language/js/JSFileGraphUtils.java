package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds JavaScript file graphs from require(...), import ... from, import(...) and export ... from.
 * A relative specifier resolves to a file of the same module: the path as given, with a JS
 * extension, or the folder's index. Any other specifier becomes a node "require:<specifier>",
 * which JSModuleNodeMatcher matches at analysis time to the files of the package of that name, so
 * a dependency's graph never names another package's version. A module's package.json entry points
 * ("exports", else "main") are kept as isolated nodes "export:<specifier>=<file's node value>" for
 * that matcher. File nodes are "<name>-<version>/<path in the package>" for a dependency and the
 * path relative to the module folder for the project's files.
 */
public class JSFileGraphUtils {
    private static final Logger logger = LoggerFactory.getLogger(JSFileGraphUtils.class);

    static final String REQUIRE_PREFIX = "require:";
    static final String EXPORT_PREFIX = "export:";
    static final String EXPORT_SEPARATOR = "=";
    static final List<String> JS_EXTS = List.of(".js", ".mjs", ".cjs", ".jsx");
    static final String INDEX = "index";
    static final String SLASH = "/";
    private static final String DOT = ".";
    private static final String DOT_SLASH = "./";
    private static final String STAR = "*";
    private static final String DASH = "-";
    private static final String NODE_BUILTIN_PREFIX = "node:";
    private static final String PACKAGE_IMPORTS_PREFIX = "#";
    private static final String PACKAGE_JSON = "package.json";
    private static final String NODE_MODULES = "node_modules";
    private static final String NAME = "name";
    private static final String MAIN = "main";
    private static final String EXPORTS = "exports";

    /**
     * A specifier is a run with no quote, whitespace or "$". This means a template literal
     * containing ${...} never matches, and neither does a specifier with spaces.
     */
    private static final String SPECIFIER = "([^'\"`\\s$]+)";
    /**
     * The backreference \1 makes the closing quote match the opening one, so require('a") does not
     * match.
     */
    private static final Pattern REQUIRE = Pattern.compile("\\brequire\\s*\\(\\s*(['\"`])" + SPECIFIER + "\\1\\s*\\)");
    /**
     * import(...) is matched separately from the static import, which allows only ' and " and no
     * backquote.
     */
    private static final Pattern DYNAMIC_IMPORT = Pattern.compile("\\bimport\\s*\\(\\s*(['\"`])" + SPECIFIER + "\\1\\s*\\)");
    // import x from 'a', import {x as y} from "a", import * as x from 'a', import 'a', export * from 'a',
    // export {x} from 'a'
    private static final Pattern IMPORT_EXPORT_FROM = Pattern.compile("\\b(?:import|export)\\s*(?:[\\w$*{}\\s,]+?\\s*from\\s*)?(['\"])" + SPECIFIER + "\\1");
    /**
     * In every pattern the specifier is group 2, which getSpecifiers reads.
     */
    private static final List<Pattern> SPECIFIER_PATTERNS = List.of(REQUIRE, DYNAMIC_IMPORT, IMPORT_EXPORT_FROM);

    /**
     * The dependency's package, rooted at the folder of its artifact (its package.json), which is
     * the sources root JSFileGraphBuilder builds from; empty without an artifact.
     */
    public static Set<JavascriptModuleInformation> getJSModuleInfos(Dependency dependency) {
        // With no artifact there is no package.json to read, so the dependency contributes no
        // module.
        if (dependency.getArtifact() == null) {
            return Set.of();
        }
        JSONObject packageJson = readPackageJson(dependency.getArtifact().toPath());
        // The groupId is the package name, and package.json's "name" is used only when the groupId
        // is blank. If both are blank the name is null, and no export nodes are added.
        String name = StringUtils.defaultIfBlank(dependency.getGroupId(), packageJson.optString(NAME, null));
        // An empty directory places the module at the sources root itself, and the prefix keeps
        // its file nodes apart from those of other packages.
        return Set.of(new JavascriptModuleInformation(name, "", nodePrefix(dependency), entryPoints(packageJson)));
    }

    /**
     * The project's module at the given folder, named as its package.json (if any) says; its
     * files' nodes are their paths relative to that folder.
     */
    public static JavascriptModuleInformation getProjectModuleInfo(Path moduleRoot) {
        JSONObject packageJson = readPackageJson(moduleRoot.resolve(PACKAGE_JSON));
        // The name is null when package.json has none or it is blank. The empty prefix and
        // directory leave file nodes as bare paths relative to moduleRoot.
        return new JavascriptModuleInformation(StringUtils.defaultIfBlank(packageJson.optString(NAME, null), null), "", "",
                entryPoints(packageJson));
    }

    /**
     * "<groupId>-<version>/", the start of every node value of the dependency's files; the
     * vulnerable files' values are made the same way.
     */
    public static String nodePrefix(Dependency dependency) {
        // For example, groupId "a" and version "1.0.0" give "a-1.0.0/".
        return dependency.getGroupId() + DASH + dependency.getVersion() + SLASH;
    }

    static boolean isRequire(FileElement node) {
        return node.getValue().startsWith(REQUIRE_PREFIX);
    }

    /**
     * A file's node, neither a "require:" nor an "export:" node.
     */
    static boolean isFile(FileElement node) {
        return !isRequire(node) && !node.getValue().startsWith(EXPORT_PREFIX);
    }

    private static JSONObject readPackageJson(Path packageJson) {
        try {
            return new JSONObject(Files.readString(packageJson, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, including a missing file, an unreadable file or invalid JSON, gives an
            // empty object. Callers then fall back to the groupId and to "main" or "index".
            logger.debug("Unable to read {}: {}", packageJson, e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * "exports" as a subpath map ({".": ..., "./x": ...}) or as the "." target alone; without it
     * "." is "main", else "index". Every target a condition may choose is kept.
     */
    static Map<String, Set<String>> entryPoints(JSONObject packageJson) {
        Map<String, Set<String>> result = new HashMap<>();
        Object exports = packageJson.opt(EXPORTS);
        // When "exports" is absent or JSON null, "." maps to "main". optString returns "" for a
        // missing "main", and that gives "index".
        if (exports == null || JSONObject.NULL.equals(exports)) {
            result.put(DOT, Set.of(StringUtils.defaultIfBlank(packageJson.optString(MAIN), INDEX)));
        } else if (exports instanceof JSONObject && ((JSONObject) exports).keySet().stream().anyMatch(key -> key.startsWith(DOT))) {
            JSONObject subpaths = (JSONObject) exports;
            subpaths.keySet().forEach(subpath -> result.put(subpath, targets(subpaths.get(subpath))));
        } else {
            // A string, an array or a condition object is the target of "." alone.
            result.put(DOT, targets(exports));
        }
        return result;
    }

    /**
     * The strings of a target, in arrays and condition objects ({"import": ..., "require": ...})
     * at any depth.
     */
    private static Set<String> targets(Object target) {
        Set<String> result = new HashSet<>();
        // Numbers, booleans and null add nothing, so a null target yields an empty set, and so do
        // no export nodes.
        if (target instanceof String) {
            result.add((String) target);
        } else if (target instanceof JSONArray) {
            ((JSONArray) target).forEach(element -> result.addAll(targets(element)));
        } else if (target instanceof JSONObject) {
            JSONObject conditions = (JSONObject) target;
            conditions.keySet().forEach(condition -> result.addAll(targets(conditions.get(condition))));
        }
        return result;
    }

    /**
     * The modules' file graph, forward: an edge from each file to the file or "require:" node it
     * imports; reversed, from the imported to the importer, as analysis graphs are. With
     * skipNestedModules, a sub-folder holding its own package.json (another module of the
     * project) is left out; node_modules and hidden folders always are.
     */
    public static Graph<FileElement> buildFileGraph(String graphType, Path srcRoot, Set<JavascriptModuleInformation> moduleInfos,
                                                    boolean skipNestedModules, boolean reversed) {
        Graph<FileElement> graph = new Graph<>();
        for (JavascriptModuleInformation moduleInfo : moduleInfos) {
            // A module's directory is relative to srcRoot, and "" gives srcRoot itself.
            Path moduleDir = srcRoot.resolve(moduleInfo.getDirectory());
            List<Path> files;
            try {
                files = moduleFiles(moduleDir, skipNestedModules);
            } catch (IOException e) {
                logger.warn("Unable to list the files of {}: {}", moduleDir, e.getMessage());
                // A module whose files cannot be listed is skipped, and the other modules still
                // reach the graph.
                continue;
            }
            // The set serves lookups in resolveFile, while the list keeps the walk order.
            Set<Path> fileSet = new HashSet<>(files);
            // For example, with prefix "a-1.0.0/", the file lib/x.js becomes "a-1.0.0/lib/x.js".
            Function<Path, FileElement> toNode = file -> new FileElement(moduleInfo.getNodePrefix() + FileEntryNodeConverter.relativePath(moduleDir, file));
            // Every file becomes a node, even one that imports nothing and is imported by nothing.
            files.forEach(file -> graph.addNodes(List.of(toNode.apply(file))));
            // Entry points add only isolated "export:" nodes, never edges.
            addEntryPoints(graph, moduleInfo, moduleDir, files, fileSet, toNode);
            for (Path file : files) {
                FileElement importer = toNode.apply(file);
                for (String specifier : getSpecifiers(file)) {
                    // Relative specifiers resolve from the importing file's folder, so the same
                    // specifier in two files can lead to different files.
                    FileElement imported = resolve(specifier, file, fileSet, toNode);
                    // Specifiers that cannot be resolved add no edge, and neither do files that
                    // import themselves.
                    if (imported != null && !imported.equals(importer)) {
                        // When reversed, the edge runs from the imported file to the importer, the
                        // direction analysis graphs use.
                        if (reversed) {
                            graph.addEdge(imported, importer);
                        } else {
                            graph.addEdge(importer, imported);
                        }
                    }
                }
            }
        }
        logger.debug("Built {} of {}: {} nodes, {} edges", graphType, srcRoot, graph.getNodes().size(), graph.getEdges().size());
        return graph;
    }

    private static List<Path> moduleFiles(Path moduleDir, boolean skipNestedModules) throws IOException {
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(moduleDir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // The walk's root may have no file name, as a filesystem root has none, so "" is
                // used.
                String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // The module folder itself is never skipped. Only its sub-folders are skipped:
                // those named node_modules, those starting with ".", and, with skipNestedModules,
                // those holding a package.json.
                boolean skip = !dir.equals(moduleDir) && (name.equals(NODE_MODULES) || name.startsWith(DOT)
                        || skipNestedModules && Files.isRegularFile(dir.resolve(PACKAGE_JSON)));
                return skip ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Only regular files with a JS extension count. Because the walk follows no
                // symbolic links, a linked file is not a regular file here.
                if (attrs.isRegularFile() && JS_EXTS.stream().anyMatch(file.getFileName().toString()::endsWith)) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                // An entry that cannot be visited is logged and passed over, and the walk goes on.
                logger.debug("Unable to visit {}: {}", file, e.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    /**
     * One "export:<name>[/<subpath>]=<file>" node per file an entry point leads to; a subpath
     * with "*" stands for each file its target's pattern matches.
     */
    private static void addEntryPoints(Graph<FileElement> graph, JavascriptModuleInformation moduleInfo, Path moduleDir,
                                       List<Path> files, Set<Path> fileSet, Function<Path, FileElement> toNode) {
        // A module with no name gets no "export:" nodes, because no specifier could name it.
        if (moduleInfo.getName() == null) {
            return;
        }
        moduleInfo.getEntryPoints().forEach((subpath, targets) -> {
            // "." gives the name itself and "./x" gives "<name>/x". For name "a", "./utils"
            // becomes "a/utils".
            String specifier = moduleInfo.getName() + StringUtils.removeStart(subpath, DOT);
            for (String target : targets) {
                if (!subpath.contains(STAR)) {
                    // A target is looked up the way a relative import is. A target that is not one
                    // of the module's files gives no node.
                    Path file = resolveFile(moduleDir.resolve(target).normalize(), fileSet);
                    if (file != null) {
                        graph.addNodes(List.of(exportNode(specifier, toNode.apply(file))));
                    }
                } else if (StringUtils.countMatches(target, STAR) == 1) {
                    String[] pattern = StringUtils.removeStart(target, DOT_SLASH).split("\\*", -1);
                    for (Path file : files) {
                        String path = FileEntryNodeConverter.relativePath(moduleDir, file);
                        // The length test keeps the prefix and suffix from overlapping. With
                        // "a*a", the file "a" passes both other tests but leaves no room for a
                        // match.
                        if (path.startsWith(pattern[0]) && path.endsWith(pattern[1]) && path.length() >= pattern[0].length() + pattern[1].length()) {
                            String match = path.substring(pattern[0].length(), path.length() - pattern[1].length());
                            graph.addNodes(List.of(exportNode(specifier.replace(STAR, match), toNode.apply(file))));
                        }
                    }
                }
            }
        });
    }

    private static FileElement exportNode(String specifier, FileElement file) {
        // For example, specifier "a" and file "a-1.0.0/index.js" give "export:a=a-1.0.0/index.js".
        return new FileElement(EXPORT_PREFIX + specifier + EXPORT_SEPARATOR + file.getValue());
    }

    /**
     * A relative specifier's file in the module, or null; a "require:" node for a package; null
     * for Node's built-ins ("node:fs"), package imports ("#x") and absolute paths.
     */
    private static FileElement resolve(String specifier, Path file, Set<Path> fileSet, Function<Path, FileElement> toNode) {
        // Only ".", "./..." and specifiers starting with ".." are treated as relative.
        if (specifier.equals(DOT) || specifier.startsWith(DOT_SLASH) || specifier.startsWith("..")) {
            // A target outside fileSet, such as another module or node_modules, gives null, not a
            // "require:" node.
            Path target = resolveFile(file.getParent().resolve(specifier).normalize(), fileSet);
            return target != null ? toNode.apply(target) : null;
        }
        if (specifier.startsWith(NODE_BUILTIN_PREFIX) || specifier.startsWith(PACKAGE_IMPORTS_PREFIX) || specifier.startsWith(SLASH)) {
            return null;
        }
        // A bare specifier keeps its subpath, so "a/lib/x" becomes "require:a/lib/x".
        return new FileElement(REQUIRE_PREFIX + specifier);
    }

    /**
     * As Node looks a path up: the file itself, with a JS extension, else the folder's index.
     */
    private static Path resolveFile(Path path, Set<Path> fileSet) {
        // A path with no file name, such as a root, names no file.
        if (path.getFileName() == null) {
            return null;
        }
        // Candidates are tried in order and the first one in fileSet wins. For "x" the order is x,
        // x.js, x.mjs, x.cjs, x.jsx, then x/index.js and the other index files.
        List<Path> candidates = new ArrayList<>();
        candidates.add(path);
        JS_EXTS.forEach(ext -> candidates.add(path.resolveSibling(path.getFileName() + ext)));
        JS_EXTS.forEach(ext -> candidates.add(path.resolve(INDEX + ext)));
        return candidates.stream().filter(fileSet::contains).findFirst().orElse(null);
    }

    /**
     * The specifiers the file requires, imports or re-exports, comments left out.
     */
    static List<String> getSpecifiers(Path file) {
        List<String> specifiers = new ArrayList<>();
        try {
            // Comments are blanked first, so commented-out imports give no specifiers.
            String text = stripComments(Files.readString(file, StandardCharsets.UTF_8));
            // Specifiers come grouped by pattern, not by their position in the file, and a
            // repeated one appears once for each occurrence.
            for (Pattern pattern : SPECIFIER_PATTERNS) {
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    specifiers.add(matcher.group(2));
                }
            }
        } catch (IOException e) {
            // An unreadable or badly encoded file gives no specifiers, and so no edges, instead of
            // failing the graph.
            logger.debug("Unable to read {}: {}", file, e.getMessage());
        }
        return specifiers;
    }

    /**
     * The text with its comments blanked; strings and template literals are kept as they are, so
     * a "//" inside one starts no comment. Regular expression literals are not told apart.
     */
    static String stripComments(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A line comment is dropped but its newline is kept, so the lines stay apart.
            if (text.startsWith("//", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                // A block comment becomes a single space so the tokens on either side stay apart,
                // and an unclosed one runs to the end of the text.
                result.append(' ');
            } else if (c == '\'' || c == '"' || c == '`') {
                int start = i++;
                // A quoted string ends at its quote or at the line's end; a template literal only
                // at its backquote.
                while (i < text.length() && text.charAt(i) != c && (c == '`' || text.charAt(i) != '\n')) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    i += text.charAt(i) == '\\' ? 2 : 1;
                }
                // Steps past the closing quote, without running past the text when the string is
                // unterminated.
                i = Math.min(i + 1, text.length());
                // Strings are copied whole, so the specifiers inside them survive for the
                // patterns.
                result.append(text, start, i);
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

}
