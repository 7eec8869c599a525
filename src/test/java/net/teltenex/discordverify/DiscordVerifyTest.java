/*
 * Runs the built plugin end to end against a MySQL database on localhost. start writes config.yml
 * from the shipped defaults plus test settings, launches DiscordStandIn on two free local ports,
 * and loads target/classes into the stubbed Server. Plugin, stubs and DiscordStandIn all print to
 * System.out, which setup redirects into OUT. await then polls OUT for the expected lines.
 */
package net.teltenex.discordverify;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.*;

import standin.*;

class DiscordVerifyTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    final GroupPermissions groups = new GroupPermissions();
    /**
     * A second connection beside the plugin's own. JUnit builds a new test instance per test, so
     * each test gets a fresh connection, which stop closes.
     */
    final DatabaseInitializer db = new DatabaseInitializer("localhost", 3306, "discordverify", "discordverify", "discordverify");
    final File folder = new File("target/server");
    Server server;
    DiscordStandIn discord;

    @BeforeEach
    void clean() throws Exception {
        System.setOut(new PrintStream(OUT, true));
        db.createTableIfNotExists();
        db.getConnection().prepareStatement("DELETE FROM verify_links").execute();
        OUT.reset();
    }

    @AfterEach
    void stop() throws Exception {
        db.close();
        server.stop();
    }

    /** 501 hat die Rollen 302 und 303, 502 keine; settings ergänzt config.yml. */
    JavaPlugin start(String settings) throws Exception {
        int rest = freePort();
        int gateway = freePort();
        // Member 501 holds roles 302 and 303, and 502 holds none. Any other ID, such as 777 later
        // on, is answered with 404 by DiscordStandIn.
        discord = new DiscordStandIn(Map.of("token", "t0ken", "guild", 200, "rest_port", rest, "gateway_port", gateway,
                "roles", List.of(301, 302, 303), "members", Map.of(501, List.of(302, 303), 502, List.of())));
        Path config = folder.toPath().resolve("plugins/DiscordVerify/config.yml");
        Files.createDirectories(config.getParent());
        // The settings text comes last, and SnakeYAML keeps the last value of a repeated key. So
        // start("discord_token: wrong") overrides the token set above.
        Files.writeString(config, Files.readString(Path.of("target/classes/config.yml")) + """
                discord_token: t0ken
                guild_id: 200
                discord_api_url: http://127.0.0.1:%d/api/v10/
                discord_gateway_url: ws://127.0.0.1:%d
                discord: {default: 301, vip: 302}
                keep_roles_on_unverify: [303]
                successVerifyActions: ["console:give {player} diamond", "player:spawn"]
                """.formatted(rest, gateway) + settings);
        server = new Server(folder);
        // Registered before loading, because loadPlugin enables the plugin at once; the first test
        // loads without it.
        server.getServicesManager().register(Permission.class, groups);
        return server.loadPlugin(new File("target/classes"));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(String text) throws InterruptedException {
        // Checks before each sleep, so it returns as soon as the text appears; 200 rounds of 50 ms
        // allow about 10 seconds.
        for (int i = 0; i < 200 && !OUT.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(OUT.toString().contains(text), text + " fehlt in:\n" + OUT);
    }

    void link(Player player, String discordId) throws Exception {
        // linkDiscord is an UPDATE and changes nothing without a row, so saveCode creates one
        // first. linkDiscord then clears the code, so LINKED can never be redeemed.
        db.saveCode(player.getUniqueId().toString(), "LINKED", 0);
        db.linkDiscord(player.getUniqueId().toString(), discordId);
    }

    @Test
    void withoutVaultOrDatabaseThePluginEndsDisabled() throws Exception {
        server = new Server(folder);
        assertFalse(server.loadPlugin(new File("target/classes")).isEnabled());
        assertFalse(start("mysql: {host: localhost, port: 1}").isEnabled());
    }

    @Test
    void enableConnectsTheBotAndStopShutsItDownAndClosesTheDatabase() throws Exception {
        Main plugin = (Main) start("");
        OUT.reset();
        server.stop();
        await("[Discord] bot disconnected");
        assertTrue(plugin.getDb().getConnection().isClosed());
        // The appended wrong token makes DiscordStandIn answer REST calls with 401, so the plugin
        // stays disabled.
        assertFalse(start("discord_token: wrong").isEnabled());
    }

    @Test
    void verifyGivesACodeThatLinksOnceByPrivateMessageGivesRolesAndRunsActions() throws Exception {
        start("");
        groups.setGroups("Steve", "vip");
        Player steve = server.join("Steve", false);
        steve.performCommand("verify");
        await("[Steve] §aSchicke dem Discord-Bot per Direktnachricht: §e");
        String code = OUT.toString().replaceAll("(?s).*Direktnachricht: §e", "").substring(0, 6);
        server.dispatchCommand(server.getConsoleSender(), "verify");
        await("[Console] §cNur für Spieler.");
        // Discord user 502 redeems Steve's code; the code alone decides which player gets linked.
        discord.dm("502", code);
        await("bot to 502: **Verifizierungscode gültig!**");
        await("role 302 added to 502");
        await("role 301 added to 502");
        await("[Steve] §aVerifizierung erfolgreich!");
        await("Console ran: give Steve diamond");
        await("Steve ran: spawn");
        assertEquals(List.of(steve.getUniqueId().toString()), db.getAllLinkedUuids());
        // linkDiscord cleared the code, so the same message now finds no row.
        discord.dm("502", code);
        await("bot to 502: Ungültiger oder abgelaufener Code.");
    }

    @Test
    void wrongPrivateMessagesAreAnswered() throws Exception {
        // getValues in the stub returns the live map, so the puts below change what the running
        // plugin reads, without a restart.
        Map<String, Object> config = start("").getConfig().getValues(false);
        db.saveCode("uuid-1", "OLD234", System.currentTimeMillis() - 1);
        discord.dm("501", "OLD234");
        await("bot to 501: Ungültiger oder abgelaufener Code.");
        // The code is the same expired one, yet 777 gets the membership reply, so the plugin must
        // check membership before the code.
        discord.dm("777", "OLD234");
        await("bot to 777: Du bist auf diesem Server nicht Mitglied.");
        // 399 is no role of the guild. This reply, like the next one, must come even though the
        // code is still expired.
        config.put("discord", Map.of("default", 399));
        discord.dm("501", "OLD234");
        await("bot to 501: Interner Fehler: Rolle nicht gefunden.");
        config.put("default_rank", "missing");
        discord.dm("501", "OLD234");
        await("bot to 501: Interner Fehler: default_rank nicht gesetzt.");
    }

    @Test
    void unverifyUnlinksAndRemovesAllButTheKeptRoles() throws Exception {
        start("");
        Player steve = server.join("Steve", false);
        link(steve, "501");
        steve.performCommand("unverify");
        await("role 302 removed from 501");
        await("bot to 501: Du hast deine Verknüpfung erfolgreich aufgehoben.");
        await("[Steve] §aVerknüpfung aufgehoben.");
        assertFalse(OUT.toString().contains("role 303 removed"));
        steve.performCommand("unverify");
        await("[Steve] §cNicht mit Discord verknüpft.");
    }

    @Test
    void joinSyncsALinkedPlayerUnlessUseIsFalse() throws Exception {
        start("use: false");
        link(server.join("Steve", false), "502");
        server.join("Admin", true);
        server.join("Steve", false);
        await("[Admin] §cDas Verifizierungs-Plugin ist deaktiviert.");
        server.stop();
        assertFalse(OUT.toString().contains("[Steve]") || OUT.toString().contains("role"));
        start("");
        // The test's connection holds a write lock, so every plugin query waits. join must still
        // return within 5 seconds, so the plugin may not query the database on the joining thread.
        db.getConnection().prepareStatement("LOCK TABLES verify_links WRITE").execute();
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> server.join("Steve", false));
        // Ending the session frees the lock, letting the waiting sync finish and add role 301.
        db.close();
        await("role 301 added to 502");
    }

    @Test
    void liveSyncFollowsTheGroupsAndKeepsTheDefaultRole() throws Exception {
        start("sync_interval: 1");
        groups.setGroups("Steve", "vip");
        link(server.join("Steve", false), "501");
        await("role 301 added to 501");
        Thread.sleep(1500);
        // Switching to default must drop 302 on a later sync run without any rejoin. 301 stays
        // because default maps to it.
        groups.setGroups("Steve", "default");
        await("role 302 removed from 501");
        assertFalse(OUT.toString().contains("role 301 removed"));
    }
}
