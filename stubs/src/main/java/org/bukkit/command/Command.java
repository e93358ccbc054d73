// Stand-in for the Bukkit API's Command: the type an executor is handed.
package org.bukkit.command;

public abstract class Command {
}
