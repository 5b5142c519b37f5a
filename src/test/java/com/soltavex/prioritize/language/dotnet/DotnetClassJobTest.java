/*
 * Runs PrioritizeClient end to end on .NET input. The first test compiles two libraries with
 * Mono's mcs, installs the parser script from stubs/csharp-ast and checks per-vulnerability traces
 * from a small C# project through both libraries; it is skipped when mcs or monodis is not on the
 * PATH. The second test makes the parser download fail and checks that the DOTNET failure is
 * written to scan-metrics.json while Python dependencies still get results. Both tests move
 * java.io.tmpdir into the test folder in setUp and restore it in tearDown.
 */
package com.soltavex.prioritize.language.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltavex.prioritize.common.client.PrioritizeClient;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.language.python.PythonFixture;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;
import org.whitesource.agent.api.model.VulnerabilityInfo;
import org.whitesource.agent.api.model.VulnerableEntity;

class DotnetClassJobTest {

    @TempDir
    Path dir;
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
     * Both cache directions are off, so no S3 cache is contacted; scan metrics are written below
     * dir/out, and the results are returned as a list in iteration order.
     */
    private List<DependencyInfo> run(Set<Language> languages, Path project, DependencyInfo... dependencies) throws Exception {
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", "https://localhost/agent");
        configuration.setOutputDir(dir.resolve("out"));
        configuration.setUploadCache(false);
        configuration.setDownloadCache(false);
        return List.copyOf(new PrioritizeClient(languages, List.of(dependencies), project, configuration).prioritize());
    }

    /**
     * Compiles the C# source into packages/<name>/lib/net45/<name>.dll, the folder a NuGet
     * dependency names as its systemPath.
     */
    private Path compile(String name, String source, Path... references) throws Exception {
        Path cs = Files.writeString(Files.createDirectories(dir.resolve("cs")).resolve(name + ".cs"), source);
        Path dll = Files.createDirectories(dir.resolve("packages/" + name + "/lib/net45")).resolve(name + ".dll");
        // Each reference becomes an -r: option, so LibA compiles against the already built LibB.
        List<String> command = new ArrayList<>(List.of("mcs", "-target:library", "-out:" + dll));
        for (Path reference : references) {
            command.add("-r:" + reference);
        }
        command.add(cs.toString());
        // inheritIO shows the compiler's output in the test log, and any non-zero exit fails the
        // test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return dll;
    }

    /**
     * Builds a NuGet dependency whose systemPath is the lib/net45 folder holding its DLL; the
     * artifact id follows the pattern lower-cased name + ".1.0.0.nupkg".
     */
    private static DependencyInfo nuget(String name, String sha1, Path systemPath, VulnerabilityInfo... vulnerabilities) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setGroupId(name);
        dependencyInfo.setArtifactId(name.toLowerCase() + ".1.0.0.nupkg");
        dependencyInfo.setVersion("1.0.0");
        dependencyInfo.setSha1(sha1);
        dependencyInfo.setDependencyType(DependencyType.NUGET);
        dependencyInfo.setSystemPath(systemPath.toString());
        dependencyInfo.getVulnerabilities().addAll(List.of(vulnerabilities));
        return dependencyInfo;
    }

    /**
     * Adds one vulnerable entity per class name, so a call with no names gives a vulnerability
     * with no elements, as CVE-NO-ELEMENTS has.
     */
    private static VulnerabilityInfo vulnerability(String name, String... classNames) {
        VulnerabilityInfo vulnerabilityInfo = new VulnerabilityInfo();
        vulnerabilityInfo.setName(name);
        for (String className : classNames) {
            VulnerableEntity entity = new VulnerableEntity();
            entity.setClassName(className);
            vulnerabilityInfo.getVulnerableEntities().add(entity);
        }
        return vulnerabilityInfo;
    }

    @Test
    void reachedClassComesBackWithItsTraceProjectClassFirstAndAnUncalledOneWithout() throws Exception {
        assumeTrue(DotnetParserFixture.monoInstalled(), "Mono's mcs and monodis are not installed");
        // The script is read from stubs/csharp-ast relative to the working directory of the test
        // run.
        DotnetParserFixture.installParser(Files.readString(Path.of("stubs/csharp-ast")));
        // Vuln.Bad is reached through LibA's Helper; Vuln.Unused is never called.
        Path libB = compile("LibB", "namespace Vuln { public class Bad { public static void Run() { } } public class Unused { } }");
        Path libA = compile("LibA", "namespace Lib { public class Helper { public static void Help() { Vuln.Bad.Run(); } } }", libB);
        // Call chain: Program.Main -> Greeter.Greet -> Lib.Helper.Help -> Vuln.Bad.Run.
        PythonFixture.write(dir.resolve("proj/Program.cs"),
                "namespace App { public class Program { public static void Main() { new Util.Greeter().Greet(); } } }");
        PythonFixture.write(dir.resolve("proj/Util/Greeter.cs"),
                "namespace App.Util { public class Greeter { public void Greet() { Lib.Helper.Help(); } } }");
        DependencyInfo a = nuget("LibA", "a1", libA.getParent());
        a.getChildren().add(nuget("LibB", "b1", libB.getParent(), vulnerability("CVE-REACHED", "Vuln.Bad"),
                vulnerability("CVE-UNREACHED", "Vuln.Unused"), vulnerability("CVE-NO-ELEMENTS")));

        Map<String, List<List<String>>> traces = run(Set.of(Language.DOTNET), dir.resolve("proj"), a).get(0)
                .getChildren().iterator().next().getVulnerabilityAnalysisResult().getVulnerabilityTraces();

        // The trace starts at App.Util.Greeter, the project class that calls into the library, not
        // at App.Program, which only calls Greeter.
        List<List<String>> reached = List.of(List.of("App.Util.Greeter", "Lib.Helper", "Vuln.Bad"));
        assertEquals(reached, traces.get("CVE-REACHED"));
        // An unreached vulnerability gets an empty trace list rather than no entry.
        assertEquals(List.of(), traces.get("CVE-UNREACHED"));
        // Widened to LibB's own classes, not to the framework classes that every class uses.
        assertEquals(reached, traces.get("CVE-NO-ELEMENTS"));
    }

    @Test
    void withoutParserTheDotnetLanguageFailsInItsMetricsAndPythonStillRuns() throws Exception {
        assumeTrue(System.getenv("MEND_SAST_CSHARP_PARSER_BINARY") == null);
        PythonFixture python = new PythonFixture(dir);
        DependencyInfo nuget = nuget("LibA", "a1", Files.createDirectories(dir.resolve("packages/LibA/lib/net45")));
        // Binding port 0 and closing the socket again yields a local port on which nothing
        // listens.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The parser download goes through a proxy on a closed local port, so it fails at once.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        List<DependencyInfo> result;
        try {
            result = run(Set.of(Language.PYTHON, Language.DOTNET), python.project, python.alpha, nuget);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        // The metrics file maps language names to ScanMetrics; the TypeToken supplies Gson with
        // that generic map type.
        Map<String, ScanMetrics> metrics = new Gson().fromJson(Files.readString(dir.resolve("out/scan-metrics.json")),
                new TypeToken<Map<String, ScanMetrics>>() { }.getType());
        assertEquals("Invalid dotnet parser executable", metrics.get("DOTNET").getFailureMessage());
        // The Python dependency alpha still gets an analysis result although the DOTNET language
        // failed.
        assertNotNull(result.stream().filter(info -> info.getGroupId().equals("alpha")).findFirst().orElseThrow()
                .getVulnerabilityAnalysisResult());
    }
}
