/*
 * Sends one text to every online player and to the console of a Bukkit server by looking up the
 * Bukkit classes and methods through reflection at call time. broadcastMessage fetches the player
 * collection and the console sender. sendToAllOnlinePlayers walks that collection, whether it is
 * an Iterable or an array, and sendString delivers to each recipient. Errors are either logged
 * once or swallowed for each recipient, so no exception reaches the caller.
 */
package it.rallelio;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.logging.Logger;

public final class Bukkit {

    private static final Logger LOGGER = Logger.getLogger("GeoCoinFlip");

    private Bukkit() {
    }

    /*
     * Broadcasts through the public Bukkit API looked up by reflection:
     * every online player and the console sender receive the message,
     * each non-null recipient through an exception-suppressed String sender.
     */
    public static void broadcastMessage(String message) {
        // A null message is sent as an empty string rather than passed to sendMessage as null.
        final String text = message == null ? "" : message;
        try {
            final Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");

            // Players and console share one try block, so if the getOnlinePlayers lookup or call
            // fails, the console send is skipped as well.
            final Object players = bukkitClass
                    .getMethod("getOnlinePlayers")
                    .invoke(null);
            sendToAllOnlinePlayers(players, text);

            final Object console = bukkitClass
                    .getMethod("getConsoleSender")
                    .invoke(null);
            sendString(console, text);
        } catch (final Throwable throwable) {
            try {
                LOGGER.warning(
                        "GeoCoinFlip broadcast compatibility failed: "
                                + throwable.getClass().getSimpleName()
                                + ": "
                                + throwable.getMessage());
            } catch (final Throwable ignored) {
                // Broadcast compatibility must not throw back into plugin logic.
            }
        }
    }

    private static void sendToAllOnlinePlayers(
            final Object recipients,
            final String message) {
        if (recipients == null) {
            return;
        }
        // Covers a returned Collection; the array branch covers an array return; any other type
        // sends nothing.
        if (recipients instanceof Iterable) {
            for (final Object recipient : (Iterable<?>) recipients) {
                sendString(recipient, message);
            }
            return;
        }
        if (recipients.getClass().isArray()) {
            final int length = Array.getLength(recipients);
            for (int i = 0; i < length; i++) {
                sendString(Array.get(recipients, i), message);
            }
        }
    }

    private static void sendString(
            final Object recipient,
            final String message) {
        if (recipient == null) {
            return;
        }

        try {
            final Class<?> commandSenderClass = Class.forName("org.bukkit.command.CommandSender");
            commandSenderClass.getMethod("sendMessage", String.class).invoke(recipient, message);
        } catch (final NoSuchMethodException ignored) {
            try {
                final Method method = recipient.getClass().getMethod("sendMessage", String.class);
                method.invoke(recipient, message);
            } catch (final Throwable ignoredSuppressed) {
                // One recipient's send failure must not stop other recipients.
            }
        } catch (final Throwable ignored) {
            // Send failures are swallowed.
        }
    }
}
