/*
 * Drives DotGraphRepository through the Python file-graph Spring beans, against S3 via LocalS3 and
 * against cloud storage via a separate Java server process. Each run swaps java.io.tmpdir, so its
 * local dot cache under reachability/dot starts empty. The global hit and miss counters then show
 * whether the graph came from the global cache or was built and uploaded. The cases cover upload
 * followed by download, an unreachable endpoint, a wrong secret, one file per graph version, and
 * cloud storage that checks the JWT token.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.python.PythonFileConfig;
import com.soltavex.prioritize.language.python.PythonFileGraphRepository;
import com.soltavex.prioritize.language.python.PythonFileReachability;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.whitesource.agent.api.model.DependencyType;

/**
 * The global caches as the Python service uses them: each run is a new Spring context with its own
 * local cache, configured through the reachability, loading one dependency's graph.
 */
class DotGraphRepositoryTest {
    private static final String TMPDIR = "java.io.tmpdir";
    /**
     * Object key of alpha's graph: the prefix, language, graph version and sha1, ending in .dot.
     */
    private static final String KEY = LocalS3.PREFIX + "/python/v1.4/a1.dot";

    @TempDir
    Path dir;
    private LocalS3 s3;
    private Dependency alpha;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh LocalS3 under this test's own folder for each test, closed in tearDown.
        s3 = new LocalS3(dir.resolve("s3"));
        Path pkg = dir.resolve("site-packages");
        Files.createDirectories(pkg.resolve("alpha"));
        // alpha's __init__ imports alpha.core, and core imports json, which is not in the folder.
        Files.writeString(pkg.resolve("alpha/__init__.py"), "from alpha import core\n");
        Files.writeString(pkg.resolve("alpha/core.py"), "import json\n");
        alpha = new Dependency();
        alpha.setGroupId("alpha");
        alpha.setVersion("1.0");
        alpha.setSha1("a1");
        alpha.setDependencyType(DependencyType.PYTHON);
        // The artifact is the site-packages folder, not the alpha package inside it.
        alpha.setArtifact(pkg.toFile());
    }

    @AfterEach
    void tearDown() throws Exception {
        s3.close();
    }

    @Test
    void s3FirstRunUploadsAndSecondRunDownloadsTheSameGraph() throws Exception {
        PrioritizeRequest.Configuration configuration = LocalS3.configuration(s3.endpoint(), LocalS3.SECRET_KEY);

        DotGraphRepository<FileElement> first = run("first", configuration);
        // The first run has no local or global graph, so it counts one miss, builds the graph and
        // uploads it under KEY.
        assertEquals(List.of(0, 1), List.of(first.getGlobalCacheHits(), first.getGlobalCacheMisses()));
        assertTrue(s3.blobStore().blobExists(LocalS3.BUCKET, KEY));

        DotGraphRepository<FileElement> second = run("second", configuration);
        // The second run has a new tmpdir and no local file, so it downloads from S3 and counts a
        // hit; the content must match what the first run built.
        assertEquals(List.of(1, 0), List.of(second.getGlobalCacheHits(), second.getGlobalCacheMisses()));
        assertEquals(Files.readString(dotFile("first")), Files.readString(dotFile("second")));
    }

    @Test
    void s3EndpointDownDisablesTheCacheAfterTheProbe() throws Exception {
        // freePort closes its socket before returning, so nothing listens on that port; the
        // probe's connection failure is structural, the S3 client is dropped, and the graph is
        // still built locally.
        DotGraphRepository<FileElement> run = run("down", LocalS3.configuration("http://127.0.0.1:" + freePort(), LocalS3.SECRET_KEY));

        assertNull(run.getCloudS3().getS3Client());
        assertEquals(1, run.getGlobalCacheMisses());
        assertTrue(Files.isRegularFile(dotFile("down")));
    }

    @Test
    void s3WrongSecretKeyKeepsTheCacheButStoresNothing() throws Exception {
        // The server answers with an access error rather than not answering at all.
        DotGraphRepository<FileElement> run = run("denied", LocalS3.configuration(s3.endpoint(), "wrong-secret"));

        // The server answered the probe, so the failure is not structural and uploads are still tried.
        assertNotNull(run.getCloudS3().getS3Client());
        assertEquals(1, run.getGlobalCacheMisses());
        assertTrue(Files.isRegularFile(dotFile("denied")));
        // The upload was tried and rejected, so the key is absent.
        assertFalse(s3.blobStore().blobExists(LocalS3.BUCKET, KEY));
    }

    @Test
    void eachGraphVersionOfADependencyHasItsOwnFile() throws Exception {
        // A configuration with neither S3 settings nor cloud storage. The v9 file is written by
        // hand at the path the repository uses for that version.
        DotGraphRepository<FileElement> repository =
                run("versions", new PrioritizeRequest.Configuration("org", "user", "https://saas.example/agent", null));
        Path other = dir.resolve("versions/reachability/dot/python/v9/a1.dot");
        Files.createDirectories(other.getParent());
        Files.writeString(other, "digraph G {}\n");

        assertEquals(dotFile("versions"), repository.get(alpha, "python", "v1.4"));
        // Asked for v9, get returns the hand-written file's path, separate from the v1.4 graph
        // built by run.
        assertEquals(other, repository.get(alpha, "python", "v9"));
    }

    @Test
    void cloudStorageRoundTripThroughTheStandIn() throws Exception {
        int port = freePort();
        Path store = dir.resolve("store");
        // java runs the .java source file directly; its arguments are the port, the store folder
        // and the token it accepts.
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/cloudstorage/CloudStorageStandIn.java", String.valueOf(port), store.toString(), "token")
                .redirectErrorStream(true).redirectOutput(dir.resolve("stand-in.log").toFile()).start();
        try {
            // Waits until the port accepts connections, or fails if the process exits first.
            awaitPort(standIn, port);
            PrioritizeRequest.Configuration configuration =
                    new PrioritizeRequest.Configuration("org", "user", "http://127.0.0.1:" + port + "/agent", null);
            configuration.setCloudStorage(true);

            configuration.setJwtToken("wrong");
            // With the wrong token nothing reaches the store, so its folder is never created and
            // the run counts a miss.
            assertEquals(1, run("wrong", configuration).getGlobalCacheMisses());
            assertFalse(Files.exists(store));

            configuration.setJwtToken("token");
            // With the right token the first run misses and stores python/v1.4/a1.dot; the second
            // then counts a hit with the same content.
            assertEquals(1, run("first", configuration).getGlobalCacheMisses());
            assertTrue(Files.isRegularFile(store.resolve("python/v1.4/a1.dot")));
            assertEquals(1, run("second", configuration).getGlobalCacheHits());
            assertEquals(Files.readString(dotFile("first")), Files.readString(dotFile("second")));
        } finally {
            // Runs in finally, so a failed assertion does not leave the server process running.
            standIn.destroy();
        }
    }

    /**
     * One run's graph step: the Python context over a temp dir of its own, configured as the service
     * does, then the dependency's graph loaded.
     */
    private DotGraphRepository<FileElement> run(String tmp, PrioritizeRequest.Configuration configuration) throws Exception {
        String tmpDir = System.getProperty(TMPDIR);
        // The Spring context is created only after the property is set, so the local cache lies
        // under dir/<tmp>, where dotFile looks.
        System.setProperty(TMPDIR, dir.resolve(tmp).toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PythonFileConfig.class)) {
            context.getBean(PythonFileReachability.class).configure(configuration);
            PythonFileGraphRepository graphs = context.getBean(PythonFileGraphRepository.class);
            // One dependency gives one graph.
            assertEquals(1, graphs.get(List.of(alpha)).size());
            // The repository outlives the closed context; the tests only read its counters and its
            // CloudS3.
            return graphs.getDotFileRepository();
        } finally {
            System.setProperty(TMPDIR, tmpDir);
        }
    }

    private Path dotFile(String tmp) {
        return dir.resolve(tmp).resolve("reachability/dot/python/v1.4/a1.dot");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitPort(Process process, int port) throws InterruptedException {
        // At most 600 tries 100 ms apart, about a minute, ending early if the process exits.
        for (int i = 0; i < 600 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the cloud storage stand-in did not start on port " + port);
    }
}
