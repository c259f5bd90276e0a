// Stand-in for Geyser's resource pack; not the real API.
package org.geysermc.geyser.api.pack;

public record ResourcePack(PackCodec codec) {
    public static ResourcePack create(PackCodec codec) { return new ResourcePack(codec); }
}
