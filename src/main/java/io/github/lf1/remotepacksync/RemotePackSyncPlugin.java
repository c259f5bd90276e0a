/*
 * Wires the plugin together: on enable it fills in missing config keys, creates the Java pack
 * manager, registers the join listener and reload command, then applies the configuration.
 * reloadPackConfiguration() is where both the Java and Bedrock settings are read and passed to
 * their managers, at startup and on /remotepacksync reload. The Bedrock manager is created only
 * once Bedrock settings are present and Geyser-Spigot is installed, so it may stay null; onDisable
 * stops whichever managers exist.
 */
package io.github.lf1.remotepacksync;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point handling configuration, the reload command and join-time pack delivery. */
public final class RemotePackSyncPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private ResourcePackManager resourcePackManager;
    /**
     * Null until a Bedrock pack is first configured with Geyser present; each use checks for null.
     */
    private BedrockPackManager bedrockPackManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet.
        saveDefaultConfig();
        // Adds the Bedrock keys to configs saved before they existed.
        getConfig().addDefault("bedrockResourcePackUrl", "");
        getConfig().addDefault("bedrockResourcePack", "");
        // copyDefaults followed by saveConfig writes the added keys into the file while keeping
        // values already set.
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Created before reloadPackConfiguration() and before any join event can reach it.
        resourcePackManager = new ResourcePackManager(this);
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("remotepacksync");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }

        reloadPackConfiguration();
    }

    @Override
    public void onDisable() {
        if (resourcePackManager != null) resourcePackManager.stop();
        if (bedrockPackManager != null) bedrockPackManager.stop();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Deferred by one tick after the join; runTaskLater runs on the server thread, which
        // sendTo() requires.
        getServer().getScheduler().runTaskLater(
                this, () -> resourcePackManager.sendTo(event.getPlayer()), 1L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("remotepacksync.reload")) {
                sender.sendMessage("§cYou do not have permission to reload RemotePackSync.");
                return true;
            }
            reloadPackConfiguration();
            sender.sendMessage("§aRemotePackSync configuration reloaded.");
            return true;
        }
        sender.sendMessage("§eUsage: /" + label + " reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers reload when the first argument is empty or a prefix of it, such as "re".
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) return List.of("reload");
        return Collections.emptyList();
    }

    private void reloadPackConfiguration() {
        reloadConfig();
        try {
            // An invalid Java config turns Java delivery off instead of keeping the previous
            // settings running.
            resourcePackManager.configure(PackSettings.from(getConfig()));
        } catch (IllegalArgumentException exception) {
            resourcePackManager.configure(Optional.empty());
            getLogger().severe("Invalid Java resource-pack config: " + exception.getMessage());
        }

        // Bedrock settings are validated separately, so a Bedrock mistake has no Java effect.
        try {
            configureBedrockPack(BedrockPackSettings.from(getConfig(), getDataFolder().toPath()));
        } catch (IllegalArgumentException exception) {
            // Likewise turns Bedrock delivery off if a manager exists; with none there is nothing
            // running to stop.
            if (bedrockPackManager != null) bedrockPackManager.configure(null);
            getLogger().severe("Invalid Bedrock resource-pack config: " + exception.getMessage());
        }
    }

    private void configureBedrockPack(Optional<BedrockPackSettings> settings) {
        if (settings.isEmpty()) {
            if (bedrockPackManager != null) bedrockPackManager.configure(null);
            return;
        }
        // Returns before touching the manager, so one created earlier keeps its current
        // configuration.
        if (getServer().getPluginManager().getPlugin("Geyser-Spigot") == null) {
            getLogger().warning("bedrockResourcePack is configured, but Geyser-Spigot is not installed; Bedrock delivery is disabled.");
            return;
        }
        // Reused across reloads, so its one-time Geyser subscription carries over.
        if (bedrockPackManager == null) bedrockPackManager = new BedrockPackManager(this);
        bedrockPackManager.configure(settings.get());
    }
}
