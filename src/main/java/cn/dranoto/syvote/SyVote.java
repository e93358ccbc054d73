/*
 * Boots the vote plugin: it writes the default config, builds the config, message, vote and
 * economy managers, hooks the syvote command, and starts a repeating task that purges expired
 * votes. Other classes reach the managers through the getters or the static instance, which hold
 * values only after onEnable has run.
 */
package cn.dranoto.syvote;

import cn.dranoto.syvote.command.VoteCommand;
import cn.dranoto.syvote.manager.ConfigManager;
import cn.dranoto.syvote.manager.EconomyManager;
import cn.dranoto.syvote.manager.MessageManager;
import cn.dranoto.syvote.manager.VoteManager;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SyVote extends JavaPlugin {

    /**
     * Static handle assigned at the start of onEnable; it stays null until the server enables the
     * plugin.
     */
    private static SyVote instance;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private VoteManager voteManager;
    private EconomyManager economyManager;

    @Override
    public void onEnable() {
        // Set before the managers are built, so anything they call through getInstance already
        // sees this plugin.
        instance = this;

        // 保存默认配置
        saveDefaultConfig();

        // 初始化管理器
        configManager = new ConfigManager(this);
        // Built after ConfigManager because it is handed that manager directly.
        messageManager = new MessageManager(configManager);
        voteManager = new VoteManager(this);
        economyManager = new EconomyManager(this);

        // 注册命令
        getCommand("syvote").setExecutor(new VoteCommand(this));
        getCommand("syvote").setTabCompleter(new VoteCommand(this));

        // 启动投票清理任务
        startVoteCleaner();

        getLogger().info("SyVote v" + getDescription().getVersion() + " 已启用！");
        getLogger().info("作者: Lumen");
        if (economyManager.isEnabled()) {
            getLogger().info("Vault经济系统已接入！");
        } else {
            getLogger().warning("未检测到Vault经济插件，经济功能已禁用！");
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("SyVote 已禁用！");
    }

    /**
     * Runs on the main server thread every 1200 ticks, which is 60 seconds at 20 ticks per second.
     * The first purge also waits one full minute after enable.
     */
    private void startVoteCleaner() {
        // 每分钟清理一次过期投票
        new BukkitRunnable() {
            @Override
            public void run() {
                voteManager.cleanExpiredVotes();
            }
        }.runTaskTimer(this, 20L * 60, 20L * 60);
    }

    public static SyVote getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public VoteManager getVoteManager() {
        return voteManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }
}
