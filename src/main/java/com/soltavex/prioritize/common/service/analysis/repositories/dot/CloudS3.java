package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.utils.ConfigUtils;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.credentials.AwsEnvironmentProvider;
import io.minio.credentials.ChainedProvider;
import io.minio.credentials.IamAwsProvider;
import io.minio.credentials.Provider;
import io.minio.credentials.StaticProvider;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.ProviderException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Scope("singleton")
public class CloudS3 {
    private static final Logger logger = LoggerFactory.getLogger(CloudS3.class);

    private static final String SLASH = "/";

    /**
     * Object key, under the configured key prefix, used to probe cache access. The upload probe writes
     * it empty and then removes it; the download probe only stats it.
     */
    private static final String ACCESS_PROBE_OBJECT = ".reachability-access-probe.dot";

    /** Bounded client timeouts so an unreachable endpoint fails fast instead of hanging the job. */
    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    private static final long WRITE_TIMEOUT_MS = 30_000L;
    private static final long READ_TIMEOUT_MS = 30_000L;

    /**
     * Short timeouts for communicating with the credential provider endpoints, independent of the
     * S3 data plane timeouts, so an unreachable credential endpoint fails fast.
     */
    private static final long CRED_CONNECT_TIMEOUT_MS = 5_000L;
    private static final long CRED_RW_TIMEOUT_MS = 10_000L;

    private static final String HTTPS_REGEX = "^https://";
    private static final String AGENT_REGEX = "/agent$";
    private static final String HTTPS_API_PREFIX = "https://api-";

    private static final String FILE = "file";
    private static final String LANGUAGE = "language";
    private static final String VERSION = "version";
    private static final String FILENAME = "filename";

    private static final String CLOUD_STORAGE_DOWNLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/download";
    private static final String CLOUD_STORAGE_UPLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/upload";

    /**
     * Every field below is set only by configure(); until it runs, both caches read as disabled
     * and s3Client stays null.
     */
    private boolean uploadCache;
    private boolean downloadCache;
    private String serviceUrl;
    private String jwtToken;
    private boolean cloudStorage;

    private PrioritizeRequest.S3Config s3Config;
    private MinioClient s3Client;

    /**
     * Call before any upload or download. The order matters: cloudStorage and s3Config must be set
     * before configS3Client(), which reads both. Calling it again drops any earlier s3Client and
     * rebuilds it only on the success path.
     */
    public void configure(PrioritizeRequest.Configuration configuration) {
        this.uploadCache = configuration.isUploadCache();
        this.downloadCache = configDownloadCache(configuration);
        this.serviceUrl = configuration.getServiceUrl();
        this.jwtToken = configuration.getJwtToken();
        this.cloudStorage = configCloudStorage(configuration);
        this.s3Config = configuration.getS3Config();
        configS3Client();
    }

    /**
     * A non-blank environment value overrides the request. Any text other than "true" (ignoring
     * case) parses to false, so a typo disables cloud storage rather than falling back to the
     * request.
     */
    private boolean configCloudStorage(PrioritizeRequest.Configuration config) {
        final String cloudStorageEnv = ConfigUtils.cloudStorageEnv();
        if (StringUtils.isNotBlank(cloudStorageEnv)) {
            return Boolean.parseBoolean(cloudStorageEnv);
        } else {
            return config.isCloudStorage();
        }
    }

    /**
     * Same precedence as configCloudStorage: a non-blank environment value wins, and anything but
     * "true" reads as false.
     */
    private boolean configDownloadCache(PrioritizeRequest.Configuration config) {
        final String downloadCache = ConfigUtils.downloadCache();
        if (StringUtils.isNotBlank(downloadCache)) {
            return Boolean.parseBoolean(downloadCache);
        } else {
            return config.isDownloadCache();
        }
    }

    private void configS3Client() {
        this.s3Client = null;
        // Cache not requested, no S3 config, or routed via Mend cloud storage -> nothing to configure here.
        if (!s3CachingConfigured()) {
            return;
        }

        final MinioClient client = buildS3Client();
        if (client == null) {
            logCacheUnavailable(
                    "the S3 client could not be built; cache uploads/downloads will be skipped. "
                            + "Verify the endpoint, region, and credentials (static keys, AWS env vars, or IAM role)");
            return;
        }

        // Fail-fast reachability/credential probe. Disable the cache only for conditions that retrying
        // per-dependency will not fix (no credentials, unreachable endpoint); otherwise keep it enabled.
        if (hasStructuralAccessFailure(client)) {
            logger.warn("Disabling the S3 reachability cache for this run: it is structurally unreachable "
                    + "(credentials could not be acquired, or the endpoint is unreachable). Dependency graphs "
                    + "will be rebuilt locally. Verify the endpoint/region/credentials (static keys, AWS env "
                    + "vars, or IAM role).");
            return;
        }

        // The client is published only after the probes pass; s3Client == null is the signal every
        // later upload and download uses to skip S3.
        this.s3Client = client;
    }

    /**
     * Runs the access probes for the enabled directions (upload first; the download probe is skipped once
     * the upload probe reports a structural failure).
     *
     * @return {@code true} when a probe observed a structural failure (cache should be disabled)
     */
    private boolean hasStructuralAccessFailure(MinioClient client) {
        // Short-circuit OR: when the upload probe reports a structural failure, the download probe
        // never runs, which saves a second timeout against an unreachable endpoint.
        return probeUploadAccess(client) || probeDownloadAccess(client);
    }

    /**
     * Probes {@code PutObject} only when upload-cache is enabled, removing the probe object on success.
     * A non-structural failure is only logged and uploads are still attempted.
     *
     * @return {@code true} only on a structural failure (cache should be disabled)
     */
    private boolean probeUploadAccess(MinioClient client) {
        if (!uploadCache) {
            return false;
        }
        // String.join writes a null key prefix as "null", so the probe key then becomes
        // "null/.reachability-access-probe.dot".
        final String probeKey = String.join("/", s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            final PutObjectArgs putArgs = PutObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .stream(new ByteArrayInputStream(new byte[0]), 0, -1)
                    .build();
            client.putObject(putArgs);
            logger.info("S3 reachability cache upload probe succeeded (endpoint={}, bucket={}).",
                    s3Config.getEndpoint(), s3Config.getBucket());
            // Cleanup runs only after a successful put; a failed put leaves nothing behind to
            // remove.
            removeProbeObject(client, probeKey);
            return false;
        } catch (Exception e) {
            final boolean structural = isStructuralFailure(e);
            logger.warn("S3 reachability cache upload probe failed (endpoint={}, bucket={}): {}.{}",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage(),
                    structural ? " Cache will be disabled for this run."
                            : " Uploads will still be attempted; verify s3:PutObject on the key prefix and the endpoint/region/credentials.");
            // A non-structural failure, such as access denied, keeps the cache enabled, because
            // per-object uploads may still succeed.
            return structural;
        }
    }

    /**
     * Probes {@code StatObject} only when download-cache is enabled. Success or an
     * {@link ErrorResponseException} (the endpoint answered) keeps the cache enabled; any other exception
     * is classified by {@link #isStructuralFailure(Throwable)}.
     *
     * @return {@code true} only when a structural failure was observed (cache should be disabled)
     */
    private boolean probeDownloadAccess(MinioClient client) {
        if (!downloadCache) {
            return false;
        }
        final String probeKey = String.join("/", s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            final StatObjectArgs statArgs = StatObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .build();
            // The probe object usually does not exist, so the expected outcome is an
            // ErrorResponseException such as NoSuchKey, handled below as success.
            client.statObject(statArgs);
            logger.info("S3 reachability cache download probe succeeded (endpoint={}, bucket={}).",
                    s3Config.getEndpoint(), s3Config.getBucket());
            return false;
        } catch (ErrorResponseException e) {
            // Reached the bucket: credentials resolved and the endpoint is up.
            logger.debug("S3 reachability cache download probe reached the bucket (endpoint={}, bucket={}) "
                            + "and got {}; downloads will proceed.",
                    s3Config.getEndpoint(), s3Config.getBucket(),
                    e.errorResponse() != null ? e.errorResponse().code() : e.getMessage());
            return false;
        } catch (Exception e) {
            final boolean structural = isStructuralFailure(e);
            logger.warn("S3 reachability cache download probe could not reach the cache (endpoint={}, bucket={}): {}.{}",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage(),
                    structural ? " Cache will be disabled for this run."
                            : " Downloads will still be attempted; verify the endpoint/region/credentials.");
            return structural;
        }
    }

    /**
     * Best-effort cleanup of the access-probe object after a successful upload probe. Cleanup failure is
     * non-fatal (logged at debug).
     */
    private void removeProbeObject(MinioClient client, String probeKey) {
        try {
            final RemoveObjectArgs removeArgs = RemoveObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .build();
            client.removeObject(removeArgs);
        } catch (Exception e) {
            logger.debug("Failed to clean up S3 access-probe object {}: {}", probeKey, e.getMessage());
        }
    }

    /**
     * Resolves whether S3 caching should be initialized, logging the applicable skip reason.
     *
     * @return {@code true} only when cloud storage is off, caching is requested (upload and/or download)
     *         AND an S3 config was provided
     */
    private boolean s3CachingConfigured() {
        if (cloudStorage) {
            logger.debug("Mend cloud storage service enabled, skipping S3 configuration");
            return false;
        }
        if (!cachingRequested()) {
            logger.debug("Reachability cache disabled, skipping S3 configuration");
            return false;
        }
        if (s3Config == null) {
            logger.warn("S3 reachability cache is requested (uploadCache/downloadCache) but no S3 configuration "
                    + "was provided; cache uploads/downloads will be skipped.");
            return false;
        }
        return true;
    }

    private boolean cachingRequested() {
        return uploadCache || downloadCache;
    }

    private void logCacheUnavailable(String reason) {
        logger.warn("S3 reachability cache is configured (endpoint={}, bucket={}) but {}.",
                s3Config.getEndpoint(), s3Config.getBucket(), reason);
    }

    MinioClient getS3Client() {
        return s3Client;
    }

    /**
     * Builds the MinIO S3 client. Credentials are resolved via {@link #resolveCredentialsProvider}:
     * explicit static keys when provided, otherwise the AWS environment / IAM role chain.
     * Returns {@code null} on any build failure so the caller can skip S3 configuration.
     */
    private MinioClient buildS3Client() {
        try {
            final MinioClient.Builder builder = MinioClient.builder();
            builder.endpoint(s3Config.getEndpoint());
            builder.region(s3Config.getRegion());
            builder.credentialsProvider(resolveCredentialsProvider(s3Config));

            // Bound timeouts so an unreachable endpoint fails fast instead of
            // hanging the analysis indefinitely.
            final MinioClient client = builder.build();
            // setTimeout runs after build(), so these limits cover S3 data calls only; credential
            // fetches use their own client from credentialHttpClient().
            client.setTimeout(CONNECT_TIMEOUT_MS, WRITE_TIMEOUT_MS, READ_TIMEOUT_MS);
            return client;
        } catch (Exception e) {
            logger.warn("Failed to build S3 client: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Classifies a probe failure as a structural access problem that no retry will fix (no resolvable
     * credentials, or the endpoint is unreachable). Walks the cause chain (at most 20 links): an
     * {@link ErrorResponseException} anywhere means the endpoint answered, so the failure is non-structural;
     * otherwise a {@link ProviderException} or {@link IOException} anywhere marks it structural.
     */
    static boolean isStructuralFailure(Throwable t) {
        boolean sawErrorResponse = false;
        boolean sawStructural = false;
        int depth = 0;
        // The 20-link cap guards against long or cyclic cause chains. One ErrorResponseException
        // anywhere in the chain outweighs any IOException or ProviderException, because it shows
        // the server replied.
        for (Throwable cur = t; cur != null && depth < 20; cur = cur.getCause(), depth++) {
            if (cur instanceof io.minio.errors.ErrorResponseException) {
                sawErrorResponse = true;
            } else if (cur instanceof ProviderException || cur instanceof IOException) {
                sawStructural = true;
            }
        }
        // An exception with neither marker, such as a runtime error, counts as non-structural, so
        // the cache stays on.
        return sawStructural && !sawErrorResponse;
    }

    /** Bounded, independent OkHttp client for credential-provider communication. See the
     * CRED_CONNECT_TIMEOUT_MS / CRED_RW_TIMEOUT_MS constants. */
    static OkHttpClient credentialHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CRED_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(CRED_RW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(CRED_RW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                // Force HTTP/1.1.
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    /**
     * Resolves the S3 credentials provider. Prefers explicit static keys when both access and secret
     * keys are provided. Otherwise it falls back to a chain of {@link AwsEnvironmentProvider} and
     * {@link IamAwsProvider}, the latter using the bounded {@link #credentialHttpClient()}.
     */
    static Provider resolveCredentialsProvider(PrioritizeRequest.S3Config s3Config) {
        final String accessKey = s3Config.getAccessKey();
        final String secretKey = s3Config.getSecretKey();

        // Both keys must be non-blank; if only one is set, the static pair is ignored and the
        // environment/IAM chain is used instead.
        if (StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey)) {
            logger.debug("Building S3 client with static credentials");
            // A null session token means plain long-lived keys.
            return new StaticProvider(accessKey, secretKey, null);
        }

        logger.debug("Building S3 client with AWS environment / IAM role credential provider chain");
        // Providers are tried in order: environment variables first, then the IAM role endpoint.
        return new ChainedProvider(
                new AwsEnvironmentProvider(),
                new IamAwsProvider(null, credentialHttpClient()));
    }

    private boolean uploadCacheEnabled(DotFileInfo dotFileInfo) {
        final Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        return uploadCache && ValidationUtils.isValidPath(localDotFilePath);
    }

    public void uploadDotFile(DotFileInfo dotFileInfo) {
        if (!uploadCacheEnabled(dotFileInfo)) {
            logger.debug("Upload cache not enabled, skipping file upload");
            return;
        }

        // S3 takes precedence over cloud storage. s3Client is non-null only when cloudStorage was
        // false at configure time, so at most one branch applies.
        if (s3Client != null) {
            s3Upload(dotFileInfo);
        } else if (cloudStorage) {
            cloudStorageUpload(dotFileInfo);
        }
    }

    public boolean downloadDotFile(DotFileInfo dotFileInfo) {
        if (!downloadCache) {
            logger.debug("Download cache not enabled, skipping dot file download");
            return false;
        }

        // A failed stat, for any reason, falls through to return false; it does not fall back to
        // cloud storage, because cloudStorage is false whenever s3Client is set.
        if (s3Client != null && s3ObjectExists(dotFileInfo)) {
            return s3Download(dotFileInfo);
        } else if (cloudStorage) {
            return cloudStorageDownload(dotFileInfo);
        }
        return false;
    }

    private boolean cloudStorageDownload(DotFileInfo dotFileInfo) {
        final String url = cloudStorageDownloadUrl();
        try {
            final RestTemplate restTemplate = new RestTemplate();
            final HttpHeaders headers = getAuthHeaders();
            final HttpEntity<String> httpEntity = new HttpEntity<>(headers);
            final Map<String, String> params = getDownloadParams(dotFileInfo);

            // The params map fills the {language}/{version}/{filename} template variables of the
            // URL from cloudStorageDownloadUrl().
            final ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class, params);
            final HttpStatusCode statusCode = response.getStatusCode();
            logger.debug("Cloud storage GET request => status code {}", statusCode);

            // RestTemplate's default error handler throws on 4xx/5xx responses, so this check
            // mostly covers 1xx/3xx; both paths return false.
            if (!statusCode.is2xxSuccessful()) {
                return false;
            }

            final File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
            final String body = response.getBody();
            // A 2xx response with a null body is written as an empty file, which the local-hit
            // check does not count.
            OutputUtils.writeAtomically(localDotFile, part -> FileUtils.writeStringToFile(part.toFile(), body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.debug("Failed to download file via cloud storage API {} => {}", url, e.getMessage());
            return false;
        }
        return true;
    }

    private HttpHeaders getAuthHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        // A null jwtToken is sent as "Bearer null".
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + jwtToken);
        return headers;
    }

    private Map<String, String> getDownloadParams(DotFileInfo dotFileInfo) {
        final Map<String, String> params = new HashMap<>();
        params.put(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.put(VERSION, dotFileInfo.getGraphVersion());
        params.put(FILENAME, dotFileInfo.toDotFileName());
        return params;
    }

    private void cloudStorageUpload(DotFileInfo dotFileInfo) {
        final String url = cloudStorageUploadUrl();
        try {
            final RestTemplate restTemplate = new RestTemplate();

            final MultiValueMap<String, Object> params = getUploadParams(dotFileInfo);

            final HttpHeaders headers = getAuthHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            final HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(params, headers);

            final ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
            final HttpStatusCode statusCode = response.getStatusCode();
            logger.debug("POST request {} => status code {}", url, statusCode);

            if (statusCode.is2xxSuccessful()) {
                logger.debug("Uploaded file successfully {}", dotFileInfo);
            }
        } catch (Exception e) {
            logger.debug("Failed to upload file via cloud storage API {} => {}", url, e.getMessage());
        }
    }

    private MultiValueMap<String, Object> getUploadParams(DotFileInfo dotFileInfo) {
        final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.add(VERSION, dotFileInfo.getGraphVersion());
        params.add(FILENAME, dotFileInfo.toDotFileName());
        params.add(FILE, new FileSystemResource(dotFileInfo.toLocalDotFilePath()));
        return params;
    }

    /**
     *  Derives the cloud storage download URL from the service URL: the leading "https://" becomes
     *  "https://api-", the trailing "/agent" becomes the download path, and the language, version and
     *  filename query parameters are added as URI template variables.
     */
    String cloudStorageDownloadUrl() {
        final String baseUrl = serviceUrl
                .replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_DOWNLOAD_SUFFIX);

        return UriComponentsBuilder
                .fromUriString(baseUrl)
                .queryParam(LANGUAGE, "{" + LANGUAGE + "}")
                .queryParam(VERSION, "{" + VERSION + "}")
                .queryParam(FILENAME, "{" + FILENAME + "}")
                .encode()
                .toUriString();
    }

    String cloudStorageUploadUrl() {
        return serviceUrl
                .replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_UPLOAD_SUFFIX);
    }

    private String getKey(DotFileInfo dotFileInfo) {
        final String keyPrefix = s3Config.getKeyPrefix();
        final String relativeDotPath = dotFileInfo.getRelativeDotPath().toString();
        // Example: prefix "cache" and relative path "java/1/a.dot" give "cache/java/1/a.dot". On
        // Windows, Path.toString() uses backslashes, which would then appear in the key.
        return String.join(SLASH, keyPrefix, relativeDotPath);
    }

    private void s3Upload(DotFileInfo dotFileInfo) {
        try {
            final String key = getKey(dotFileInfo);
            final String dotFilePath = dotFileInfo.toLocalDotFilePath().toString();
            uploadDotFile(key, dotFilePath);
        } catch (Exception e) {
            logger.debug("Failed to upload file to S3 cache: {} => {}", dotFileInfo, e.getMessage());
        }
    }

    /**
     * Public, but it needs a configured s3Client; if configure() did not set one, this throws
     * NullPointerException.
     */
    public void uploadDotFile(String key, String dotFilePath) throws Exception {
        final UploadObjectArgs.Builder builder = UploadObjectArgs.builder();
        builder.bucket(s3Config.getBucket());
        builder.object(key);
        builder.filename(dotFilePath);

        final UploadObjectArgs args = builder.build();
        s3Client.uploadObject(args);
    }

    private boolean s3Download(DotFileInfo dotFileInfo) {
        try {
            final String key = getKey(dotFileInfo);
            final String bucket = s3Config.getBucket();

            final GetObjectArgs getObjectArgs = GetObjectArgs.builder()
                    .bucket(bucket)
                    .object(key)
                    .build();
            // The stream is not closed here; copyInputStreamToFile closes its input once the copy
            // is done.
            final InputStream inputStream = s3Client.getObject(getObjectArgs);

            final File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
            // The local file appears only once the whole object has arrived, so a download that
            // fails part-way leaves none behind.
            OutputUtils.writeAtomically(localDotFile, part -> FileUtils.copyInputStreamToFile(inputStream, part.toFile()));
        } catch (Exception e) {
            logger.debug("Failed to download file from S3 cache: {} => {}", dotFileInfo, e.getMessage());
            return false;
        }
        return true;
    }

    private boolean s3ObjectExists(DotFileInfo dotFileInfo) {
        final String key = getKey(dotFileInfo);
        return s3ObjectExists(key);
    }

    public boolean s3ObjectExists(String key) {
        try {
            final String bucket = s3Config.getBucket();
            final StatObjectArgs statObjectArgs =  StatObjectArgs.builder()
                    .bucket(bucket)
                    .object(key)
                    .build();
            final StatObjectResponse response = s3Client.statObject(statObjectArgs);
            logger.debug("MinIO S3 object status: {}", response.object());
        } catch (Exception e) {
            logger.debug("Unable to stat S3 object {}: {}", key, e.getMessage());
            return false;
        }
        return true;
    }
}
