/*
 * Builds the Java-edition pack settings from the config: a pack URL, a URL for its SHA-1 checksum,
 * and the refresh period in ticks. from() requires both URLs or neither, enforces a 30-second
 * minimum period, and parses each URL through parseHttpUrl(). Callers therefore get a fully valid
 * record, empty, or an IllegalArgumentException.
 */
package io.github.lf1.remotepacksync;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;

/** Immutable, validated refresh settings. */
public record PackSettings(URI resourcePackUrl, URI sha1Url, long refreshIntervalTicks) {
    private static final long MINIMUM_REFRESH_SECONDS = 30L;

    /** Returns empty when both URLs are blank, allowing RemotePackSync to remain installed but disabled. */
    public static Optional<PackSettings> from(FileConfiguration config) throws IllegalArgumentException {
        String resourcePackUrl = config.getString("resourcePackUrl", "").trim();
        String sha1Url = config.getString("sha1Url", "").trim();
        // Both blank is the disabled state, not an error.
        if (resourcePackUrl.isEmpty() && sha1Url.isEmpty()) return Optional.empty();
        if (resourcePackUrl.isEmpty() || sha1Url.isEmpty()) {
            throw new IllegalArgumentException("resourcePackUrl and sha1Url must both be configured, or both left blank.");
        }

        // Read only after the URL checks pass, so a bad interval matters only when delivery is
        // enabled; 30 seconds becomes 600 ticks.
        long refreshSeconds = config.getLong("refreshInterval", 300L);
        if (refreshSeconds < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalArgumentException("refreshInterval must be at least 30 seconds.");
        }
        return Optional.of(new PackSettings(
                parseHttpUrl("resourcePackUrl", resourcePackUrl),
                parseHttpUrl("sha1Url", sha1Url),
                Math.multiplyExact(refreshSeconds, 20L)));
    }

    private static URI parseHttpUrl(String key, String value) {
        try {
            URI uri = new URI(value);
            // Requires a scheme and a host, so a relative path or a file: URL with no host fails,
            // as does any scheme other than http or https.
            if (!uri.isAbsolute() || uri.getHost() == null
                    || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
                throw new IllegalArgumentException(key + " must be an absolute HTTP or HTTPS URL.");
            }
            return uri;
        } catch (URISyntaxException exception) {
            // Syntax errors are rethrown as IllegalArgumentException naming the key, the one
            // exception type that callers of from() handle.
            throw new IllegalArgumentException(key + " is not a valid URL.", exception);
        }
    }
}
