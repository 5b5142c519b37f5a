/*
 * Starts an S3-compatible server inside the test JVM whose objects are stored as files under the
 * given directory. A jclouds filesystem blob store holds the single bucket, and s3proxy serves
 * that store over HTTP, checking AWS V2 or V4 signatures against a fixed access key pair. The
 * constructor builds and starts both, endpoint() then reports the port chosen at start, and
 * blobStore() lets a test seed or inspect stored objects without going through HTTP. close() stops
 * the server before closing the store it reads from.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * An S3 server (s3proxy, filesystem backend) run in-process on 127.0.0.1 for the cache tests,
 * with one bucket and one access key pair.
 */
class LocalS3 implements AutoCloseable {
    static final String BUCKET = "reachability-cache";
    static final String PREFIX = "graphs";
    private static final String ACCESS_KEY = "local-access";
    /**
     * Package-visible so callers can pass it, or a different value, as the secretKey argument of
     * configuration().
     */
    static final String SECRET_KEY = "local-secret";

    private final BlobStoreContext context;
    private final S3Proxy proxy;

    LocalS3(Path dir) throws Exception {
        // The filesystem backend uses dir as its base directory, so dir is created first; an
        // existing directory is accepted.
        Files.createDirectories(dir);
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", dir.toString());
        context = ContextBuilder.newBuilder("filesystem-nio2").credentials("unused", "unused")
                .overrides(properties).build(BlobStoreContext.class);
        // The bucket must exist in the store before s3proxy serves it; a null location means the
        // provider's default location.
        context.getBlobStore().createContainerInLocation(null, BUCKET);
        // Port 0 lets the operating system pick a free port, which endpoint() reads back once the
        // server has started.
        proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        proxy.start();
    }

    /** The cache settings a user gives through the REACHABILITY_S3_* variables. */
    static PrioritizeRequest.Configuration configuration(String endpoint, String secretKey) {
        // Bucket, prefix and access key always match this server, so only the endpoint and the
        // secret key decide whether requests reach it and pass authentication.
        PrioritizeRequest.S3Config s3Config = new PrioritizeRequest.S3Config();
        s3Config.setEndpoint(endpoint);
        s3Config.setBucket(BUCKET);
        s3Config.setRegion("us-east-1");
        s3Config.setKeyPrefix(PREFIX);
        s3Config.setAccessKey(ACCESS_KEY);
        s3Config.setSecretKey(secretKey);
        return new PrioritizeRequest.Configuration("org", "user", "https://saas.example/agent", s3Config);
    }

    String endpoint() {
        return "http://127.0.0.1:" + proxy.getPort();
    }

    BlobStore blobStore() {
        return context.getBlobStore();
    }

    @Override
    public void close() throws Exception {
        // The proxy is stopped first so that no request is still being served from a store that
        // has been closed.
        proxy.stop();
        context.close();
    }
}
