/*
 * Reads the Bedrock pack keys from the plugin config and turns them into either a local-file
 * setting or a URL setting, never both. from() returns empty when both keys are blank and throws
 * IllegalArgumentException for conflicting or invalid values, which the caller logs as a config
 * error; isRemote() then tells the manager which mode applies.
 */
package io.github.lf1.remotepacksync;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;

/** Immutable, validated settings for Geyser's separate Bedrock resource pack. */
public record BedrockPackSettings(Path sourceFile, String remoteUrl, long refreshIntervalTicks) {
    private static final long MINIMUM_REFRESH_SECONDS = 30L;

    public static Optional<BedrockPackSettings> from(FileConfiguration config, Path dataDirectory) {
        // Missing keys default to blank, so an absent key and an empty one are treated alike.
        String configuredUrl = config.getString("bedrockResourcePackUrl", "").trim();
        String configuredPath = config.getString("bedrockResourcePack", "").trim();
        if (!configuredUrl.isEmpty() && !configuredPath.isEmpty()) {
            throw new IllegalArgumentException("Configure only one of bedrockResourcePackUrl or bedrockResourcePack.");
        }
        if (configuredUrl.isEmpty() && configuredPath.isEmpty()) return Optional.empty();

        Path source = null;
        if (!configuredPath.isEmpty()) {
            source = Path.of(configuredPath);
            // Relative paths resolve against the plugin's data directory, so packs/my.mcpack ends
            // up inside that folder.
            if (!source.isAbsolute()) source = dataDirectory.resolve(source);
            source = source.normalize();
            String fileName = source.getFileName().toString().toLowerCase(Locale.ROOT);
            // Only the extension is checked here; whether the file exists is checked at each
            // refresh.
            if (!fileName.endsWith(".mcpack") && !fileName.endsWith(".zip")) {
                throw new IllegalArgumentException("bedrockResourcePack must reference a .mcpack or .zip file.");
            }
        } else if (!configuredUrl.startsWith("https://") && !configuredUrl.startsWith("http://")) {
            throw new IllegalArgumentException("bedrockResourcePackUrl must be an HTTP(S) direct download URL.");
        }

        // The same refreshInterval key the Java settings use; multiplyExact converts seconds to
        // ticks at 20 per second, so 300 gives 6000.
        long refreshSeconds = config.getLong("refreshInterval", 300L);
        if (refreshSeconds < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalArgumentException("refreshInterval must be at least 30 seconds.");
        }
        return Optional.of(new BedrockPackSettings(source, configuredUrl.isEmpty() ? null : configuredUrl,
                Math.multiplyExact(refreshSeconds, 20L)));
    }

    public boolean isRemote() { return remoteUrl != null; }
}
