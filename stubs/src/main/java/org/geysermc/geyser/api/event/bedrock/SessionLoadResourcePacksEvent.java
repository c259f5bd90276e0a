// Stand-in for Geyser's event fired while a Bedrock session loads its resource packs; not the real API.
package org.geysermc.geyser.api.event.bedrock;

import java.util.ArrayList;
import java.util.List;

import org.geysermc.geyser.api.pack.ResourcePack;

public class SessionLoadResourcePacksEvent {
    private final List<ResourcePack> packs = new ArrayList<>();

    /** Adds the pack to this session's packs. */
    public boolean register(ResourcePack pack) { return packs.add(pack); }

    public List<ResourcePack> resourcePacks() { return packs; }
}
