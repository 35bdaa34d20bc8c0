// Stand-in for the server API's org.bukkit.plugin.PluginManager: only the members GeoCoinFlip calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    void registerEvents(Listener listener, JavaPlugin plugin);

    void disablePlugin(JavaPlugin plugin);
}
