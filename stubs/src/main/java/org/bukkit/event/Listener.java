// Stand-in for the server API's org.bukkit.event.Listener: marks a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
