/*
 * Hands a player a random six-digit code and stores it in the player's row, with an expiry
 * code_expiry minutes from now (default 10). As the tests show, a Discord user who sends this code
 * to the bot gets linked to that player. The result is one chat line from the config, with {code}
 * filled in and & colour codes translated.
 */
package net.teltenex.discordverify.Commands;

import java.security.SecureRandom;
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
 * /verify: ein Code für den Discord-Bot, gültig "code_expiry" Minuten.
 */
public class VerifyCommand implements CommandExecutor {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Main plugin;
    private final DatabaseInitializer db;

    public VerifyCommand(Main plugin, DatabaseInitializer db, DiscordBot discord) {
        this.plugin = plugin;
        this.db = db;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // nextInt gives 0 to 999999 and %06d pads with zeros, e.g. 4217 becomes "004217", so every
        // code has exactly six characters.
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        String key = "onlyPlayersMc";
        String msg = "&cNur für Spieler.";
        if (sender instanceof Player) {
            try {
                db.saveCode(((Player) sender).getUniqueId().toString(), code,
                        System.currentTimeMillis() + plugin.getConfig().getInt("code_expiry", 10) * 60_000L);
                key = "verifyCodeMc";
                msg = "&aSchicke dem Discord-Bot per Direktnachricht: &e{code}";
            } catch (SQLException ex) {
                ex.printStackTrace();
                key = "databaseErrorMc";
                msg = "&cDatenbankfehler.";
            }
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString(key, msg).replace("{code}", code)));
        return true;
    }
}
