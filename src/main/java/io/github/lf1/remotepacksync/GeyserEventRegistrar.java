package io.github.lf1.remotepacksync;

import org.geysermc.geyser.api.event.EventRegistrar;

/** Registrar identifying this plugin's subscriptions on Geyser's event bus. */
public final class GeyserEventRegistrar implements EventRegistrar { }
