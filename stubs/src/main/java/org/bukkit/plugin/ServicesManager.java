// Stand-in for the server API's org.bukkit.plugin.ServicesManager: finds a registered service.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> T load(Class<T> service);
}
