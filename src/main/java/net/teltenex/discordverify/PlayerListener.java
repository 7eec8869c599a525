package net.teltenex.discordverify;

import java.sql.SQLException;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listener für PlayerJoinEvent.
 * Weist beim Join Rollen zu, wenn der Spieler verlinkt ist.
 */
public class PlayerListener implements Listener {
    private final Main plugin;
    private final DatabaseInitializer db;
    private final DiscordBot discord;
    private final Permission perms;

    public PlayerListener(Main plugin, DatabaseInitializer db,
                          DiscordBot discord, Permission perms) {
        this.plugin = plugin;
        this.db = db;
        this.discord = discord;
        this.perms = perms;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // Steht "use: false" in der config, werden nur OPs bzw. Spieler mit
        // "verify.admin" darauf hingewiesen; sonst passiert nichts.
        if (!plugin.getConfig().getBoolean("use")) {
            if (p.isOp() || p.hasPermission("verify.admin")) {
                p.sendMessage("§cDas Verifizierungs-Plugin ist deaktiviert.");
            }
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Roles are resynced from the current permission groups on every join; players without
                // a linked Discord ID are skipped.
                String did = db.getLinkedDiscord(p.getUniqueId().toString());
                if (did != null) {
                    discord.assignRoles(p.getUniqueId().toString(), did);
                }
            } catch (SQLException ex) {
                // A database error is only printed, and the join goes ahead without a role sync.
                ex.printStackTrace();
            }
        });
    }
}
