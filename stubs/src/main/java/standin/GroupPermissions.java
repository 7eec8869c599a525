// Stand-in for Vault with a permissions plug-in: groups by player name, else "default".
package standin;

import java.util.*;

import net.milkbowl.vault.permission.Permission;

public class GroupPermissions extends Permission {
    private final Map<String, String[]> groups = Collections.synchronizedMap(new HashMap<>());

    public void setGroups(String player, String... playerGroups) {
        groups.put(player, playerGroups);
    }

    @Override
    public String[] getPlayerGroups(String world, String player) {
        return groups.getOrDefault(player, new String[] {"default"});
    }
}
