package io.mend.javascript.core.reachability.model;

import java.util.Map;
import java.util.Set;

import lombok.Value;

/**
 * What the JavaScript file graph reads of one module (a folder with its package.json): the name
 * other modules require it by, where its files are, how its files' nodes are named, and the
 * entry points its package.json declares.
 */
@Value
public class JavascriptModuleInformation {
    /**
     * The package name a require or import names the module by; null when it has none.
     */
    String name;
    /**
     * The module's folder, relative to the sources root the graph is built from ("" for that root).
     */
    String directory;
    /**
     * Put before a file's path in the module to give its node value: "<name>-<version>/" for a
     * dependency, "" for the project's own files.
     */
    String nodePrefix;
    /**
     * Subpath ("." or "./feature", possibly with one "*") to the paths package.json maps it to
     * through "exports", else "." to "main" (or "index").
     */
    Map<String, Set<String>> entryPoints;
}
