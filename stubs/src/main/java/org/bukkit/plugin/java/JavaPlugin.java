// Stand-in for the Bukkit API (not served here).
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private URLClassLoader loader;
    private String name;
    private Path configFile;
    private ConfigurationSection config;
    private boolean enabled;

    public void init(Server server, URLClassLoader loader, Map<String, Object> description, File pluginsFolder) {
        this.server = server;
        this.loader = loader;
        name = (String) description.get("name");
        configFile = pluginsFolder.toPath().resolve(name + "/config.yml");
        ((Map<String, Object>) description.get("commands")).keySet().forEach(command -> commands.put(command, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(configFile.getParent());
            if (Files.notExists(configFile)) {
                Files.copy(in, configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads only the file on disk, once; Bukkit also supplies the jar's config.yml as defaults for
     * absent keys.
     */
    public ConfigurationSection getConfig() {
        try {
            if (config == null) {
                config = new ConfigurationSection(new Yaml().load(Files.readString(configFile)));
            }
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
