// Stand-in for Geyser's event registrar type; not the real API.
package org.geysermc.geyser.api.event;

public interface EventRegistrar { }
