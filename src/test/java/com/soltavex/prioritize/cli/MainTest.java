/*
 * Drives the picocli Main through CommandLine.execute and checks exit codes and the files it
 * writes into the output folder, using the Python request that PythonFixture writes. Each test
 * points java.io.tmpdir at a folder under the JUnit temp dir and restores it afterwards. One test
 * starts the program in a separate JVM to see which JWT token, the -j option or the
 * REACHABILITY_JWT_TOKEN variable, reaches the cloud storage download requests.
 */
package com.soltavex.prioritize.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.soltavex.prioritize.language.python.PythonFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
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
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.DependencyInfo;

import picocli.CommandLine;

class MainTest {

    @TempDir
    Path dir;
    private Path request;
    private Path out;
    private String tmpDir;

    @BeforeEach
    void setUp() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        // createDirectories returns the path it made, so the folder exists before the property
        // points at it; the old value is kept for tearDown.
        System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp")).toString());
        request = new PythonFixture(dir).writeRequest(dir.resolve("request.json"));
        out = dir.resolve("out");
    }

    @AfterEach
    void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static int run(String... args) {
        return new CommandLine(new Main()).execute(args);
    }

    private Map<?, ?> scanMetrics() throws Exception {
        return new Gson().fromJson(Files.readString(out.resolve("scan-metrics.json")), Map.class);
    }

    @Test
    void helpPrintsUsageAndMissingRequestOptionIsAnError() {
        assertEquals(0, run("--help"));
        // Without -r picocli rejects the arguments, and 2 is its exit code for invalid input,
        // unlike the 1 of a failing run below.
        assertEquals(2, run("-d", dir.toString()));
    }

    @Test
    void requestWithTwoDependenciesIsWrittenBackEnrichedWithResultsAndMetrics() throws Exception {
        // Adds a second dependency with only a group id and a sha1 to the fixture's first project,
        // then writes the result over the request file.
        UpdateInventoryRequest twoDeps = new PythonFixture(dir).request();
        DependencyInfo other = new DependencyInfo();
        other.setGroupId("other");
        other.setSha1("o1");
        twoDeps.getProjects().iterator().next().getDependencies().add(other);
        Files.writeString(request, new Gson().toJson(twoDeps));

        assertEquals(0, run("-r", request.toString(), "-d", dir.resolve("proj").toString(), "-o", out.toString(), "-l", "PYTHON"));

        UpdateInventoryRequest written = new Gson().fromJson(Files.readString(out.resolve("update-request.txt")), UpdateInventoryRequest.class);
        List<DependencyInfo> dependencies = written.getProjects().iterator().next().getDependencies();
        // update-request.txt keeps the request's dependency order; only the fixture's dependency
        // is checked for an analysis result with its sha1.
        assertEquals(List.of("alpha", "other"), List.of(dependencies.get(0).getGroupId(), dependencies.get(1).getGroupId()));
        assertEquals("a1", dependencies.get(0).getVulnerabilityAnalysisResult().getSha1());
        assertTrue(Files.readString(out.resolve("reachability-results.json")).contains("CVE-REACHED"));
        // scan-metrics.json has one key per language analysed, so -l PYTHON leaves exactly one.
        assertEquals(Set.of("PYTHON"), scanMetrics().keySet());
    }

    @Test
    void missingOrUnreadableRequestExitsWithOne() throws Exception {
        // Both a file that does not exist and one that is not JSON end the run with 1.
        assertEquals(1, run("-r", dir.resolve("absent.json").toString(), "-d", dir.toString(), "-o", out.toString()));
        assertEquals(1, run("-r", Files.writeString(dir.resolve("bad.json"), "{not json").toString(), "-d", dir.toString(), "-o", out.toString()));
    }

    @Test
    void wronglyCasedLanguageSelectsAllLanguages() throws Exception {
        // Lowercase "python" does not match; as the three metric keys show, every language is then
        // analysed.
        assertEquals(0, run("-r", request.toString(), "-d", dir.resolve("proj").toString(), "-o", out.toString(), "-l", "python"));

        assertEquals(Set.of("PYTHON", "JS", "DOTNET"), scanMetrics().keySet());
    }

    /**
     * Runs the program in its own JVM with REACHABILITY_JWT_TOKEN set, against a cloud storage
     * endpoint on this machine that records the token each download asks with.
     */
    @Test
    void jwtOptionTakesPrecedenceOverTheEnvironment() throws Exception {
        List<String> tokens = new ArrayList<>();
        // Port 0 lets the system choose a free port. The handler records each request's
        // Authorization header and answers 404 with no body (-1), so every download fails while
        // the run still exits 0.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's threads, so additions to the list are synchronized
            // on it.
            synchronized (tokens) {
                tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // A service URL ending in /agent, which CloudS3 turns into the cloud storage endpoint
            // on the same http host.
            String serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/agent";
            runInOwnJvm("-j", "from-option", "-s", serviceUrl);
            // Set.copyOf folds repeated downloads into one value; with -j given, its token is used
            // instead of the environment's.
            assertEquals(Set.of("Bearer from-option"), Set.copyOf(tokens));
            tokens.clear();
            runInOwnJvm("-s", serviceUrl);
            // Without -j, the token comes from REACHABILITY_JWT_TOKEN.
            assertEquals(Set.of("Bearer from-env"), Set.copyOf(tokens));
        } finally {
            server.stop(0);
        }
    }

    private void runInOwnJvm(String... options) throws Exception {
        // Uses the same java binary and class path as this JVM, with a temp folder of its own;
        // --cloudStorage selects the HTTP cloud storage path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + Files.createTempDirectory(dir, "tmp"), "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "-r", request.toString(), "-d", dir.resolve("proj").toString(), "-o", out.toString(),
                "-l", "PYTHON", "--cloudStorage"));
        command.addAll(List.of(options));
        // Output goes to jvm.log rather than a pipe, so the child never blocks on unread output
        // while waitFor waits for it.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "jvm.log"));
        builder.environment().put("REACHABILITY_JWT_TOKEN", "from-env");
        assertEquals(0, builder.start().waitFor());
    }
}
