// Stand-in for the Bukkit API (not served here).
package org.bukkit.plugin;

import java.util.*;

public class ServicesManager {
    private final Map<Class<?>, Object> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider) {
        // Replaces any earlier provider; Bukkit keeps several, ranked by priority.
        providers.put(service, provider);
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return providers.containsKey(service) ? new RegisteredServiceProvider<>((T) providers.get(service)) : null;
    }
}
