// Stand-in for Geyser's pack codec: a local pack file or a URL; not the real API.
package org.geysermc.geyser.api.pack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class PackCodec {
    private final Path path;
    private final String url;

    private PackCodec(Path path, String url) {
        this.path = path;
        this.url = url;
    }

    public static PackCodec path(Path path) { return new PackCodec(path, null); }

    public static PackCodec url(String url) { return new PackCodec(null, url); }

    /** The SHA-256 of the pack file's bytes. */
    public byte[] sha256() {
        if (path == null) throw new UnsupportedOperationException("A URL pack is hashed by Geyser when it downloads it.");
        try {
            return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public String toString() {
        return path == null ? "url " + url : "file " + path + " SHA-256 " + HexFormat.of().formatHex(sha256());
    }
}
