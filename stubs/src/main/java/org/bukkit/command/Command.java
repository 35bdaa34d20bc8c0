// Stand-in for the server API's org.bukkit.command.Command: the type handed to executors.
package org.bukkit.command;

public abstract class Command {
}
