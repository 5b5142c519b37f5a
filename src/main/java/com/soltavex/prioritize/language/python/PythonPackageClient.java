/*
 * Fetches one release file of a Python package over HTTP. The constructor fixes the index URL and
 * credentials once. download reads the package's index page and collects its anchors as href and
 * text pairs. choose then picks the file, which is streamed to a temporary file and moved to its
 * final name only after a 200 answer. Every request goes through send, which adds Basic
 * authorization whenever credentials are set.
 */
package com.soltavex.prioritize.language.python;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a distribution from a PEP 503 simple index: the index URL from PIP_INDEX_URL (the
 * public index when unset), with the credentials written in the URL or, else, those of the
 * index host in the netrc file.
 */
public class PythonPackageClient {
    private static final Logger logger = LoggerFactory.getLogger(PythonPackageClient.class);

    private static final String PIP_INDEX_URL = "PIP_INDEX_URL";
    private static final String DEFAULT_INDEX_URL = "https://pypi.org/simple";
    /**
     * Captures an anchor's href and its text; the text, not the href, is used as the file name.
     */
    private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*href=\"([^\"]+)\"[^>]*>([^<]+)</a>", Pattern.CASE_INSENSITIVE);
    private static final List<String> SDIST_EXTS = List.of(".tar.gz", ".zip");
    private static final String WHL_EXT = ".whl";

    private final URI indexUrl;
    private final String credentials;
    /**
     * Shared by all requests; it follows redirects except those from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    PythonPackageClient(String indexUrl, Netrc netrc) {
        // Ends the URL with exactly one slash, so resolve appends the package folder instead of
        // replacing the last segment: "…/simple" and "…/simple/" both become "…/simple/".
        URI uri = URI.create(StringUtils.removeEnd(indexUrl, "/") + "/");
        // Credentials written in the URL win; otherwise the netrc entry for the host is used, and
        // null means requests go without authorization.
        this.credentials = uri.getUserInfo() != null ? uri.getUserInfo() : netrc.lookup(uri.getHost()).orElse(null);
        // Removes "user:pass@" in its raw form, as it appears in the string, so links resolved
        // from the kept URI carry no user info.
        this.indexUrl = URI.create(uri.toString().replace(uri.getUserInfo() != null ? uri.getRawUserInfo() + "@" : "", ""));
    }

    public static PythonPackageClient fromEnvironment() {
        String indexUrl = System.getenv(PIP_INDEX_URL);
        return new PythonPackageClient(StringUtils.isNotBlank(indexUrl) ? indexUrl : DEFAULT_INDEX_URL, Netrc.fromDefaultLocation());
    }

    /**
     * Saves the distribution of that version into the folder, a wheel first, else an sdist; empty
     * when the index does not list one or refuses the request.
     */
    public Optional<Path> download(String name, String version, Path targetDir) throws IOException {
        URI page = indexUrl.resolve(normalize(name) + "/");
        HttpResponse<String> listing = send(page, HttpResponse.BodyHandlers.ofString());
        if (listing.statusCode() != 200) {
            logger.debug("Index page {} answered {}", page, listing.statusCode());
            return Optional.empty();
        }
        List<String[]> links = new ArrayList<>();
        Matcher anchor = ANCHOR.matcher(listing.body());
        while (anchor.find()) {
            // Turns "&amp;" back into "&" before the href is resolved as a URL.
            links.add(new String[] {anchor.group(1).replace("&amp;", "&"), anchor.group(2).trim()});
        }
        Optional<String[]> chosen = choose(links, name, version);
        if (chosen.isEmpty()) {
            return Optional.empty();
        }
        URI fileUrl = page.resolve(chosen.get()[0].replaceAll("#.*$", ""));
        Path target = targetDir.resolve(chosen.get()[1]);
        // Downloads into a temporary file in the same folder, so a refused download never takes
        // the target's name.
        Path partial = Files.createTempFile(targetDir, "download-", ".part");
        HttpResponse<Path> response = send(fileUrl, HttpResponse.BodyHandlers.ofFile(partial));
        if (response.statusCode() != 200) {
            Files.deleteIfExists(partial);
            logger.debug("Download {} answered {}", fileUrl, response.statusCode());
            return Optional.empty();
        }
        return Optional.of(Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING));
    }

    /**
     * The link whose file name is a wheel of that version, else an sdist (.tar.gz, then .zip).
     * A wheel is named <name>-<version>-<tags>.whl, an sdist <name>-<version>.<ext>.
     */
    static Optional<String[]> choose(List<String[]> links, String name, String version) {
        for (String[] link : links) {
            String[] parts = link[1].split("-");
            // A wheel needs at least three dash parts: "foo_bar-1.0-py3-none-any.whl" gives name
            // "foo_bar" and version "1.0", which matches a request for "Foo.Bar" 1.0. Any such
            // wheel is taken before any sdist.
            if (link[1].endsWith(WHL_EXT) && parts.length > 2 && isRelease(parts[0], parts[1], name, version)) {
                return Optional.of(link);
            }
        }
        for (String ext : SDIST_EXTS) {
            for (String[] link : links) {
                String stem = StringUtils.removeEnd(link[1], ext);
                int dash = stem.lastIndexOf('-');
                // Splits at the last dash: "foo-bar-1.0.tar.gz" gives name "foo-bar" and version
                // "1.0"; versions are compared as plain strings.
                if (link[1].endsWith(ext) && dash > 0 && isRelease(stem.substring(0, dash), stem.substring(dash + 1), name, version)) {
                    return Optional.of(link);
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isRelease(String fileName, String fileVersion, String name, String version) {
        return normalize(fileName).equals(normalize(name)) && fileVersion.equals(version);
    }

    /**
     * PEP 503: lower case, with runs of "-", "_" and "." as one "-".
     */
    static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[-_.]+", "-");
    }

    private <T> HttpResponse<T> send(URI uri, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();
        if (credentials != null) {
            // "user:pass" is sent Base64-encoded as UTF-8 with every request, the file download
            // included.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return httpClient.send(request.build(), handler);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + uri, e);
        }
    }
}
