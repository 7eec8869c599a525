// Stand-in for Vault's permission API (no registry serves it).
package net.milkbowl.vault.permission;

public abstract class Permission {
    public abstract String[] getPlayerGroups(String world, String player);
}
