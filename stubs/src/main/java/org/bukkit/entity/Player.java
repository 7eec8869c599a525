// Stand-in for the Bukkit API (not served here).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final boolean op;

    public Player(Server server, String name, boolean op) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.op = op;
    }

    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Every permission simply follows op here; Bukkit also weighs attachments and permission
     * defaults.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }
}
