// Stand-in for the Bukkit API's Plugin: what the plugin manager holds.
package org.bukkit.plugin;

public interface Plugin {
}
