// Stand-in for the Bukkit API (not served here).
package org.bukkit;

public record World(String getName) {
}
