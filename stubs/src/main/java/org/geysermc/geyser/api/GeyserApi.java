// Stand-in for Geyser's API entry point; not the real API.
package org.geysermc.geyser.api;

import org.geysermc.geyser.api.event.EventBus;

public final class GeyserApi {
    private static volatile GeyserApi api;
    private final EventBus eventBus = new EventBus();

    /** The running Geyser's API, or null when Geyser is not loaded. */
    public static GeyserApi api() { return api; }

    public static void set(GeyserApi running) { api = running; }

    public EventBus eventBus() { return eventBus; }
}
