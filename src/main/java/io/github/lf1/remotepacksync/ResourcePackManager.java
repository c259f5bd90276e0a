package io.github.lf1.remotepacksync;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Coordinates asynchronous checksum refreshes and main-thread packet sends. */
public final class ResourcePackManager {
    private final JavaPlugin plugin;
    private final RemoteSha1Fetcher fetcher;
    /**
     * Null until the first successful fetch after each configure().
     */
    private final AtomicReference<byte[]> currentSha1 = new AtomicReference<>();
    private volatile PackSettings settings;
    private BukkitTask refreshTask;

    public ResourcePackManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.fetcher = new RemoteSha1Fetcher();
    }

    /** Starts, replaces, or disables the refresh task. */
    public synchronized void configure(Optional<PackSettings> newSettings) {
        stop();
        // Cleared so sendTo does nothing until the new configuration's checksum has been fetched.
        currentSha1.set(null);
        settings = newSettings.orElse(null);
        if (settings == null) {
            plugin.getLogger().info("Resource-pack delivery is disabled: resourcePackUrl and sha1Url are blank.");
            return;
        }
        // Network fetches run off the server thread, starting at tick 0.
        refreshTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::refreshChecksum, 0L, settings.refreshIntervalTicks());
        plugin.getLogger().info("Remote SHA-1 refresh enabled every "
                + (settings.refreshIntervalTicks() / 20L) + " seconds.");
    }

    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** Must be called on the server thread. Does nothing until a checksum is known. */
    public void sendTo(Player player) {
        PackSettings activeSettings = settings;
        byte[] activeSha1 = currentSha1.get();
        if (activeSettings == null || activeSha1 == null) return;
        // The player gets a copy, so the stored array used for later comparisons can't be altered
        // through it.
        player.setResourcePack(activeSettings.resourcePackUrl().toString(), Arrays.copyOf(activeSha1, activeSha1.length));
    }

    private void refreshChecksum() {
        PackSettings activeSettings = settings;
        if (activeSettings == null) return;
        try {
            byte[] downloadedSha1 = fetcher.fetch(activeSettings.sha1Url());
            // An asynchronous fetch can finish after a reload.
            // Discard results from a superseded configuration instead of overwriting
            // the newer nullable checksum or sending the old URL to connected clients.
            // configure() holds the same lock, so a reload can't come between check and store.
            // getAndSet plus the equality check resend only when the checksum changes. The first
            // fetch after configure() compares against null and always sends.
            byte[] previousSha1;
            synchronized (this) {
                if (activeSettings != settings) return;
                previousSha1 = currentSha1.getAndSet(downloadedSha1);
            }
            if (Arrays.equals(previousSha1, downloadedSha1)) return;
            // Sends are made on the server thread. settings is checked again because a reload can
            // happen before this task runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (activeSettings != settings) return;
                for (Player player : Bukkit.getOnlinePlayers()) sendTo(player);
                plugin.getLogger().info("Resource-pack SHA-1 refreshed; sent the pack to "
                        + Bukkit.getOnlinePlayers().size() + " online player(s).");
            });
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the scheduler can see the task was interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh remote resource-pack SHA-1: " + exception.getMessage());
        }
    }
}
