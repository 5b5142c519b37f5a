/*
 * Tests PythonPackageClient against a local HTTP server that acts as a simple package index.
 * Through PythonFileInputConverter, a dependency with no system path gets its wheel downloaded and
 * unpacked, and the unpacked folder is reused on the next call. Credentials come from the netrc
 * entry of the index host, and unlisted versions are refused. The server counts requests so reuse
 * can be checked. The static choose and normalize helpers are checked without the server.
 */
package com.soltavex.prioritize.language.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A simple index on this machine serving one wheel of Gamma_Pkg 3.0, optionally behind Basic
 * credentials.
 */
class PythonPackageClientTest {

    private static final String WHEEL = "gamma_pkg-3.0-py3-none-any.whl";

    @TempDir
    Path dir;
    private String tmpDir;
    private HttpServer server;
    private String indexUrl;
    /**
     * Counts every request the server receives, whatever its path or answer.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * When null, the server answers without checking credentials. Otherwise the Authorization
     * header must equal this value exactly, or the answer is 401.
     */
    private String requiredAuth;

    @BeforeEach
    void setUp() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
        byte[] wheel = wheel();
        // The index page for gamma-pkg lists a tar.gz and the wheel, but only the wheel is served;
        // the tar.gz path gets 404. The #sha256 fragment is not part of a request path, so the
        // wheel is fetched from /simple/gamma-pkg/ plus its file name.
        Map<String, byte[]> files = Map.of(
                "/simple/gamma-pkg/", ("<a href=\"gamma_pkg-3.0.tar.gz\">gamma_pkg-3.0.tar.gz</a>\n<a href=\"" + WHEEL
                        + "#sha256=0\">" + WHEEL + "</a>").getBytes(StandardCharsets.UTF_8),
                "/simple/gamma-pkg/" + WHEEL, wheel);
        // Port 0 lets the system pick a free port, which is read back below to build indexUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            boolean authorized = requiredAuth == null || requiredAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // The status is 401 when credentials are wrong, otherwise 404 for an unknown path,
            // otherwise 200. A length of -1 sends no body with the error answers.
            exchange.sendResponseHeaders(!authorized ? 401 : body == null ? 404 : 200, authorized && body != null ? body.length : -1);
            if (authorized && body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        indexUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/simple";
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static byte[] wheel() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Every entry, RECORD included, gets the same RECORD-style text; only the entry names
            // differ.
            for (String name : List.of("gamma/__init__.py", "gamma/vuln.py", "gamma_pkg-3.0.dist-info/RECORD")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("gamma/__init__.py,,\ngamma/vuln.py,,\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static Dependency dependency(String version) {
        Dependency dependency = new Dependency();
        // The mixed-case name Gamma_Pkg is only found if the client normalizes it to the gamma-pkg
        // page path.
        dependency.setGroupId("Gamma_Pkg");
        dependency.setVersion(version);
        return dependency;
    }

    @Test
    void dependencyWithoutSystemPathIsDownloadedExtractedAndReusedOnTheNextRun() throws Exception {
        PythonFileInputConverter converter = new PythonFileInputConverter(null);
        converter.setPackageClient(new PythonPackageClient(indexUrl, Netrc.empty()));
        Dependency dependency = dependency("3.0");

        // On success the dependency's artifact and system path are both set to the unpacked
        // dist-info folder.
        assertTrue(converter.resolveArtifact(dependency));

        // The unpack folder keeps the group id as given, Gamma_Pkg, followed by the version under
        // packages in the Python temp folder.
        Path distInfo = TempDirUtils.python().resolve("packages/Gamma_Pkg/3.0/extracted/gamma_pkg-3.0.dist-info");
        assertEquals(distInfo.toFile(), dependency.getArtifact());
        assertEquals(distInfo.toString(), dependency.getSystemPath());
        int served = requests.get();
        // A fresh Dependency with the same name and version resolves without a single new request,
        // so the earlier download is reused.
        assertTrue(converter.resolveArtifact(dependency("3.0")));
        assertEquals(served, requests.get());
    }

    @Test
    void indexAskingForCredentialsIsServedWithTheNetrcEntryOfItsHostOnly() throws Exception {
        requiredAuth = "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8));

        Optional<Path> refused = new PythonPackageClient(indexUrl, Netrc.empty()).download("gamma-pkg", "3.0", dir);
        Optional<Path> served = new PythonPackageClient(indexUrl, Netrc.parse("machine 127.0.0.1 login alice password s3cret"))
                .download("gamma-pkg", "3.0", dir);

        assertFalse(refused.isPresent());
        // The wheel is saved in the given folder under its file name from the index link.
        assertEquals(dir.resolve(WHEEL), served.orElseThrow());
    }

    @Test
    void versionTheIndexDoesNotListIsNotDownloaded() throws Exception {
        PythonFileInputConverter converter = new PythonFileInputConverter(null);
        converter.setPackageClient(new PythonPackageClient(indexUrl, Netrc.empty()));

        // The index lists only 3.0 files, so version 9.9 finds no link and resolveArtifact returns
        // false.
        assertFalse(converter.resolveArtifact(dependency("9.9")));
    }

    @Test
    void wheelOfTheVersionIsChosenBeforeTarGzBeforeZip() {
        // Each pair is an id and a file name, and the assertions compare the id of the chosen
        // pair.
        List<String[]> links = List.of(new String[] {"a", "Gamma.Pkg-3.0.zip"}, new String[] {"b", "gamma_pkg-3.0.tar.gz"},
                new String[] {"c", "gamma_pkg-3.01-py3-none-any.whl"}, new String[] {"d", "Gamma_Pkg-3.0-py3-none-any.whl"});

        // d is the only wheel of exactly 3.0; c is 3.01. With d removed, the tar.gz b wins over
        // the zip a, and with only a left, the zip is taken. Gamma.Pkg and Gamma_Pkg match
        // gamma-pkg once normalized.
        assertEquals("d", PythonPackageClient.choose(links, "gamma-pkg", "3.0").orElseThrow()[0]);
        assertEquals("b", PythonPackageClient.choose(links.subList(0, 3), "gamma-pkg", "3.0").orElseThrow()[0]);
        assertEquals("a", PythonPackageClient.choose(links.subList(0, 1), "gamma-pkg", "3.0").orElseThrow()[0]);
        // Normalizing lowercases the name and turns a run of '_', '.' and '-' into one hyphen, so
        // both Gamma__Pkg and gamma.-pkg give gamma-pkg.
        assertEquals("gamma-pkg", PythonPackageClient.normalize("Gamma__Pkg"));
        assertEquals("gamma-pkg", PythonPackageClient.normalize("gamma.-pkg"));
    }
}
