/*
 * Bundles the input for one prioritization run: language, dependencies, source root and a nested
 * Configuration holding credentials, service URL, output directory, token, S3 settings and feature
 * flags. Lombok generates accessors, equals/hashCode, a builder and both outer constructors.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.ConfigUtils;

import java.nio.file.Path;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.whitesource.agent.api.model.DependencyInfo;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrioritizeRequest {
    private Language language;
    private Collection<DependencyInfo> dependencyInfos;
    private Path srcRoot;
    private Configuration configuration;

    @Data
    public static class Configuration {
        private String apiKey;
        private String userKey;
        private String serviceUrl;
        private Path outputDir;
        private String jwtToken;

        /**
         * A fresh S3Config read from ConfigUtils is the default; the four-argument constructor
         * replaces it, even with null.
         */
        private S3Config s3Config = new S3Config();

        /**
         * Both constructors leave these flag defaults as they are.
         */
        private boolean dynamicLoadersAnalysis = true;
        private boolean uploadCache = true;
        private boolean downloadCache = true;
        private boolean cloudStorage = false;

        /**
         * Configuration has no no-arg constructor, so other fields are set afterwards through the
         * Lombok setters.
         */
        public Configuration(String apiKey, String userKey, String serviceUrl) {
            this.apiKey = apiKey;
            this.userKey = userKey;
            this.serviceUrl = serviceUrl;
        }

        public Configuration(String apiKey, String userKey, String serviceUrl, S3Config s3Config) {
            this(apiKey, userKey, serviceUrl);
            this.s3Config = s3Config;
        }
    }

    @Data
    public static class S3Config {
        /**
         * These values are read from ConfigUtils each time an S3Config is created.
         */
        private String endpoint = ConfigUtils.getEndpoint();
        private String bucket = ConfigUtils.getBucket();
        private String region = ConfigUtils.getRegion();
        private String keyPrefix = ConfigUtils.getKeyPrefix();
        private String accessKey = ConfigUtils.getAccessKey();
        private String secretKey = ConfigUtils.getSecretKey();
    }
}
