/*
 * Connects a JDA bot to Discord using settings from the plugin config, then listens for direct
 * messages that carry a verification code. A valid, unexpired code found through the plugin's
 * database links the sender's Discord id to the stored Minecraft UUID, syncs guild roles and then,
 * on the server's main thread, greets the player and runs configured commands. assignRoles maps
 * the player's Vault permission groups to role ids from the "discord" config section, and Main's
 * periodic task and the join listener also call it. start must run first, because the role and
 * message methods all use the jda field it sets.
 */
package net.teltenex.discordverify;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Diese Klasse initialisiert den Discord-Bot, verarbeitet DM-Events,
 * fügt/entfernt Rollen und bietet Hilfsfunktionen (z. B. Whitelist/Unverify-DM).
 */
public class DiscordBot extends ListenerAdapter {
    /**
     * Supplies config, logger, scheduler, database and permissions; config values are read at each
     * use rather than cached here.
     */
    private final Main plugin;
    /**
     * Set only when start completes login; stays null if startup fails, which isReady and shutdown
     * check for.
     */
    private JDA jda;

    public DiscordBot(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Startet den Bot und registriert den Listener.
     */
    public void start() {
        String token = plugin.getConfig().getString("discord_token");
        try {
            // The member and direct-message intents are requested, and this object is registered
            // so onMessageReceived receives DMs.
            JDABuilder builder = JDABuilder.createDefault(token,
                            GatewayIntent.GUILD_MEMBERS,
                            GatewayIntent.DIRECT_MESSAGES)
                    .addEventListeners(this);
            // Empty-string defaults mean a missing key keeps JDA's standard REST and gateway
            // endpoints; only non-empty values override them.
            String apiUrl = plugin.getConfig().getString("discord_api_url", "");
            String gatewayUrl = plugin.getConfig().getString("discord_gateway_url", "");
            if (!apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            if (!gatewayUrl.isEmpty()) {
                // The anonymous controller overrides getGateway so the websocket connects to the
                // configured URL instead of the default.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            // awaitReady blocks the calling thread until login finishes, so the caller can check
            // isReady as soon as start returns.
            jda = builder.build()
                    .awaitReady();

            plugin.getLogger().info("Discord-Bot verbunden als " + jda.getSelfUser().getAsTag());
        } catch (InterruptedException e) {
            plugin.getLogger().severe("Discord-Bot konnte nicht starten (Interrupted).");
            // Restores the interrupt flag for code further up the stack; jda stays null, so
            // isReady reports false.
            Thread.currentThread().interrupt();
        } catch (InvalidTokenException e) {
            plugin.getLogger().severe("Discord-Token in config.yml ist ungültig!");
        } catch (Exception e) {
            // Any other failure is logged and swallowed; the caller learns of it only through
            // isReady.
            plugin.getLogger().severe("Fehler beim Starten des Discord-Bots.");
            e.printStackTrace();
        }
    }

    /**
     * Verarbeitet eingehende Direktnachrichten (DMs).
     * Erwartet, dass der Nutzer einen gültigen Code sendet. 
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent e) {
        // Nur DMs, keine Bots
        if (!e.isFromType(ChannelType.PRIVATE) || e.getAuthor().isBot()) {
            // Guild messages and bot authors are ignored, which also keeps the bot from answering
            // its own replies.
            return;
        }

        String userId = e.getAuthor().getId();
        // The trimmed raw text is the lookup key as is: " AB12 " is looked up as "AB12".
        String content = e.getMessage().getContentRaw().trim();

        // Guild-ID prüfen
        String guildId = plugin.getConfig().getString("guild_id");
        if (guildId == null || guildId.isEmpty()) {
            plugin.getLogger().severe("onMessageReceived: guild_id fehlt in config.yml");
            e.getChannel().sendMessage("Interner Fehler: guild_id nicht gesetzt.").queue();
            return;
        }

        // Uses JDA's guild cache; null means the bot is not in the configured guild.
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().severe("onMessageReceived: Bot nicht in Guild " + guildId);
            e.getChannel().sendMessage("Interner Fehler: Bot nicht auf deinem Server.").queue();
            return;
        }

        // Ist der Nutzer überhaupt in der Guild?
        try {
            // complete blocks this event thread until Discord answers; the member itself is
            // discarded, and only whether the call succeeds matters.
            guild.retrieveMemberById(userId).complete();
        } catch (ErrorResponseException ex) {
            plugin.getLogger().warning("onMessageReceived: User " + userId + " nicht in Guild.");
            e.getChannel().sendMessage("Du bist auf diesem Server nicht Mitglied.").queue();
            return;
        }

        // Discord-Rängeprüfung aus config.yml
        Map<String, Object> discordMap = plugin.getConfig()
                .getConfigurationSection("discord")
                .getValues(false);
        // The discord section maps rank keys, matched against permission group names, to role ids;
        // default_rank names the key whose role every verified member gets.
        String defaultKey = plugin.getConfig().getString("default_rank");

        // Fehlermeldungs-Keys aus config lesen
        String errorDefaultRank = plugin.getConfig().getString("errorDefaultRank", "Interner Fehler: default_rank nicht gesetzt.");
        String errorRoleNotFound = plugin.getConfig().getString("errorRoleNotFound", "Interner Fehler: Rolle nicht gefunden.");
        String verifyWorks = plugin.getConfig().getString(
                "verifyWorks",
                "**Verifizierungscode gültig!** Du wurdest erfolgreich verifiziert und deine Rollen auf dem ExampleCraft-Discord-Server zugewiesen."
        );
        String invalidMsg = plugin.getConfig().getString("invalidCode", "Ungültiger oder abgelaufener Code.");

        // Config consistency is checked before the database is touched, so a bad default rank
        // aborts with the configurable errorDefaultRank reply.
        if (defaultKey == null || !discordMap.containsKey(defaultKey)) {
            plugin.getLogger().severe("onMessageReceived: default_rank fehlt unter discord: in config.yml");
            e.getChannel().sendMessage(errorDefaultRank).queue();
            return;
        }

        // toString lets the role id be written in YAML either quoted or as a plain number.
        Role verifRole = guild.getRoleById(discordMap.get(defaultKey).toString());
        if (verifRole == null) {
            plugin.getLogger().severe("onMessageReceived: Verifizierungs-Rolle ID "
                    + discordMap.get(defaultKey) + " nicht gefunden.");
            e.getChannel().sendMessage(errorRoleNotFound).queue();
            return;
        }

        try {
            // getByCode returning null means an unknown code; expiry is compared inclusively in
            // epoch milliseconds, so with expiry 1000 a message at 1000 is accepted and one at
            // 1001 gets the invalid reply.
            UserLink link = plugin.getDb().getByCode(content);
            // The link is stored first, then the reply is queued, then roles are synced; if
            // linkDiscord throws, no success reply is sent and the SQLException branch answers
            // instead.
            if (link != null && System.currentTimeMillis() <= link.getExpiry()) {
                // Code gültig → Discord verknüpfen
                plugin.getDb().linkDiscord(link.getUuid(), userId);

                // Discord-Bestätigung senden
                e.getChannel().sendMessage(verifyWorks).queue();

                // Rollen zuweisen
                assignRoles(link.getUuid(), userId);

                // Success-Message und Actions im Hauptthread
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // runTask moves this work to the server main thread, since this handler runs
                    // on a JDA thread; an offline player keeps the link and roles but gets no
                    // message or actions.
                    Player p = plugin.getServer().getPlayer(java.util.UUID.fromString(link.getUuid()));
                    if (p != null && p.isOnline()) {
                        String msgMc = plugin.getConfig().getString(
                                "verifySuccessMc",
                                "§aVerifizierung erfolgreich! Deine Discord-Rollen wurden synchronisiert."
                        );
                        // Translates '&' colour codes to section signs; the default text already
                        // uses section signs.
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', msgMc));

                        List<String> actions = plugin.getConfig().getStringList("successVerifyActions");
                        // Each entry must begin with "console:" or "player:", case-insensitively,
                        // or it is skipped; "console:say {player} ok" for player Steve runs "say
                        // Steve ok" from the console.
                        for (String raw : actions) {
                            String cmd = raw.replace("{player}", p.getName())
                                    .replace("{uuid}", p.getUniqueId().toString());

                            // Lowercasing serves only the prefix test; the command is cut from the
                            // original string, so its case is kept.
                            if (cmd.toLowerCase().startsWith("console:")) {
                                String actualCmd = cmd.substring("console:".length()).trim();
                                plugin.getServer().dispatchCommand(
                                        plugin.getServer().getConsoleSender(),
                                        actualCmd
                                );
                            } else if (cmd.toLowerCase().startsWith("player:")) {
                                String actualCmd = cmd.substring("player:".length()).trim();
                                // performCommand runs with the player's own permissions, not the
                                // console's.
                                p.performCommand(actualCmd);
                            }
                        }
                    }
                });
            } else {
                // Unknown and expired codes get the same invalidCode reply.
                e.getChannel().sendMessage(invalidMsg).queue();
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Datenbankfehler in onMessageReceived:");
            ex.printStackTrace();
            // The player-facing text is configurable; the stack trace goes only to the server log.
            String databaseErrorDc = plugin.getConfig().getString(
                    "databaseErrorDc",
                    "**Datenbankfehler.** Bitte wende dich umgehend an den Ticketsupport!"
            );
            e.getChannel().sendMessage(databaseErrorDc).queue();
        }
    }

    /**
     * Entfernt alte (ungültige) Rollen und vergibt Rollen basierend auf Minecraft-Permission-Group.
     */
    public void assignRoles(String uuid, String discordId) {
        String guildId = plugin.getConfig().getString("guild_id");
        // Returns quietly after a warning when the guild is not cached, so periodic syncs keep
        // running.
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("assignRoles: Guild mit ID " + guildId + " nicht gefunden.");
            return;
        }

        Member member;
        try {
            // Blocking REST call on the caller's thread, which may be the DM handler, the periodic
            // async task or the join task.
            member = guild.retrieveMemberById(discordId).complete();
        } catch (ErrorResponseException ex) {
            // Nutzer ist nicht (mehr) auf dem Server
            member = null;
        }
        if (member == null) {
            plugin.getLogger().warning("assignRoles: Member mit ID " + discordId + " nicht gefunden.");
            return;
        }

        OfflinePlayer off = plugin.getServer().getOfflinePlayer(java.util.UUID.fromString(uuid));
        // Groups are taken for the first world in the server's list, so world-specific group
        // assignments count only for that world.
        String world = plugin.getServer().getWorlds().get(0).getName();
        String[] groups = plugin.getPerms().getPlayerGroups(world, off.getName());

        Map<String, Object> discordMap = plugin.getConfig()
                .getConfigurationSection("discord")
                .getValues(false);
        String defaultKey = plugin.getConfig().getString("default_rank");
        // A missing default key yields an empty id, which skips the default-role step below.
        String defaultRoleId = discordMap.getOrDefault(defaultKey, "").toString();

        // Set aller Rollen-IDs, die wir kennen (aus discord:-Sektion)
        Set<String> mappedRoleIds = new HashSet<>();
        // Every role id in the discord section, including the default one; only these roles are
        // ever removed, so roles absent from the config are left alone.
        for (Object val : discordMap.values()) {
            mappedRoleIds.add(val.toString());
        }

        // Ziel-Rollen entsprechend der Minecraft-Permission-Groups ermitteln
        Set<String> activeRoleIds = new HashSet<>();
        // Groups without a mapping are ignored, and several groups mapping to one role give one
        // id; with mappings member to 1, vip to 2 and admin to 3, default member and groups [vip],
        // the result is {2}.
        for (String group : groups) {
            if (discordMap.containsKey(group)) {
                activeRoleIds.add(discordMap.get(group).toString());
            }
        }

        // Alle gemappten Rollen entfernen, die NICHT in activeRoleIds stehen
        for (Role role : member.getRoles()) {
            String roleId = role.getId();
            // The default role stays, even when no current group maps to it.
            if (mappedRoleIds.contains(roleId) && !activeRoleIds.contains(roleId) && !roleId.equals(defaultRoleId)) {
                // Continuing the example, a member holding roles 1, 3 and 9 loses 3, keeps 1 as
                // the default and keeps unmapped 9, and role 2 is added below.
                guild.removeRoleFromMember(member, role).queue();
            }
        }

        // Neue Rollen hinzufügen (wenn noch nicht vorhanden)
        for (String roleId : activeRoleIds) {
            // Ids not found in the guild are skipped without a warning.
            Role role = guild.getRoleById(roleId);
            // getRoles is the list from before the queued removals, which stays consistent because
            // a removed role is never in activeRoleIds or the default.
            if (role != null && !member.getRoles().contains(role)) {
                guild.addRoleToMember(member, role).queue();
            }
        }

        // Default-Rolle hinzufügen (falls gesetzt)
        if (defaultRoleId != null && !defaultRoleId.isEmpty()) {
            // Every linked member gets the default role whatever their groups are.
            Role defRole = guild.getRoleById(defaultRoleId);
            if (defRole != null && !member.getRoles().contains(defRole)) {
                guild.addRoleToMember(member, defRole).queue();
            }
        }
    }

    /**
     * Entfernt alle Discord-Rollen, die NICHT in "keep_roles_on_unverify" stehen.
     * Nutzt beim Entfernen das Objekt Role (nicht die ID).
     */
    public void removeRolesExceptWhitelist(String discordId) {
        String guildId = plugin.getConfig().getString("guild_id");
        Guild guild = jda.getGuildById(guildId);
        // Blocks until Discord returns the member.
        Member member = guild.retrieveMemberById(discordId).complete();
        List<String> keepList = plugin.getConfig().getStringList("keep_roles_on_unverify");

        for (Role role : member.getRoles()) {
            // Unlike assignRoles, this removes every role not listed by id in
            // keep_roles_on_unverify, mapped or not.
            if (!keepList.contains(role.getId())) {
                guild.removeRoleFromMember(member, role).queue();
            }
        }
    }

    /**
     * Verschickt nach /unverify einen DM an den User, konfigurierbar über "unverifyDc".
     */
    public void sendUnverifyMessage(String discordId) {
        // Fully asynchronous: the user fetch, DM channel opening and send are chained callbacks,
        // and only a failed user lookup is logged.
        jda.retrieveUserById(discordId).queue(user -> {
            user.openPrivateChannel().queue(channel -> {
                String msg = plugin.getConfig().getString(
                        "unverifyDc",
                        "Du hast deine Verknüpfung erfolgreich aufgehoben."
                );
                channel.sendMessage(msg).queue();
            });
        }, throwable -> plugin.getLogger().warning(
                "Konnte User für Unverify-Nachricht nicht finden: " + discordId
        ));
    }

    public boolean isReady() {
        // CONNECTED is reached only after a successful start; any startup failure leaves this
        // false.
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    public void shutdown() {
        if (jda != null) {
            // Called from Main.onDisable; the null check covers a bot whose start failed.
            jda.shutdown();
        }
    }
}
