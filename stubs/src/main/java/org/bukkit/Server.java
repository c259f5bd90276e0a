// Stand-in for the game server: holds the plug-ins, players, scheduler and, when present, Geyser; not the real server.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;

public class Server {
    /** The console holds every permission. */
    public final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { System.out.println(message); }
    };
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    /** With geyser, a plug-in named Geyser-Spigot is loaded and GeyserApi.api() answers. */
    public Server(File folder, boolean geyser) {
        this.folder = folder;
        Bukkit.setServer(this);
        GeyserApi.set(geyser ? new GeyserApi() : null);
        if (geyser) pluginManager.add(() -> "Geyser-Spigot");
    }

    public File getFolder() { return folder; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() { return players; }

    /** Loads the plug-in whose plugin.yml the loader holds and enables it. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(this, loader);
        pluginManager.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name) {
        Player player = new Player(name);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }

    /** A Bedrock player connects through Geyser; returns the event holding the packs registered for the session. */
    public SessionLoadResourcePacksEvent connectBedrock() {
        if (GeyserApi.api() == null) throw new IllegalStateException("Geyser-Spigot is not installed.");
        SessionLoadResourcePacksEvent event = new SessionLoadResourcePacksEvent();
        GeyserApi.api().eventBus().fire(event);
        return event;
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = findCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completions for the last word of line, which may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null || words.length == 1) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Ticks once on the calling thread, which stands for the server thread. */
    public void tick() { scheduler.tick(); }

    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin) javaPlugin.onDisable();
        }
        scheduler.shutdown();
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin javaPlugin ? javaPlugin.getCommand(label.toLowerCase()) : null;
            if (command != null) return command;
        }
        return null;
    }
}
