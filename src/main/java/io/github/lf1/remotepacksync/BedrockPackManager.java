/*
 * Keeps one current Bedrock resource pack and hands it to Geyser for each connecting Bedrock
 * session. configure() cancels any running refresh, clears the held pack, subscribes once to
 * Geyser's session event, and schedules refreshPack(). A URL pack is scheduled once; a local file
 * is scheduled on a repeating asynchronous timer. refreshPack() builds a ResourcePack off the
 * server thread and publishes it into currentPack only if the settings it started with are still
 * current. registerForSession() reads that reference on each connection and skips the session
 * while it is null.
 */
package io.github.lf1.remotepacksync;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.geysermc.geyser.api.pack.PackCodec;
import org.geysermc.geyser.api.pack.ResourcePack;

/** Coordinates Geyser integration, configuration changes, and safe managed-pack refreshes. */
public final class BedrockPackManager {
    private final JavaPlugin plugin;
    /**
     * Pack offered to new sessions; null after configure() until the first successful refresh,
     * then replaced whole by each later one.
     */
    private final AtomicReference<Snapshot> currentPack = new AtomicReference<>();
    /**
     * Volatile because refreshPack() reads it on scheduler threads; its identity, not its
     * contents, marks which configuration a refresh belongs to.
     */
    private volatile BedrockPackSettings settings;
    private BukkitTask refreshTask;
    /**
     * Set once a Geyser subscription succeeds and never cleared, so repeated configure() calls
     * don't add duplicate handlers.
     */
    private boolean subscribed;

    public BedrockPackManager(JavaPlugin plugin) { this.plugin = plugin; }

    /** Replaces the active configuration and schedules a pack refresh. */
    public synchronized void configure(BedrockPackSettings newSettings) {
        // Cancel the old task and drop the old pack before swapping settings, so sessions get no
        // pack from the previous configuration while the new one refreshes.
        stop();
        currentPack.set(null);
        settings = newSettings;
        if (newSettings == null) {
            plugin.getLogger().info("Bedrock resource-pack delivery is disabled: bedrockResourcePack is blank.");
            return;
        }
        // The subscription can exist before any pack does; the handler skips sessions until
        // currentPack is set.
        subscribeToGeyser();
        if (newSettings.isRemote()) {
            // A URL pack is built only once here, since Geyser fetches the content itself.
            refreshTask = Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refreshPack);
            plugin.getLogger().info("Bedrock remote resource-pack URL configured. Geyser will fetch it for new connections.");
        } else {
            // Delay 0 runs the first check at once; with the default 300 seconds the period is
            // 6000 ticks, and the log shows 6000 / 20 = 300 seconds.
            refreshTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                    plugin, this::refreshPack, 0L, newSettings.refreshIntervalTicks());
            plugin.getLogger().info("Bedrock local resource-pack refresh enabled every "
                    + newSettings.refreshIntervalTicks() / 20L + " seconds.");
        }
    }

    /**
     * Cancels the scheduled refresh and forgets its handle; currentPack and the Geyser
     * subscription are left as they are.
     */
    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void subscribeToGeyser() {
        if (subscribed) return;
        // Without Geyser-Spigot, subscribed stays false, so a later configure() call tries again.
        if (Bukkit.getPluginManager().getPlugin("Geyser-Spigot") == null) {
            plugin.getLogger().warning("bedrockResourcePack is configured, but Geyser-Spigot is not installed; "
                    + "the Bedrock pack will not be sent until Geyser is available and RemotePackSync is reloaded.");
            return;
        }
        try {
            // The registrar object identifies this plugin's subscription on Geyser's event bus;
            // the handler runs for each session that loads resource packs.
            GeyserApi.api().eventBus().subscribe(new GeyserEventRegistrar(), SessionLoadResourcePacksEvent.class, this::registerForSession);
            subscribed = true;
            plugin.getLogger().info("Registered Geyser Bedrock resource-pack session handler.");
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not initialize Geyser Bedrock resource-pack support: " + exception.getMessage(), exception);
        }
    }

    private void registerForSession(SessionLoadResourcePacksEvent event) {
        // A single read, so the pack registered for this session is whichever snapshot was current
        // at that moment, even if a refresh swaps it concurrently.
        Snapshot snapshot = currentPack.get();
        if (snapshot == null) return;
        // A failure for one player is logged rather than thrown into Geyser's event dispatch.
        try { event.register(snapshot.resourcePack()); } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not register the Bedrock resource pack for a connecting player: " + exception.getMessage(), exception);
        }
    }

    private void refreshPack() {
        // Read settings once. The identity checks after slow work drop results from a
        // configuration that was replaced in the meantime.
        // They hold configure()'s lock, so a reload can't come between the check and the store.
        BedrockPackSettings activeSettings = settings;
        if (activeSettings == null) return;
        try {
            if (activeSettings.isRemote()) {
                // Creating the codec from the URL is the only check made on it here; any exception
                // lands in the catch below and leaves currentPack null.
                ResourcePack resourcePack = ResourcePack.create(PackCodec.url(activeSettings.remoteUrl()));
                synchronized (this) {
                    if (activeSettings != settings) return;
                    // sourceSha256 is null for a URL pack because no local file is hashed.
                    currentPack.set(new Snapshot(null, resourcePack));
                }
                plugin.getLogger().info("Bedrock remote resource-pack URL validated and registered: "
                        + activeSettings.remoteUrl());
                return;
            }
            Path source = activeSettings.sourceFile();
            if (!Files.isRegularFile(source)) {
                throw new IOException("Configured Bedrock pack does not exist or is not a regular file: " + source);
            }
            // Hashes the untouched source file, not the managed copy, so the skip check below
            // compares the same kind of hash across runs.
            byte[] sourceSha256 = sha256(source);
            Snapshot previous = currentPack.get();
            // If the source is unchanged since the last successful refresh, keep the existing pack
            // and skip rewriting the archive; right after configure() previous is null, so the
            // first run always builds one.
            if (previous != null && Arrays.equals(previous.sourceSha256(), sourceSha256)) return;
            // Slow file work happens outside the lock, so configure() is not held up by it.
            Path managedPack = writeManagedPack(source, sourceSha256);
            ResourcePack resourcePack = ResourcePack.create(PackCodec.path(managedPack));
            synchronized (this) {
                if (activeSettings != settings) return;
                currentPack.set(new Snapshot(sourceSha256, resourcePack));
            }
            // Logs Geyser's checksum of the rewritten managed archive, not the source checksum
            // used for change detection.
            plugin.getLogger().info("Bedrock resource pack refreshed (SHA-256: "
                    + HexFormat.of().formatHex(resourcePack.codec().sha256()) + "). New Geyser connections will receive it.");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh the Bedrock resource pack: " + exception.getMessage(), exception);
        }
    }

    /** Copies the pack while replacing header.uuid with one derived from the source checksum. */
    private Path writeManagedPack(Path source, byte[] sourceSha256) throws IOException {
        String sourceName = source.getFileName().toString().toLowerCase(Locale.ROOT);
        // Keeps .mcpack for such sources; anything else, including .zip, gets .zip.
        String extension = sourceName.endsWith(".mcpack") ? ".mcpack" : ".zip";
        Path directory = plugin.getDataFolder().toPath().resolve("bedrock-managed");
        Files.createDirectories(directory);
        // Named by the source checksum, so a changed pack never overwrites the file that an
        // earlier ResourcePack, and the sessions still downloading it, point at.
        Path target = directory.resolve("RemotePackSync-Bedrock-" + HexFormat.of().formatHex(sourceSha256) + extension);
        // The temporary file sits in the same directory as the target, so the final move stays on
        // one file system.
        Path temporary = Files.createTempFile(directory, "RemotePackSync-Bedrock-", extension);
        // Name-based UUID from the checksum: the same source bytes always yield the same header
        // UUID, and a changed pack yields a new one.
        UUID cacheBustingUuid = UUID.nameUUIDFromBytes(sourceSha256);
        boolean foundManifest = false;

        try (ZipFile input = new ZipFile(source.toFile());
             OutputStream fileOutput = Files.newOutputStream(temporary);
             ZipOutputStream output = new ZipOutputStream(fileOutput)) {
            Enumeration<? extends ZipEntry> entries = input.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A fresh entry carrying only name and time, so sizes and compression data from
                // the source entry aren't copied onto content that may change length.
                ZipEntry copiedEntry = new ZipEntry(entry.getName());
                copiedEntry.setTime(entry.getTime());
                output.putNextEntry(copiedEntry);
                if (!entry.isDirectory()) {
                    try (var entryInput = input.getInputStream(entry)) {
                        // Only a root-level manifest.json matches, compared without case; a
                        // manifest in a subfolder is copied unchanged.
                        if (entry.getName().equalsIgnoreCase("manifest.json")) {
                            // Reads at most one byte past the limit, enough to tell an oversized
                            // manifest from one of exactly 1048576 bytes without loading all of
                            // it.
                            byte[] manifest = entryInput.readNBytes(MAX_MANIFEST_BYTES + 1);
                            if (manifest.length > MAX_MANIFEST_BYTES) {
                                throw new IOException("manifest.json exceeds " + MAX_MANIFEST_BYTES + " bytes");
                            }
                            output.write(replaceHeaderUuid(new String(manifest, StandardCharsets.UTF_8), cacheBustingUuid)
                                    .getBytes(StandardCharsets.UTF_8));
                            foundManifest = true;
                        } else {
                            entryInput.transferTo(output);
                        }
                    }
                }
                output.closeEntry();
            }
        } catch (Exception exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
        // A pack without a root manifest is rejected and its copy deleted; the target is never
        // written.
        if (!foundManifest) {
            Files.deleteIfExists(temporary);
            throw new IOException("The Bedrock pack must contain manifest.json at the archive root.");
        }

        try {
            // REPLACE_EXISTING covers a target left from an earlier run with the same checksum;
            // where atomic moves aren't supported, a plain replacing move is used.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /**
     * 1 MiB (1024 * 1024) cap on the manifest bytes held in memory.
     */
    private static final int MAX_MANIFEST_BYTES = 1048576;
    /**
     * Matches "header", a colon and an opening brace, allowing whitespace between them; the match
     * ends just after the brace.
     */
    private static final Pattern HEADER_PROPERTY = Pattern.compile("\\\"header\\\"\\s*:\\s*\\{");
    /**
     * Matches a uuid property whose string value contains no quote characters.
     */
    private static final Pattern UUID_PROPERTY = Pattern.compile("\\\"uuid\\\"\\s*:\\s*\\\"[^\\\"]*\\\"");

    /** Updates only header.uuid, including when the header object spans multiple lines. */
    static String replaceHeaderUuid(String manifest, UUID uuid) throws IOException {
        Matcher headerMatcher = HEADER_PROPERTY.matcher(manifest);
        if (!headerMatcher.find()) throw new IOException("manifest.json does not contain a header object.");
        // Index of the opening brace itself, one before the match end.
        int headerStart = headerMatcher.end() - 1;
        int headerEnd = matchingObjectEnd(manifest, headerStart);
        // Limiting the search to the header text keeps other uuid properties untouched; in
        // {"header":{"uuid":"a"},"modules":[{"uuid":"b"}]} only "a" is replaced.
        String header = manifest.substring(headerStart, headerEnd + 1);
        Matcher uuidMatcher = UUID_PROPERTY.matcher(header);
        if (!uuidMatcher.find()) throw new IOException("manifest.json header does not contain a UUID.");
        // replaceFirst treats its argument as a replacement template, where each backslash-quote
        // yields a plain quote; a UUID's hex digits and dashes need no escaping.
        String updatedHeader = uuidMatcher.replaceFirst("\\\"uuid\\\": \\\"" + uuid + "\\\"");
        // Text before and after the header object is kept exactly as read.
        return manifest.substring(0, headerStart) + updatedHeader + manifest.substring(headerEnd + 1);
    }

    /**
     * Scans from the opening brace, counting nesting depth while ignoring braces inside string
     * literals, and returns the index of the brace that brings depth back to zero. For
     * {"a":"}","c":{"b":1}} from index 0, the quoted brace is ignored and depth goes 1, 2, 1, 0,
     * returning the last index.
     */
    private static int matchingObjectEnd(String json, int start) throws IOException {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = start; index < json.length(); index++) {
            char character = json.charAt(index);
            if (inString) {
                // The character after a backslash is consumed, so an escaped quote doesn't end the
                // string.
                if (escaped) escaped = false;
                else if (character == '\\') escaped = true;
                else if (character == '"') inString = false;
            } else if (character == '"') {
                inString = true;
            } else if (character == '{') {
                depth++;
            } else if (character == '}' && --depth == 0) {
                return index;
            }
        }
        // Reached when the text ends with depth still above zero.
        throw new IOException("manifest.json header object is not closed.");
    }

    /**
     * Streams the file in 8192-byte chunks, so large packs are hashed without reading them whole.
     */
    private static byte[] sha256(Path file) throws IOException {
        try (var input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so its absence is reported as a
            // runtime fault rather than an I/O error.
            throw new IllegalStateException("SHA-256 is unavailable in this Java runtime.", exception);
        }
    }

    /**
     * Pairs a pack with the hash of the source that produced it, so refreshPack() can skip
     * rebuilding when the file is unchanged; the hash is null for URL packs.
     */
    private record Snapshot(byte[] sourceSha256, ResourcePack resourcePack) { }
}
