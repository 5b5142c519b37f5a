/*
 * Runs the whole prioritize flow over PythonFixture's project and site-packages. Each test then
 * checks the vulnerability traces set on the returned DependencyInfo objects and the per-language
 * entries of scan-metrics.json in the output folder. Every test gets a fresh folder, and
 * java.io.tmpdir points into it until tearDown restores it. A trace is a list of paths that starts
 * at a project file, and each later file is imported by the one before it.
 */
package com.soltavex.prioritize.language.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltavex.prioritize.common.client.PrioritizeClient;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;

class PythonFileJobTest {

    @TempDir
    Path dir;
    /**
     * Holds the JVM's temp folder setting so tearDown can put it back; otherwise later tests would
     * keep using this test's deleted folder.
     */
    private String tmpDir;
    private PythonFixture fixture;

    @BeforeEach
    void setUp() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        // The tmp subfolder must exist before it is named as java.io.tmpdir.
        System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp")).toString());
        fixture = new PythonFixture(dir);
    }

    @AfterEach
    void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Passes only alpha; beta is analysed because it is listed among alpha's children.
     */
    private List<DependencyInfo> run(Set<Language> languages) throws Exception {
        return run(languages, List.of(fixture.alpha));
    }

    private List<DependencyInfo> run(Set<Language> languages, List<DependencyInfo> dependencies) throws Exception {
        // Cache upload and download are turned off, so no remote cache is involved and the cache
        // counts come only from this machine.
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", "https://localhost/agent");
        configuration.setOutputDir(dir.resolve("out"));
        configuration.setUploadCache(false);
        configuration.setDownloadCache(false);
        // get(0) in the tests relies on alpha being the first and only top-level dependency in the
        // returned list.
        return List.copyOf(new PrioritizeClient(languages, dependencies, fixture.project, configuration).prioritize());
    }

    /**
     * Metrics are keyed by language name, such as PYTHON or JS. They are read after a run, so in
     * secondRunReusesTheLocalDotCache the second read sees the second run's counts.
     */
    private Map<String, ScanMetrics> metrics() throws Exception {
        return new Gson().fromJson(Files.readString(dir.resolve("out/scan-metrics.json")),
                new TypeToken<Map<String, ScanMetrics>>() { }.getType());
    }

    @Test
    void reachedVulnerabilityComesBackWithItsTraceProjectFileFirst() throws Exception {
        DependencyInfo alpha = run(Set.of(Language.PYTHON)).get(0);
        // beta is alpha's only child, so the first element of alpha's children is beta.
        Map<String, List<List<String>>> betaTraces = alpha.getChildren().iterator().next().getVulnerabilityAnalysisResult().getVulnerabilityTraces();

        // main.py imports alpha, alpha/__init__.py imports alpha.core, and core.py imports
        // beta.vuln. The one expected trace therefore walks these four files, each under its
        // name-version folder, such as alpha-1.0.
        assertEquals(List.of(List.of("main.py", "alpha-1.0/alpha/__init__.py", "alpha-1.0/alpha/core.py", "beta-2.0/beta/vuln.py")),
                betaTraces.get("CVE-REACHED"));
        assertEquals(List.of(List.of("main.py", "alpha-1.0/alpha/__init__.py", "alpha-1.0/alpha/core.py")),
                alpha.getVulnerabilityAnalysisResult().getVulnerabilityTraces().get("CVE-A"));
    }

    @Test
    void unimportedVulnerableFileComesBackWithoutTrace() throws Exception {
        DependencyInfo beta = run(Set.of(Language.PYTHON)).get(0).getChildren().iterator().next();

        // beta/safe.py is listed in RECORD, but nothing imports it. The vulnerability is expected
        // to stay on the dependency with an empty trace list rather than be dropped.
        assertEquals(List.of(), beta.getVulnerabilityAnalysisResult().getVulnerabilityTraces().get("CVE-UNREACHED"));
    }

    @Test
    void vulnerabilityWithoutOrWithMissingElementsIsWidenedToItsPackage() throws Exception {
        DependencyInfo beta = run(Set.of(Language.PYTHON)).get(0).getChildren().iterator().next();

        Map<String, List<List<String>>> traces = beta.getVulnerabilityAnalysisResult().getVulnerabilityTraces();
        // CVE-NO-ELEMENTS names no file, and CVE-MISSING names beta/gone.py, which is neither on
        // disk nor in RECORD. Both are expected to cover the whole beta package, so their traces
        // include the trace to vuln.py. Metrics list both under beta's sha1, b2.
        assertTrue(traces.get("CVE-NO-ELEMENTS").contains(traces.get("CVE-REACHED").get(0)));
        assertTrue(traces.get("CVE-MISSING").contains(traces.get("CVE-REACHED").get(0)));
        assertEquals(Map.of("CVE-NO-ELEMENTS", Set.of("b2"), "CVE-MISSING", Set.of("b2")), metrics().get("PYTHON").getBadElementVuls());
    }

    @Test
    void dependencyWithoutSha1FailsTheLanguageAndTheOthersStillRun() throws Exception {
        // With beta lacking a sha1, the whole Python analysis is expected to fail: alpha keeps no
        // result and metrics flag the failure. JS still runs and writes its own entry.
        fixture.beta.setSha1(null);

        DependencyInfo alpha = run(Set.of(Language.PYTHON, Language.JS)).get(0);

        assertNull(alpha.getVulnerabilityAnalysisResult());
        assertTrue(metrics().get("PYTHON").isInvalidDepFailure());
        assertTrue(metrics().containsKey("JS"));
    }

    @Test
    void secondRunReusesTheLocalDotCache() throws Exception {
        run(Set.of(Language.PYTHON));
        // The first run finds no cache, and the expected two global misses match the two
        // dependencies, alpha and beta.
        assertEquals(2, metrics().get("PYTHON").getGlobalCacheMisses());

        List<DependencyInfo> second = run(Set.of(Language.PYTHON));

        assertEquals(2, metrics().get("PYTHON").getLocalCacheHits());
        // The result built from the local cache still yields CVE-A's single trace.
        assertEquals(1, second.get(0).getVulnerabilityAnalysisResult().getVulnerabilityTraces().get("CVE-A").size());
    }

    @Test
    void condaArchiveWithItsExtractedSiblingAndEggInfoFolderAreNamedRelativeToTheirPackages() throws Exception {
        Path conda = dir.resolve("pkgs/tinyc-1.0-py_0");
        PythonFixture.write(conda.resolve("info/index.json"), "{}");
        PythonFixture.write(conda.resolve("site-packages/tinyc/__init__.py"), "from . import bad\n");
        PythonFixture.write(conda.resolve("site-packages/tinyc/bad.py"), "");
        PythonFixture.write(conda.resolve("site-packages/tinyc/calm.py"), "");
        // An empty .tar.bz2 sits beside a folder of the same name without the suffix. The system
        // path names the archive, and the expected traces show the files in the sibling's
        // site-packages being analysed.
        PythonFixture.write(dir.resolve("pkgs/tinyc-1.0-py_0.tar.bz2"), "");
        // calm.py is never imported, so CVE-C expects an empty trace list.
        DependencyInfo tinyc = fixture.dependency("tinyc", "1.0", "t1", PythonFixture.vulnerability("CVE-T", "tinyc/bad.py"),
                PythonFixture.vulnerability("CVE-C", "tinyc/calm.py"));
        tinyc.setDependencyType(DependencyType.CONDA);
        tinyc.setSystemPath(conda + ".tar.bz2");
        // legacy has an egg-info folder with top_level.txt instead of a dist-info RECORD, and its
        // system path points at that folder.
        PythonFixture.write(fixture.sitePackages.resolve("legacy-1.0-py3.11.egg-info/top_level.txt"), "legacy\n");
        PythonFixture.write(fixture.sitePackages.resolve("legacy/__init__.py"), "from legacy import bad\n");
        PythonFixture.write(fixture.sitePackages.resolve("legacy/bad.py"), "");
        DependencyInfo legacy = fixture.dependency("legacy", "1.0", "l1", PythonFixture.vulnerability("CVE-L", "legacy/bad.py"));
        legacy.setSystemPath(fixture.sitePackages.resolve("legacy-1.0-py3.11.egg-info").toString());
        PythonFixture.write(fixture.project.resolve("main.py"), "import tinyc\nimport legacy\n");

        Map<String, DependencyInfo> results = run(Set.of(Language.PYTHON), List.of(tinyc, legacy)).stream()
                .collect(Collectors.toMap(DependencyInfo::getGroupId, dependency -> dependency));

        Map<String, List<List<String>>> tinycTraces = results.get("tinyc").getVulnerabilityAnalysisResult().getVulnerabilityTraces();
        // The conda files are named tinyc-1.0/..., by name and version, not by the conda folder
        // name with its build suffix.
        assertEquals(List.of(List.of("main.py", "tinyc-1.0/tinyc/__init__.py", "tinyc-1.0/tinyc/bad.py")), tinycTraces.get("CVE-T"));
        assertEquals(List.of(), tinycTraces.get("CVE-C"));
        assertEquals(List.of(List.of("main.py", "legacy-1.0/legacy/__init__.py", "legacy-1.0/legacy/bad.py")),
                results.get("legacy").getVulnerabilityAnalysisResult().getVulnerabilityTraces().get("CVE-L"));
        // No bad elements and no failure are expected: every vulnerable path of tinyc and legacy
        // was found among the package files.
        assertEquals(Map.of(), metrics().get("PYTHON").getBadElementVuls());
        assertFalse(metrics().get("PYTHON").isInvalidDepFailure());
    }
}
