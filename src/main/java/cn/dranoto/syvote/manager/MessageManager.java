/*
 * Turns configured message keys into MiniMessage components and sends them, optionally
 * substituting placeholder text first.
 */
package cn.dranoto.syvote.manager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class MessageManager {

    private final ConfigManager configManager;
    private final MiniMessage miniMessage;

    public MessageManager(ConfigManager configManager) {
        this.configManager = configManager;
        this.miniMessage = MiniMessage.miniMessage();
    }

    /**
     * getMessage prepends the prefix, so the empty check skips sending only when both the prefix
     * and the message text are empty.
     */
    public void sendMessage(CommandSender sender, String key) {
        String message = configManager.getMessage(key);
        if (!message.isEmpty()) {
            sender.sendMessage(miniMessage.deserialize(message));
        }
    }

    /**
     * Replacements are read as key/value pairs, so ("%id%", "vote_1") replaces every %id%, and an
     * unpaired last element is ignored. Substitution runs on the prefixed text, before MiniMessage
     * parsing.
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        String message = configManager.getMessage(key);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        if (!message.isEmpty()) {
            sender.sendMessage(miniMessage.deserialize(message));
        }
    }

    public String getMessage(String key) {
        return configManager.getMessage(key);
    }

    public String getRawMessage(String key) {
        return configManager.getRawMessage(key);
    }
}
