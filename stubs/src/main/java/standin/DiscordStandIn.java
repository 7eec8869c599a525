// Stand-in for Discord's servers (not reachable here): the REST routes and gateway events that JDA uses, on
// one guild in memory; a user's DM channel has the user's ID.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn extends WebSocketServer {
    private static final String BOT_ID = "1000";
    private final ObjectMapper json = new ObjectMapper();
    private final AtomicLong ids = new AtomicLong(1_000_000);
    private final String token;
    private final String guildId;
    private final List<?> roleIds;
    private final Map<String, Set<String>> memberRoles = new ConcurrentHashMap<>();
    private volatile WebSocket bot;

    public DiscordStandIn(Map<String, Object> settings) throws IOException {
        super(new InetSocketAddress("127.0.0.1", (Integer) settings.get("gateway_port")));
        token = settings.get("token").toString();
        guildId = settings.get("guild").toString();
        roleIds = (List<?>) settings.get("roles");
        ((Map<?, List<?>>) settings.get("members")).forEach((id, roles) -> {
            memberRoles.put(id.toString(), ConcurrentHashMap.newKeySet());
            roles.forEach(role -> memberRoles.get(id.toString()).add(role.toString()));
        });
        HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", (Integer) settings.get("rest_port")), 0);
        rest.createContext("/", this::handle);
        rest.start();
        setReuseAddr(true);
        start();
    }

    public void dm(String userId, String text) {
        System.out.println("[Discord] " + userId + " to bot: " + text);
        send(bot, 0, "MESSAGE_CREATE", message(userId, userId, text));
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        send(socket, 10, null, Map.of("heartbeat_interval", 41250));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            int op = json.readTree(message).get("op").asInt();
            if (op == 1) {
                send(socket, 11, null, null);
            } else if (op == 2) {
                // Any client gets READY without its token being checked; Discord closes the
                // gateway with code 4004 on a wrong token.
                bot = socket;
                send(socket, 0, "READY", Map.of("session_id", "stand-in", "user", user(BOT_ID),
                        "guilds", List.of(Map.of("id", guildId, "unavailable", true)), "private_channels", List.of()));
                send(socket, 0, "GUILD_CREATE", guild());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        System.out.println("[Discord] bot disconnected");
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    @Override
    public void onStart() {
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("/api/v\\d+/", "").split("/");
        String body = new String(exchange.getRequestBody().readAllBytes());
        Object answer;
        int status = 200;
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = Map.of("code", 0);
        } else if (path[0].equals("users")) {
            String userId = !path[1].equals("@me") ? path[1] : path.length > 2 ? json.readTree(body).get("recipient_id").asText() : BOT_ID;
            answer = path.length > 2 ? Map.of("id", userId, "type", 1, "recipients", List.of(user(userId))) : user(userId);
        } else if (path[0].equals("channels")) {
            String content = json.readTree(body).get("content").asText();
            System.out.println("[Discord] bot to " + path[1] + ": " + content);
            answer = message(path[1], BOT_ID, content);
        } else if (!memberRoles.containsKey(path[3])) {
            status = 404;
            answer = Map.of("code", 10007);
        } else if (path.length == 4) {
            answer = Map.of("user", user(path[3]), "roles", List.copyOf(memberRoles.get(path[3])));
        } else {
            boolean add = exchange.getRequestMethod().equals("PUT");
            // Any role ID is accepted, whether in the guild or not, with 204 either way; Discord
            // answers 404 with code 10011 for an unknown role.
            if (add ? memberRoles.get(path[3]).add(path[5]) : memberRoles.get(path[3]).remove(path[5])) {
                System.out.println("[Discord] role " + path[5] + (add ? " added to " : " removed from ") + path[3]);
            }
            status = 204;
            answer = null;
        }
        byte[] bytes = json.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        exchange.getResponseBody().write(status == 204 ? new byte[0] : bytes);
        exchange.close();
    }

    private void send(WebSocket socket, int op, String type, Object data) {
        // Every frame gets a new sequence number whatever its op; Discord sets s only on dispatch
        // frames (op 0) and sends null otherwise.
        socket.send(json.createObjectNode().put("op", op).put("t", type).put("s", ids.incrementAndGet()).putPOJO("d", data).toString());
    }

    private static Map<String, Object> user(String id) {
        return Map.of("id", id, "username", id.equals(BOT_ID) ? "StandInBot" : "user" + id, "bot", id.equals(BOT_ID));
    }

    private Map<String, Object> message(String channelId, String authorId, String content) {
        return Map.of("id", String.valueOf(ids.incrementAndGet()), "type", 0, "channel_id", channelId,
                "author", user(authorId), "content", content, "mentions", List.of(), "mention_roles", List.of());
    }

    /** The bot owns the guild, so JDA lets it manage every role. */
    private Map<String, Object> guild() {
        List<Object> roles = new ArrayList<>();
        roles.add(Map.of("id", guildId, "name", "@everyone", "position", 0, "color", 0, "permissions", 0));
        roleIds.forEach(id -> roles.add(Map.of("id", id.toString(), "name", "role" + id, "position", roles.size(), "color", 0, "permissions", 0)));
        Map<String, Object> guild = new HashMap<>(Map.of("id", guildId, "owner_id", BOT_ID, "afk_timeout", 300, "member_count",
                memberRoles.size() + 1, "roles", roles, "members", List.of(Map.of("user", user(BOT_ID), "roles", List.of()))));
        List.of("channels", "threads", "guild_scheduled_events", "emojis", "voice_states").forEach(key -> guild.put(key, List.of()));
        return guild;
    }
}
