/*
 * Runs the command-line Main end to end with `-l JS` over project trees written into a JUnit temp
 * folder, from request JSON built as strings. It then reads out/reachability-results.json and
 * compares each dependency's vulnerability traces, keyed by sha1. The cases cover resolution
 * through package.json "main" and "exports", sub-projects that each have their own node_modules,
 * and packages that must be downloaded because no systemPath is given. Before each test
 * java.io.tmpdir points into the test folder, and it is restored afterwards.
 */
package com.soltavex.prioritize.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The JavaScript jobs as a user runs them: a request, a project folder, `-l JS`.
 */
class MainJsJobTest {

    @TempDir
    Path dir;

    private String tmpDir;

    @BeforeEach
    void useOwnTempDir() {
        // java.io.tmpdir is a JVM-wide property, so the old value is kept here for restoreTempDir;
        // left changed, it would affect whatever runs later in the same JVM.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.resolve("tmp").toString());
    }

    @AfterEach
    void restoreTempDir() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    void projectFileReachesVulnerableFileThroughTwoPackages() throws IOException {
        write("proj/package.json", "{\"name\": \"app\"}");
        // The second require sits inside a line comment; the trace the test expects starts from
        // index.js through alpha only.
        write("proj/index.js", "const a = require('alpha');\n// require('gamma')\n");
        // "main" is given without an extension, yet the expected trace names lib/main.js, so the
        // entry resolves to the .js file.
        write("proj/node_modules/alpha/package.json", "{\"name\": \"alpha\", \"main\": \"lib/main\"}");
        write("proj/node_modules/alpha/lib/main.js", "import { parse } from 'beta';\nexport * from './util';\n");
        write("proj/node_modules/alpha/lib/util.js", "");
        // beta has no "main"; its "." export sends the require condition to lib/entry.cjs, which
        // is the node expected right after alpha's main.js.
        write("proj/node_modules/beta/package.json", "{\"name\": \"beta\", \"exports\": {\".\": {\"require\": \"./lib/entry.cjs\"}}}");
        // entry.cjs reaches decode.js only through a dynamic import() with a relative path.
        write("proj/node_modules/beta/lib/entry.cjs", "module.exports = () => import('./deep/decode.js');");
        write("proj/node_modules/beta/lib/deep/decode.js", "");
        // Nothing imports unused.js, so CVE-2's vulnerable file gets an empty trace list rather
        // than no entry.
        write("proj/node_modules/beta/lib/unused.js", "");
        String request = request(
                dep("alpha", "1.0.0", "a1", "proj/node_modules/alpha/package.json", "proj/package.json", false, ""),
                dep("beta", "2.0.0", "b2", "proj/node_modules/beta/package.json", "proj/package.json", false,
                        vul("CVE-1", "lib/deep/decode.js") + "," + vul("CVE-2", "lib/unused.js")));

        Map<String, JsonElement> traces = run(request);

        // Project files appear by their path under proj, while dependency files carry a
        // "<name>-<version>/" prefix. util.js is re-exported by main.js but lies off the path to
        // decode.js, so it is absent.
        assertEquals(JsonParser.parseString("{\"CVE-1\": [[\"index.js\", \"alpha-1.0.0/lib/main.js\", \"beta-2.0.0/lib/entry.cjs\","
                + " \"beta-2.0.0/lib/deep/decode.js\"]], \"CVE-2\": []}"), traces.get("b2"));
    }

    @Test
    void eachSubModuleIsAnalysedWithItsOwnDependencies() throws IOException {
        // Two sub-projects, each with its own package.json and node_modules; left is installed
        // only under one and right only under two.
        write("proj/one/package.json", "{}");
        write("proj/one/index.js", "require('left')");
        write("proj/one/node_modules/left/package.json", "{}");
        write("proj/one/node_modules/left/index.js", "");
        write("proj/two/package.json", "{}");
        // Imports a deep path inside right, not the package itself, so the package's main file
        // good.js is bypassed.
        write("proj/two/src/main.mjs", "import bad from 'right/lib/bad';");
        write("proj/two/node_modules/right/package.json", "{\"main\": \"lib/good.js\"}");
        write("proj/two/node_modules/right/lib/good.js", "");
        write("proj/two/node_modules/right/lib/bad.js", "");
        String request = request(
                dep("left", "0.1.0", "l1", "proj/one/node_modules/left/package.json", "proj/one/package.json", false, vul("CVE-L", "index.js")),
                dep("right", "3.1.4", "r3", "proj/two/node_modules/right/package.json", "proj/two/package.json", false,
                        vul("CVE-B", "lib/bad.js") + "," + vul("CVE-G", "lib/good.js")));

        Map<String, JsonElement> traces = run(request);

        assertEquals(JsonParser.parseString("{\"CVE-L\": [[\"index.js\", \"left-0.1.0/index.js\"]]}"), traces.get("l1"));
        // Project paths are relative to each sub-project folder (index.js, src/main.mjs), not to
        // proj. good.js is never imported, so CVE-G has an empty trace.
        assertEquals(JsonParser.parseString("{\"CVE-B\": [[\"src/main.mjs\", \"right-3.1.4/lib/bad.js\"]], \"CVE-G\": []}"), traces.get("r3"));
    }

    /**
     * npm pack fetches the tarball; a version that does not exist fails alone (it is optional, so
     * the run goes on). A second run takes the graph from the local cache and package.json from
     * npm view.
     */
    @Test
    void npmPackDownloadsPackageWithoutSystemPath() throws IOException {
        write("proj/package.json", "{}");
        write("proj/index.js", "const isNumber = require('is-number');");
        // Neither entry has a systemPath, so the package has to be fetched; the 99.0.0 entry is
        // marked optional.
        String request = request(
                dep("is-number", "7.0.0", "n7", null, "proj/package.json", false, vul("CVE-N", "index.js")),
                dep("is-number", "99.0.0", "n99", null, "proj/package.json", true, vul("CVE-X", "index.js")));

        // The second pass covers the cached path described above and must give the same traces as
        // the first.
        for (int run = 0; run < 2; run++) {
            Map<String, JsonElement> traces = run(request);

            assertEquals(JsonParser.parseString("{\"CVE-N\": [[\"index.js\", \"is-number-7.0.0/index.js\"]]}"), traces.get("n7"));
            // The missing version still gets an entry under its sha1, with an empty trace list,
            // and run has already asserted exit code 0.
            assertEquals(JsonParser.parseString("{\"CVE-X\": []}"), traces.get("n99"));
        }
    }

    private void write(String path, String text) throws IOException {
        // Creates parent folders first, so nested paths such as node_modules/beta/lib/deep can be
        // written in one call.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /**
     * The systemPath key and its trailing comma are left out entirely when null, which is why the
     * format has a bare "%s" before "manifestPath"; paths are made absolute under dir, and
     * artifactId becomes "<name>-<version>.tgz".
     */
    private String dep(String name, String version, String sha1, String systemPath, String manifestPath, boolean optional, String vuls) {
        return String.format("{\"groupId\": \"%s\", \"artifactId\": \"%s-%s.tgz\", \"version\": \"%s\", \"sha1\": \"%s\", \"dependencyType\": \"NPM\","
                + " %s \"manifestPath\": \"%s\", \"optional\": %s, \"vulnerabilities\": [%s]}", name, name, version, version, sha1,
                systemPath == null ? "" : "\"systemPath\": \"" + dir.resolve(systemPath) + "\",", dir.resolve(manifestPath), optional, vuls);
    }

    private static String vul(String name, String relativePath) {
        // extraData is itself a JSON string that holds relativePath, so its quotes are escaped
        // twice, once for the outer JSON and once for the Java literal.
        return String.format("{\"name\": \"%s\", \"vulnerableEntities\": [{\"extraData\": \"{\\\"relativePath\\\": \\\"%s\\\"}\"}]}", name, relativePath);
    }

    private static String request(String... dependencies) {
        // Puts every dependency into a single project under a fixed org token.
        return "{\"orgToken\": \"org\", \"projects\": [{\"dependencies\": [" + String.join(",", dependencies) + "]}]}";
    }

    /**
     * Runs Main on the request and returns each dependency's vulnerability traces by sha1.
     */
    private Map<String, JsonElement> run(String request) throws IOException {
        write("req.json", request);
        // -r is the request file, -d the project folder, -o the output folder, and -l the
        // language.
        int exitCode = new CommandLine(new Main()).execute("-r", dir.resolve("req.json").toString(), "-d", dir.resolve("proj").toString(),
                "-o", dir.resolve("out").toString(), "-l", "JS");
        assertEquals(0, exitCode);
        Map<String, JsonElement> traces = new HashMap<>();
        JsonArray results = JsonParser.parseString(Files.readString(dir.resolve("out/reachability-results.json"))).getAsJsonArray();
        // Results without vulnerabilityAnalysisResult are skipped; a later result with the same
        // sha1 would replace an earlier one in the map.
        results.forEach(result -> {
            JsonElement analysis = result.getAsJsonObject().get("vulnerabilityAnalysisResult");
            if (analysis != null) {
                traces.put(analysis.getAsJsonObject().get("sha1").getAsString(), analysis.getAsJsonObject().get("vulnerabilityTraces"));
            }
        });
        return traces;
    }
}
