// Stand-in for the Paper API's CommandSender (an interface there), also serving as the console:
// operators hold every permission, others those that plugin.yml gives by default. Each message
// received is printed and kept as plain text, with the text behind a hover in {} and the command
// behind a click in [] after the part they belong to.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Server;

public class CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    public final List<String> messages = new ArrayList<>();

    public CommandSender(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    public void sendMessage(Component message) {
        String text = plain(message);
        messages.add(text);
        server.print(name + " 收到: " + text);
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) {
            text.append(" {").append(plain(hover)).append('}');
        }
        if (component.clickEvent() != null) {
            text.append(" [").append(component.clickEvent().value()).append(']');
        }
        return text.toString();
    }
}
