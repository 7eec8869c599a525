/*
 * Plugin entry point that enables its parts in a fixed order: Vault permissions, MySQL database,
 * Discord bot, commands, the join listener and then a repeating async role sync. A missing
 * permission provider, a failed connection or a bot that is not connected disables the plugin and
 * ends enabling early. The bot and listeners reach back through getDb and getPerms, so those
 * fields are set before the bot starts. On disable, the bot and database are closed if they were
 * created.
 */
package net.teltenex.discordverify;

import net.milkbowl.vault.permission.Permission;
import net.teltenex.discordverify.Commands.UnverifyCommand;
import net.teltenex.discordverify.Commands.VerifyCommand;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hauptklasse des Plugins, initialisiert Datenbank, Discord-Bot, Vault und Listener.
 * Ebenso wird die automatische "Live-Synchronisation" beim Sync-Intervall gestartet.
 */
public class Main extends JavaPlugin {
    /**
     * Static reference set at the start of onEnable; null before then.
     */
    private static Main instance;
    private Permission perms;
    private DatabaseInitializer db;
    private DiscordBot discord;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when none exists yet.
        saveDefaultConfig();

        // Prüfe, ob Vault vorhanden ist
        RegisteredServiceProvider<Permission> rsp = getServer()
                .getServicesManager()
                .getRegistration(Permission.class);

        if (rsp == null) {
            getLogger().severe("Vault wurde nicht gefunden! Plugin wird deaktiviert.");
            // disablePlugin triggers onDisable with only the fields set so far, which is why
            // onDisable checks for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        perms = rsp.getProvider();

        // Datenbank initialisieren
        db = new DatabaseInitializer(
                getConfig().getString("mysql.host"),
                getConfig().getInt("mysql.port"),
                getConfig().getString("mysql.database"),
                getConfig().getString("mysql.username"),
                getConfig().getString("mysql.password")
        );
        db.createTableIfNotExists();

        // A null connection is treated as a failed login and stops enabling before the bot is
        // built.
        if (db.getConnection() == null) {
            getLogger().severe("MySQL-Verbindung fehlgeschlagen. Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Discord-Bot starten
        discord = new DiscordBot(this);
        // start blocks until login succeeds or fails, so the readiness check right after it
        // reflects the outcome.
        discord.start();

        if (!discord.isReady()) {
            getLogger().severe("Discord-Bot konnte nicht verbunden werden. Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Commands initialisieren
        if (getCommand("verify") != null) {
            // Both commands share this one database and bot instance.
            getCommand("verify").setExecutor(new VerifyCommand(this, db, discord));
        } else {
            getLogger().warning("Command /verify nicht registriert – fehlt in plugin.yml?");
        }

        if (getCommand("unverify") != null) {
            getCommand("unverify").setExecutor(new UnverifyCommand(this, db, discord));
        } else {
            getLogger().warning("Command /unverify nicht registriert – fehlt in plugin.yml?");
        }

        // Events registrieren
        Bukkit.getPluginManager().registerEvents(
                new PlayerListener(this, db, discord, perms),
                this
        );

        // ----- LIVE-SYNCHRONISATION -----
        int syncInterval = getConfig().getInt("sync_interval", 60);
        // Bukkit runs 20 ticks per second, so the default of 60 seconds gives 1200 ticks, used as
        // both the first delay and the period; multiplying by 20L computes in long.
        long periodTicks = syncInterval * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // One exception ends the current round for the remaining users; the next round starts
            // again with every linked UUID.
            try {
                for (String uuid : db.getAllLinkedUuids()) {
                    String did = db.getLinkedDiscord(uuid);
                    if (did != null) {
                        // Runs off the main thread, one user at a time, each blocking on Discord
                        // requests inside assignRoles.
                        discord.assignRoles(uuid, did);
                    }
                }
            } catch (Exception e) {
                getLogger().severe("Fehler bei der Live-Synchronisation:");
                e.printStackTrace();
            }
        }, periodTicks, periodTicks);

        getLogger().info("DiscordVerify aktiviert.");
    }

    @Override
    public void onDisable() {
        if (discord != null) {
            discord.shutdown();
        }
        if (db != null) {
            db.close();
        }
        getLogger().info("DiscordVerify deaktiviert.");
    }

    /**
     * Static access for code that has no plugin reference passed in.
     */
    public static Main getInstance() {
        return instance;
    }

    public DatabaseInitializer getDb() {
        return db;
    }

    public Permission getPerms() {
        return perms;
    }
}
