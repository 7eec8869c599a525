/*
 * Unlinks the calling player from Discord. It reads the Discord ID stored for the player's UUID,
 * deletes the player's row, then asks DiscordBot to remove that user's roles and to message them.
 * Each outcome ends in one chat line, read from the plugin config under a key with a German
 * fallback. Every path returns true, so Bukkit never prints the command's usage.
 */
package net.teltenex.discordverify.Commands;

import java.sql.SQLException;

import net.teltenex.discordverify.DatabaseInitializer;
import net.teltenex.discordverify.DiscordBot;
import net.teltenex.discordverify.Main;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /unverify: hebt die Verknüpfung auf und entfernt die Discord-Rollen.
 */
public class UnverifyCommand implements CommandExecutor {
    private final Main plugin;
    private final DatabaseInitializer db;
    private final DiscordBot discord;

    public UnverifyCommand(Main plugin, DatabaseInitializer db, DiscordBot discord) {
        this.plugin = plugin;
        this.db = db;
        this.discord = discord;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // key and msg start at the non-player case and are overwritten as each step passes, so the
        // single send at the end reports the furthest step reached.
        String key = "onlyPlayersMc";
        String msg = "&cNur für Spieler.";
        if (sender instanceof Player) {
            String uuid = ((Player) sender).getUniqueId().toString();
            try {
                String did = db.getLinkedDiscord(uuid);
                // Set before the null check, so a null result reports "not linked". Null covers
                // both no row and a row holding only a pending code; such a row is left untouched.
                key = "notVerifiedMc";
                msg = "&cNicht mit Discord verknüpft.";
                if (did != null) {
                    // The row is deleted before any Discord call, so an SQLException here skips
                    // both calls and reports the database error instead.
                    db.unlink(uuid);
                    discord.removeRolesExceptWhitelist(did);
                    discord.sendUnverifyMessage(did);
                    key = "unverifySuccessMc";
                    msg = "&aVerknüpfung aufgehoben.";
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                key = "databaseErrorMc";
                msg = "&cDatenbankfehler.";
            }
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(key, msg)));
        return true;
    }
}
