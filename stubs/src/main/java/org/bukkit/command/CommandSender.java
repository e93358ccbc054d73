// Stand-in for the Paper API's CommandSender (an interface there), also serving as the console:
// operators hold every permission, others those that plugin.yml gives by default, unless set in
// permissions as a permission attachment would. Each message
// received is printed and kept as plain text, with the text behind a hover in {} and the command
// behind a click in [] after the part they belong to.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Server;

public class CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    public final List<String> messages = new ArrayList<>();
    public final Map<String, Boolean> permissions = new HashMap<>();

    public CommandSender(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op || server.isDefaultPermission(permission));
    }

    public void sendMessage(Component message) {
        String text = plain(message);
        messages.add(text);
        server.print(name + " 收到: " + text);
    }

    private static String plain(Component component) {
        String content = component instanceof TextComponent text ? text.content() : "";
        StringBuilder children = new StringBuilder();
        component.children().forEach(child -> children.append(plain(child)));
        StringBuilder events = new StringBuilder();
        if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) {
            events.append(" {").append(plain(hover)).append('}');
        }
        if (component.clickEvent() != null) {
            events.append(" [").append(component.clickEvent().value()).append(']');
        }
        return content.isEmpty() ? children + events.toString() : content + events + children;
    }
}
