// Stand-in for the server API's org.bukkit.command.CommandSender: only the members GeoCoinFlip calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
