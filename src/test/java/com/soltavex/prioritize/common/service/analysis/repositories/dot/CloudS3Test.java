/*
 * Tests CloudS3 in its two modes: cloud storage, whose URLs derive from the service URL, and S3,
 * exercised against LocalS3 and a hand-written socket server. It checks the object key layout,
 * that the upload probe's object is removed, that a download cut off mid-body leaves no local
 * file, and how isStructuralFailure classifies an exception by walking its cause chain.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;

import io.minio.errors.ErrorResponseException;
import io.minio.messages.ErrorResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProviderException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudS3Test {
    /**
     * Path placed after the rewritten host; the download URL adds language, version and filename
     * placeholders to it.
     */
    private static final String STORAGE = "/api/v3.0/storage/reachability-cache/";

    @Test
    void cloudStorageUrlsRewriteTheServiceUrl() {
        // For https the host gains an "api-" prefix and the trailing /agent is replaced by
        // STORAGE.
        CloudS3 saas = cloudStorage("https://saas.example.com/agent");
        assertEquals("https://api-saas.example.com" + STORAGE + "download?language={language}&version={version}&filename={filename}",
                saas.cloudStorageDownloadUrl());
        assertEquals("https://api-saas.example.com" + STORAGE + "upload", saas.cloudStorageUploadUrl());
        // http keeps its host, and only a trailing /agent is replaced.
        assertEquals("http://127.0.0.1:8080" + STORAGE + "upload", cloudStorage("http://127.0.0.1:8080/agent").cloudStorageUploadUrl());
        // /agent is not the last segment here, so the path is kept and nothing is appended, while
        // the https host still gets its prefix.
        assertEquals("https://api-host/agent/x", cloudStorage("https://host/agent/x").cloudStorageUploadUrl());
    }

    @Test
    void s3KeysArePrefixLanguageVersionAndHash(@TempDir Path dir) throws Exception {
        try (LocalS3 s3 = new LocalS3(dir.resolve("s3"))) {
            CloudS3 cloudS3 = new CloudS3();
            // An S3 configuration, without cloud storage, makes configure create the S3 client
            // used for the upload.
            cloudS3.configure(LocalS3.configuration(s3.endpoint(), LocalS3.SECRET_KEY));
            // Without a sha1, the additional sha1 names the graph.
            Dependency dependency = new Dependency();
            dependency.setAdditionalSha1("x9");
            // Graph of language "python" and graph version "v1.4", stored locally under dir/dot;
            // the file must exist there before uploadDotFile reads it.
            DotFileInfo dotFileInfo = new DotFileInfo(dependency, "python", "v1.4", dir.resolve("dot"));
            Files.createDirectories(dotFileInfo.toLocalDotFilePath().getParent());
            Files.writeString(dotFileInfo.toLocalDotFilePath(), "digraph {}\n");

            cloudS3.uploadDotFile(dotFileInfo);

            // The key is the prefix, the language, the graph version and then the dependency's
            // name with ".dot", here the additional sha1.
            assertTrue(s3.blobStore().blobExists(LocalS3.BUCKET, "graphs/python/v1.4/x9.dot"));
            // The upload probe's object was removed again.
            assertFalse(s3.blobStore().blobExists(LocalS3.BUCKET, "graphs/.reachability-access-probe.dot"));

            // Configured again for cloud storage, the S3 client of the first configuration is gone.
            PrioritizeRequest.Configuration cloud = LocalS3.configuration(s3.endpoint(), LocalS3.SECRET_KEY);
            cloud.setCloudStorage(true);
            cloudS3.configure(cloud);
            assertNull(cloudS3.getS3Client());
        }
    }

    @Test
    void s3DownloadCutOffPartWayLeavesNoLocalGraph(@TempDir Path dir) throws Exception {
        // Port 0 on the loopback address with a backlog of 50; the try-with-resources closes the
        // socket, which ends the server thread.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread s3 = new Thread(() -> serveCutOffObjects(server));
            // A daemon thread, so its accept loop cannot keep the JVM alive.
            s3.setDaemon(true);
            s3.start();
            PrioritizeRequest.Configuration configuration =
                    LocalS3.configuration("http://127.0.0.1:" + server.getLocalPort(), LocalS3.SECRET_KEY);
            configuration.setUploadCache(false);
            CloudS3 cloudS3 = new CloudS3();
            cloudS3.configure(configuration);
            Dependency dependency = new Dependency();
            dependency.setSha1("a1");
            DotFileInfo dotFileInfo = new DotFileInfo(dependency, "python", "v1.4", dir);

            // The response promises 100 bytes but sends 10 before the connection closes, so the
            // read fails; downloadDotFile returns false and must leave no partial file behind.
            assertFalse(cloudS3.downloadDotFile(dotFileInfo));
            assertFalse(Files.exists(dotFileInfo.toLocalDotFilePath()));
        }
    }

    /**
     * An S3 endpoint on which every object exists with 100 bytes, but whose connection drops after
     * the first ten bytes of a GET.
     */
    private static void serveCutOffObjects(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                // Reads headers up to the blank line so the whole request is consumed before the
                // answer is written.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                OutputStream out = socket.getOutputStream();
                // Every request, HEAD or GET, gets a 200 with a length, an ETag and a
                // Last-Modified, so a metadata lookup finds an object.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nETag: \"e1\"\r\n"
                        + "Last-Modified: Sun, 13 Dec 2026 06:00:00 GMT\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Only a GET gets body bytes, 10 of them; closing the socket at the end of the try
                // cuts the rest.
                if (requestLine != null && requestLine.startsWith("GET")) {
                    out.write("digraph G ".getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            } catch (IOException e) {
                // accept throws once the test closes the server socket, and returning ends the
                // thread.
                return;
            }
        }
    }

    @Test
    void structuralFailuresAreUnansweredIoOrCredentialFailures() {
        // An AccessDenied reply: the server answered, which makes this the non-structural case.
        ErrorResponseException answered = new ErrorResponseException(
                new ErrorResponse("AccessDenied", "denied", "bucket", "key", "/bucket/key", "1", "host"), null, null);
        // Structural: a refused connection, or a ProviderException for missing credentials wrapped
        // in another exception.
        assertTrue(CloudS3.isStructuralFailure(new ConnectException("refused")));
        assertTrue(CloudS3.isStructuralFailure(new IllegalStateException(new ProviderException("no credentials"))));
        assertFalse(CloudS3.isStructuralFailure(answered));
        // An answered S3 error stays non-structural even when wrapped one level in an IOException.
        assertFalse(CloudS3.isStructuralFailure(new IOException("wrapped", answered)));
        assertFalse(CloudS3.isStructuralFailure(new IllegalStateException("not an access failure")));

        // Only the first 20 links of the cause chain count, so a cycle ends too.
        Throwable deep = new IOException("21 links down");
        // Twenty wrappers put the IOException at the 21st link, past those examined, so the result
        // is false.
        for (int i = 0; i < 20; i++) {
            deep = new RuntimeException(deep);
        }
        assertFalse(CloudS3.isStructuralFailure(deep));
        RuntimeException first = new RuntimeException();
        // first and its cause point at each other, a two-link cycle; the walk must still end, here
        // with false.
        first.initCause(new RuntimeException(first));
        assertFalse(CloudS3.isStructuralFailure(first));
    }

    private static CloudS3 cloudStorage(String serviceUrl) {
        // Organisation, user, service URL and null; cloud storage is then switched on, so
        // configure uses the URL rewriting.
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", serviceUrl, null);
        configuration.setCloudStorage(true);
        CloudS3 cloudS3 = new CloudS3();
        cloudS3.configure(configuration);
        return cloudS3;
    }
}
