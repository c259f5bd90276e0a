// Stand-in for the server API's plug-in base class: plugin.yml loading, data folder, logger, commands and config.yml; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private ClassLoader loader;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Creates the main class that the loader's plugin.yml names, with the commands it declares. */
    public static JavaPlugin load(Server server, ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) throw new IOException("No plugin.yml found.");
            description = new Yaml().load(input);
        }
        // Unlike Bukkit, no other plugin.yml field is read or checked, so depend and softdepend
        // order nothing here.
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.loader = loader;
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(server.getFolder(), "plugins/" + plugin.name);
        Object commands = description.getOrDefault("commands", Map.of());
        for (Object command : ((Map<?, ?>) commands).keySet()) {
            plugin.commands.put(command.toString(), new PluginCommand());
        }
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                System.out.println("[" + plugin.name + "] " + record.getLevel() + ": " + record.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return plugin;
    }

    public void onEnable() { }

    public void onDisable() { }

    @Override
    public String getName() { return name; }

    public Logger getLogger() { return logger; }

    public File getDataFolder() { return dataFolder; }

    public Server getServer() { return server; }

    /**
     * This is an exact key lookup; Bukkit's getCommand lowercases the name and also matches
     * declared aliases.
     */
    public PluginCommand getCommand(String command) { return commands.get(command); }

    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream input = loader.getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            // With no config.yml in the jar, input is null and Files.copy throws
            // NullPointerException, where Bukkit's saveResource throws IllegalArgumentException.
            Files.copy(input, configFile().toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        try (InputStream defaults = loader.getResourceAsStream("config.yml")) {
            config = new FileConfiguration(configFile().exists() ? Files.readString(configFile().toPath()) : "",
                    defaults == null ? "" : new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not load config.yml: " + exception);
            config = new FileConfiguration("", "");
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + exception);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
