// Stand-in for the Bukkit API's BukkitRunnable: a task that the stand-in server runs on its main
// thread by tick.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().scheduleTimer(this, delay, period);
    }
}
