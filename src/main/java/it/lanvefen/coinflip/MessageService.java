package it.lanvefen.coinflip;

import java.util.Collections;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Texts from messages.&lt;key&gt; in config.yml, with %name% placeholders filled in and '&amp;'
 * colour codes translated. A missing key is sent as the key itself.
 */
public final class MessageService {
    private final FileConfiguration config;

    public MessageService(FileConfiguration config) {
        this.config = config;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sendRaw(sender, text(key), placeholders);
    }

    public void sendRaw(CommandSender sender, String text, Map<String, String> placeholders) {
        sender.sendMessage(format(text, placeholders));
    }

    /**
     * Every online player and the console get the message.
     */
    public void broadcast(String key, Map<String, String> placeholders) {
        it.rallelio.Bukkit.broadcastMessage(format(text(key), placeholders));
    }

    private String text(String key) {
        return config.getString("messages." + key, key);
    }

    private String format(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
