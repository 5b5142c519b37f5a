/*
 * Reads settings from environment variables, looking each up by its upper case name and then its
 * lower case one, and turns them into JVM proxy properties and the request configuration.
 * initProxy fills only proxy properties not already set, so -D options win. getConfig combines the
 * inventory request and command-line values with the cloud-storage and S3 endpoint variables into
 * cache switches, and the S3 getters hand their variables over unparsed.
 */
package com.soltavex.prioritize.common.utils;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;

import java.net.URI;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;

/**
 * Settings taken from the environment and the command line.
 */
public class ConfigUtils {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * These are the names of the environment variables read through env; a null from a getter
     * means neither spelling is set.
     */
    private static final String JWT_TOKEN_ENV = "REACHABILITY_JWT_TOKEN";
    private static final String CLOUD_STORAGE_ENV = "REACHABILITY_CLOUD_STORAGE";
    private static final String DOWNLOAD_CACHE_ENV = "REACHABILITY_DOWNLOAD_CACHE";
    private static final String S3_ENDPOINT_ENV = "REACHABILITY_S3_ENDPOINT";
    private static final String S3_BUCKET_ENV = "REACHABILITY_S3_BUCKET";
    private static final String S3_REGION_ENV = "REACHABILITY_S3_REGION";
    private static final String S3_KEY_PREFIX_ENV = "REACHABILITY_S3_KEY_PREFIX";
    private static final String S3_ACCESS_KEY_ENV = "REACHABILITY_S3_ACCESS_KEY";
    private static final String S3_SECRET_KEY_ENV = "REACHABILITY_S3_SECRET_KEY";
    private static final String HTTPS_PROXY_ENV = "HTTPS_PROXY";
    private static final String HTTP_PROXY_ENV = "HTTP_PROXY";
    private static final String NO_PROXY_ENV = "NO_PROXY";

    /**
     * Sets the JVM's proxy properties from HTTPS_PROXY, HTTP_PROXY and NO_PROXY (or their lower
     * case forms), unless the properties are set already.
     */
    public static void initProxy() {
        setProxy("https", env(HTTPS_PROXY_ENV));
        setProxy("http", env(HTTP_PROXY_ENV));
        String noProxy = env(NO_PROXY_ENV);
        if (StringUtils.isNotBlank(noProxy) && System.getProperty("http.nonProxyHosts") == null) {
            // NO_PROXY separates hosts with commas and the JVM property with pipes, e.g.
            // localhost,.corp becomes localhost|.corp.
            System.setProperty("http.nonProxyHosts", noProxy.replace(",", "|"));
        }
    }

    private static void setProxy(String scheme, String proxyUrl) {
        // A blank variable, or a host property already set, leaves both host and port untouched
        // for this scheme.
        if (StringUtils.isBlank(proxyUrl) || System.getProperty(scheme + ".proxyHost") != null) {
            return;
        }
        try {
            URI uri = URI.create(proxyUrl.contains("://") ? proxyUrl : "http://" + proxyUrl);
            System.setProperty(scheme + ".proxyHost", uri.getHost());
            // getPort is -1 when the value names no port, and proxyPort is then left unset.
            if (uri.getPort() != -1) {
                System.setProperty(scheme + ".proxyPort", String.valueOf(uri.getPort()));
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Ignoring invalid {} proxy {}", scheme, proxyUrl);
        }
    }

    public static String getJwtEnv() {
        return env(JWT_TOKEN_ENV);
    }

    /**
     * The request's organisation and user keys, the service URL and the command line's options.
     * The global cache is used only when an S3 endpoint is set or cloud storage is on, the
     * environment's REACHABILITY_CLOUD_STORAGE overriding --cloudStorage as in CloudS3.
     */
    public static PrioritizeRequest.Configuration getConfig(UpdateInventoryRequest updateInventoryRequest, String serviceUrl,
                                                            Path outputDir, String jwtToken, boolean cloudStorage) {
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration(
                updateInventoryRequest.getOrgToken(), updateInventoryRequest.getUserKey(), serviceUrl);
        configuration.setOutputDir(outputDir);
        configuration.setJwtToken(jwtToken);
        configuration.setCloudStorage(cloudStorage);
        String cloudStorageEnv = cloudStorageEnv();
        // A set REACHABILITY_CLOUD_STORAGE decides alone, and anything but true in any case counts
        // as false, e.g. "yes" or "1". --cloudStorage counts only when the variable is blank or
        // unset, while setCloudStorage above still stores the command-line value.
        boolean cloudStorageOn = StringUtils.isNotBlank(cloudStorageEnv) ? Boolean.parseBoolean(cloudStorageEnv) : cloudStorage;
        // Example: with the variable false, --cloudStorage true and an S3 endpoint set, both
        // caches still turn on through the endpoint.
        boolean cacheConfigured = cloudStorageOn || StringUtils.isNotBlank(getEndpoint());
        configuration.setUploadCache(cacheConfigured);
        configuration.setDownloadCache(cacheConfigured);
        return configuration;
    }

    public static String getEndpoint() {
        return env(S3_ENDPOINT_ENV);
    }

    public static String getBucket() {
        return env(S3_BUCKET_ENV);
    }

    public static String getRegion() {
        return env(S3_REGION_ENV);
    }

    public static String getKeyPrefix() {
        return env(S3_KEY_PREFIX_ENV);
    }

    public static String getAccessKey() {
        return env(S3_ACCESS_KEY_ENV);
    }

    public static String getSecretKey() {
        return env(S3_SECRET_KEY_ENV);
    }

    public static String cloudStorageEnv() {
        return env(CLOUD_STORAGE_ENV);
    }

    public static String downloadCache() {
        return env(DOWNLOAD_CACHE_ENV);
    }

    /**
     * The variable, else its lower case form (as the proxy variables are often written).
     */
    private static String env(String name) {
        String value = System.getenv(name);
        // The fallback happens only on null, so a variable set to an empty string is returned
        // empty rather than its lower case form.
        return value != null ? value : System.getenv(name.toLowerCase());
    }
}
