// Stand-in for a Minecraft server with the Bukkit API (not served here).
package org.bukkit;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;
import standin.*;

public class Server {
    private final File folder;
    private final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();
    private final CommandSender console = message -> System.out.println("[Console] " + message);

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]));
        GroupPermissions permissions = new GroupPermissions();
        server.servicesManager.register(Permission.class, permissions);
        Path discordSettings = Path.of(args[0], "discord.yml");
        DiscordStandIn discord = Files.exists(discordSettings) ? new DiscordStandIn(new Yaml().load(Files.readString(discordSettings))) : null;
        for (File jar : new File(args[0], "plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.loadPlugin(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            String[] words = line.split(" ", 3);
            String command = line;
            server.scheduler.runTask(null, () -> {
                switch (words[0]) {
                    case "join" -> server.join(words[1], words.length > 2);
                    case "quit" -> server.online.remove(server.getPlayerExact(words[1]).getUniqueId());
                    case "as" -> server.getPlayerExact(words[1]).performCommand(words[2]);
                    case "group" -> permissions.setGroups(words[1], words[2].split(" "));
                    case "dm" -> discord.dm(words[1], words[2]);
                    default -> server.dispatchCommand(server.console, command);
                }
            });
        }
        server.stop();
        System.exit(0);
    }

    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, loader, description, new File(folder, "plugins"));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public void stop() throws Exception {
        scheduler.shutdown(() -> plugins.forEach(pluginManager::disablePlugin));
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        players.put(player.getUniqueId(), player);
        online.add(player.getUniqueId());
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name) && p.isOnline()).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return online.contains(uuid) ? players.get(uuid) : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.containsKey(uuid) ? players.get(uuid) : new OfflinePlayer(null, uuid);
    }

    public List<World> getWorlds() {
        // Always a single world called world, whatever is on disk; Bukkit lists the worlds
        // actually loaded.
        return List.of(new World("world"));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
            if (command != null && command.getExecutor() != null) {
                return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // A command that no enabled plugin claims is only printed as "<sender> ran: <line>" and
        // returns false. Bukkit would run its built-in commands, such as give.
        System.out.println("[Server] " + (sender instanceof Player player ? player.getName() : "Console") + " ran: " + commandLine);
        return false;
    }
}
