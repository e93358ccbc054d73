/*
 * Loads the plugin's YAML configuration, caches its scalar settings in fields and serves prefixed
 * message strings from the live configuration. The constructor loads at once, so getters work as
 * soon as an instance exists. The two setters update both the cached field and the file so they
 * stay in step.
 */
package cn.dranoto.syvote.manager;

import cn.dranoto.syvote.SyVote;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SyVote plugin;
    private FileConfiguration config;

    private boolean allowPlayerCreate;
    private double createCost;
    private long defaultDuration;
    private int maxActiveVotes;
    private boolean allowSelfVote;
    private String prefix;

    public ConfigManager(SyVote plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Writes the bundled default file only if none exists, then rereads from disk so edits made
     * since startup are picked up. Each getter default applies only when its key is missing.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        allowPlayerCreate = config.getBoolean("allow-player-create", true);
        createCost = config.getDouble("create-cost", 100);
        defaultDuration = config.getLong("default-duration", 10);
        maxActiveVotes = config.getInt("max-active-votes", 3);
        allowSelfVote = config.getBoolean("allow-self-vote", false);
        prefix = config.getString("prefix", "&b[SyVote] &r");
    }

    public boolean isAllowPlayerCreate() {
        return allowPlayerCreate;
    }

    /**
     * Saves the whole configuration on every call, so the change survives a later loadConfig.
     */
    public void setAllowPlayerCreate(boolean allow) {
        this.allowPlayerCreate = allow;
        config.set("allow-player-create", allow);
        plugin.saveConfig();
    }

    public double getCreateCost() {
        return createCost;
    }

    public void setCreateCost(double cost) {
        this.createCost = cost;
        config.set("create-cost", cost);
        plugin.saveConfig();
    }

    public long getDefaultDuration() {
        return defaultDuration;
    }

    public int getMaxActiveVotes() {
        return maxActiveVotes;
    }

    public boolean isAllowSelfVote() {
        return allowSelfVote;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Reads the messages section on every call rather than caching. A missing key yields just the
     * prefix; with the default prefix that is '&b[SyVote] &r'.
     */
    public String getMessage(String key) {
        String message = config.getString("messages." + key, "");
        return prefix + message;
    }

    public String getRawMessage(String key) {
        return config.getString("messages." + key, "");
    }
}
