package com.soltavex.prioritize.language.python;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A minimal parser for netrc files (<code>~/.netrc</code> or <code>~/_netrc</code>).
 *
 * <p>For a given host, a matching {@code machine} entry supplies credentials, otherwise a {@code default}
 * entry is used as the fallback.</p>
 */
final class Netrc {

    private static final Logger logger = LoggerFactory.getLogger(Netrc.class);

    private static final String MACHINE = "machine";
    private static final String DEFAULT = "default";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String MACDEF = "macdef";
    private static final String ACCOUNT = "account";

    private final Map<String, String> credentials;
    private final String defaultCredentials;

    /**
     * Takes ownership of the map as given; parse passes its own HashMap and empty passes an
     * immutable one, so the map is never modified here.
     */
    private Netrc(Map<String, String> credentials, String defaultCredentials) {
        this.credentials = credentials;
        this.defaultCredentials = defaultCredentials;
    }

    static Netrc empty() {
        return new Netrc(Map.of(), null);
    }

    /**
     * Loads the netrc file from its default location ({@code ~/.netrc}, then {@code ~/_netrc}).
     *
     * @return the parsed netrc, or an empty one if no file is found or it cannot be read
     */
    static Netrc fromDefaultLocation() {
        String home = System.getProperty("user.home");
        if (home == null) {
            return empty();
        }
        Path netrc = Paths.get(home, ".netrc");
        // ~/.netrc takes precedence; ~/_netrc is tried only when the former is not readable.
        if (!Files.isReadable(netrc)) {
            netrc = Paths.get(home, "_netrc");
        }
        return Files.isReadable(netrc) ? parse(netrc) : empty();
    }

    static Netrc parse(Path file) {
        try {
            return parse(Files.readString(file));
        } catch (IOException e) {
            // Read failures are logged only at debug level and treated like a missing file.
            logger.debug("Could not read netrc {}: {}", file, e.getMessage());
            return empty();
        }
    }

    /** Parses netrc content given as its raw text. */
    static Netrc parse(String content) {
        Map<String, String> credentials = new HashMap<>();
        // One-element array so store can record the first default entry; it stays null when the
        // content has no usable default.
        String[] fallback = new String[1];

        // Splitting on whitespace means quoted values or values containing spaces are not
        // supported. Content with leading whitespace yields an empty first token, which falls into
        // the ignored default case.
        List<String> tokens = List.of(content.split("\\s+"));
        String machine = null;
        String login = null;
        String password = null;
        boolean inDefault = false;

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            switch (token) {
                // A new machine or default keyword closes the previous entry, so it must be stored
                // before login and password are reset.
                case MACHINE, DEFAULT -> {
                    store(credentials, fallback, machine, login, password, inDefault);
                    login = null;
                    password = null;
                    inDefault = DEFAULT.equals(token);
                    // A trailing machine keyword with no name leaves machine null, so that entry
                    // is dropped by store.
                    machine = inDefault || i + 1 >= tokens.size() ? null : tokens.get(++i);
                }
                case LOGIN -> login = i + 1 < tokens.size() ? tokens.get(++i) : null;
                case PASSWORD -> password = i + 1 < tokens.size() ? tokens.get(++i) : null;
                // Only one following token is skipped; the body of a macdef is left to the default
                // case below.
                case ACCOUNT, MACDEF -> {
                    // ignored, but still consumes the single token that follows
                    i++;
                }
                default -> {
                    // unknown token (e.g. the content of a macdef): ignored
                }
            }
        }
        // Stores the last entry, which no following keyword closes.
        store(credentials, fallback, machine, login, password, inDefault);

        return new Netrc(credentials, fallback[0]);
    }

    private static void store(
        Map<String, String> credentials,
        String[] fallback,
        String machine,
        String login,
        String password,
        boolean inDefault) {
        // An entry with login and password but neither machine nor default is also dropped, since
        // machine is then null.
        if (login == null || password == null) {
            // An entry without both the login and the password is invalid and ignored.
            return;
        }
        // For example, login bob and password pw give "bob:pw".
        String credential = login + ":" + password;
        // Only the first complete default entry is kept; later ones never replace it.
        if (inDefault) {
            if (fallback[0] == null) {
                fallback[0] = credential;
            }
        } else if (machine != null) {
            // The first matching machine entry wins.
            credentials.putIfAbsent(machine.toLowerCase(Locale.ROOT), credential);
        }
    }

    /**
     * Returns {@code login:password} for the given host.
     *
     * @param host the host to look up (may be {@code null})
     * @return credentials from the matching {@code machine} entry, falling back to the {@code default} entry
     */
    Optional<String> lookup(String host) {
        if (host == null) {
            return Optional.ofNullable(defaultCredentials);
        }
        // A null host cannot match a machine entry, so it goes straight to the default.
        String exact = credentials.get(host.toLowerCase(Locale.ROOT));
        return Optional.ofNullable(exact != null ? exact : defaultCredentials);
    }
}
