/*
 * Handles the /syvote command. onCommand lower-cases the first argument and sends it to one
 * handler per subcommand, and any other word falls back to help. Each handler checks in turn the
 * sender type, permission, argument count and vote state, then hands the work to the vote, config,
 * economy and message managers taken from the plugin. Permission syvote.admin unlocks the cancel,
 * broadcast, reload, setcost and togglecreate handlers and lets its holder skip the create toggle
 * and fee. onTabComplete offers the same subcommand names and the IDs of active votes.
 */
package cn.dranoto.syvote.command;

import cn.dranoto.syvote.SyVote;
import cn.dranoto.syvote.model.Vote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class VoteCommand implements CommandExecutor, TabCompleter {

    private final SyVote plugin;
    /**
     * Shared MiniMessage parser for the inline usage and listing text that does not go through
     * MessageManager.
     */
    private final MiniMessage miniMessage;

    public VoteCommand(SyVote plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text. An empty argument
     * list or an unknown subcommand shows help instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            case "create":
                handleCreate(sender, args);
                break;
            case "vote":
                handleVote(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "info":
                handleInfo(sender, args);
                break;
            case "cancel":
                handleCancel(sender, args);
                break;
            case "broadcast":
            case "bc":
                handleBroadcast(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "setcost":
                handleSetCost(sender, args);
                break;
            case "togglecreate":
                handleToggleCreate(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }

        return true;
    }

    /**
     * Checks run in a fixed order: player only, syvote.create, the create toggle (skipped for
     * admins), argument count, active-vote limit, then the fee. The fee is taken only after every
     * other check has passed, so a player refused for the limit is not charged.
     */
    private void handleCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(miniMessage.deserialize("<red>只有玩家可以执行此命令！"));
            return;
        }

        Player player = (Player) sender;

        // 检查权限
        if (!sender.hasPermission("syvote.create")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        // 检查是否允许玩家创建投票
        if (!sender.hasPermission("syvote.admin") && !plugin.getConfigManager().isAllowPlayerCreate()) {
            plugin.getMessageManager().sendMessage(sender, "player-create-disabled");
            return;
        }

        // A title and at least one description word are required. The title is exactly one
        // argument, so it cannot contain spaces.
        if (args.length < 3) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote create <标题> <描述> [持续时间(分钟)]"));
            return;
        }

        String title = args[1];
        // Joins every argument from index 2 onward with single spaces. For example, "/syvote
        // create Rain more rain please" gives the title "Rain" and the description "more rain
        // please".
        StringBuilder description = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (i > 2) description.append(" ");
            description.append(args[i]);
        }

        // 检查创建数量限制
        int activeCount = plugin.getVoteManager().getActiveVoteCount(player.getName());
        if (activeCount >= plugin.getConfigManager().getMaxActiveVotes()) {
            plugin.getMessageManager().sendMessage(sender, "max-votes-reached");
            return;
        }

        // 扣除金额
        double cost = plugin.getConfigManager().getCreateCost();
        // A cost of zero or less, or the admin permission, skips charging entirely.
        if (cost > 0 && !sender.hasPermission("syvote.admin")) {
            // Without Vault a priced creation cannot go ahead, so non-admins are refused rather
            // than allowed to create for free.
            if (plugin.getEconomyManager().isEnabled()) {
                if (!plugin.getEconomyManager().hasEnough(player, cost)) {
                    plugin.getMessageManager().sendMessage(sender, "insufficient-funds", "%cost%", plugin.getEconomyManager().format(cost));
                    return;
                }
                // A withdrawal that fails even after the balance check gets the same
                // insufficient-funds message and creates no vote.
                if (!plugin.getEconomyManager().withdraw(player, cost)) {
                    plugin.getMessageManager().sendMessage(sender, "insufficient-funds", "%cost%", plugin.getEconomyManager().format(cost));
                    return;
                }
            } else {
                // Vault不可用，无法收费创建
                plugin.getMessageManager().sendMessage(sender, "no-vault");
                return;
            }
        }

        // 创建投票
        long duration = plugin.getConfigManager().getDefaultDuration();
        // The returned Vote is reused just below for the broadcast.
        Vote vote = plugin.getVoteManager().createVote(player.getName(), title, description.toString(), duration);

        plugin.getMessageManager().sendMessage(sender, "vote-created", "%cost%",
                plugin.getEconomyManager().format(cost));

        // 广播投票提示
        plugin.getVoteManager().broadcastVote(vote);
    }

    /**
     * With a third argument the player votes directly. Without one, a clickable vote link is sent
     * instead.
     */
    private void handleVote(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(miniMessage.deserialize("<red>只有玩家可以执行此命令！"));
            return;
        }

        Player player = (Player) sender;

        if (args.length < 2) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote vote <投票ID> [yes/no]"));
            return;
        }

        String voteId = args[1];
        Vote vote = plugin.getVoteManager().getVote(voteId);

        // Ended votes are treated the same as unknown IDs, so nobody can vote on a closed poll.
        if (vote == null || !vote.isActive()) {
            plugin.getMessageManager().sendMessage(sender, "vote-not-found");
            return;
        }

        if (args.length >= 3) {
            // Only "yes", "y" or "赞成" (in any case) counts as agreement. Every other word,
            // including typos, is recorded as a vote against.
            boolean agree = args[2].equalsIgnoreCase("yes") || args[2].equalsIgnoreCase("y") || args[2].equalsIgnoreCase("赞成");
            plugin.getVoteManager().vote(player, voteId, agree);
        } else {
            // 发送投票链接
            plugin.getVoteManager().sendVoteLink(player, voteId);
        }
    }

    private void handleList(CommandSender sender) {
        // Copies the active votes into a new list so the loop works on its own snapshot.
        List<Vote> activeVotes = new ArrayList<>(plugin.getVoteManager().getActiveVotes());

        if (activeVotes.isEmpty()) {
            plugin.getMessageManager().sendMessage(sender, "no-active-votes");
            return;
        }

        sender.sendMessage(miniMessage.deserialize("<gold>===== 进行中的投票 ====="));
        for (Vote vote : activeVotes) {
            // Integer division truncates toward zero. For example, 119,999 ms left shows as 1
            // minute, and anything under 60,000 ms shows as 0.
            long remainingMinutes = vote.getRemainingTime() / 1000 / 60;
            // The title is escaped so that tags typed by players show as literal text instead of
            // formatting this line.
            String line = String.format("<yellow>%s <gray>(ID: %s) <green>赞成:%d <red>反对:%d <gray>剩余:%d分钟",
                    miniMessage.escapeTags(vote.getTitle()), vote.getId(), vote.getYesCount(), vote.getNoCount(), remainingMinutes);
            sender.sendMessage(miniMessage.deserialize(line));
        }
    }

    /**
     * Only null is rejected here, so ended votes can still be inspected, and the last line reports
     * their status.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote info <投票ID>"));
            return;
        }

        String voteId = args[1];
        Vote vote = plugin.getVoteManager().getVote(voteId);

        if (vote == null) {
            plugin.getMessageManager().sendMessage(sender, "vote-not-found");
            return;
        }

        long remainingMinutes = vote.getRemainingTime() / 1000 / 60;

        sender.sendMessage(miniMessage.deserialize("<gold>===== 投票详情 ====="));
        sender.sendMessage(miniMessage.deserialize("<yellow>标题: <white>" + miniMessage.escapeTags(vote.getTitle())));
        sender.sendMessage(miniMessage.deserialize("<yellow>描述: <white>" + miniMessage.escapeTags(vote.getDescription())));
        sender.sendMessage(miniMessage.deserialize("<yellow>创建者: <white>" + vote.getCreator()));
        // Percentages are formatted to one decimal place. For example, 2 yes out of 3 votes shows
        // as 66.7%.
        sender.sendMessage(miniMessage.deserialize("<green>赞成: " + vote.getYesCount() + " <gray>(" + String.format("%.1f", vote.getYesPercent()) + "%)"));
        sender.sendMessage(miniMessage.deserialize("<red>反对: " + vote.getNoCount() + " <gray>(" + String.format("%.1f", vote.getNoPercent()) + "%)"));
        sender.sendMessage(miniMessage.deserialize("<yellow>总票数: <white>" + vote.getTotalVotes()));
        sender.sendMessage(miniMessage.deserialize("<yellow>剩余时间: <white>" + remainingMinutes + " 分钟"));
        sender.sendMessage(miniMessage.deserialize("<yellow>状态: " + (vote.isActive() ? "<green>进行中" : "<red>已结束")));
    }

    /**
     * Admin-only, and it accepts any existing vote whether it is active or not.
     */
    private void handleCancel(CommandSender sender, String[] args) {
        if (!sender.hasPermission("syvote.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote cancel <投票ID>"));
            return;
        }

        String voteId = args[1];
        Vote vote = plugin.getVoteManager().getVote(voteId);

        if (vote == null) {
            plugin.getMessageManager().sendMessage(sender, "vote-not-found");
            return;
        }

        plugin.getVoteManager().cancelVote(voteId);
        // The title comes from the Vote object fetched before cancelVote, so the message can still
        // name it.
        plugin.getMessageManager().sendMessage(sender, "vote-cancelled", "%title%", vote.getTitle());
    }

    private void handleBroadcast(CommandSender sender, String[] args) {
        if (!sender.hasPermission("syvote.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote broadcast <投票ID>"));
            return;
        }

        String voteId = args[1];
        Vote vote = plugin.getVoteManager().getVote(voteId);

        // Only active votes can be broadcast; missing and ended votes get the same not-found
        // reply.
        if (vote == null || !vote.isActive()) {
            plugin.getMessageManager().sendMessage(sender, "vote-not-found");
            return;
        }

        plugin.getVoteManager().broadcastVote(vote);
        sender.sendMessage(miniMessage.deserialize("<green>投票提示已发送！"));
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("syvote.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        // Re-reads the configuration through ConfigManager; the other managers are not rebuilt.
        plugin.getConfigManager().loadConfig();
        plugin.getMessageManager().sendMessage(sender, "config-reloaded");
    }

    /**
     * Accepts any non-negative number that Double.parseDouble can read. Setting 0 turns creation
     * free, because handleCreate charges only when the cost is above zero.
     */
    private void handleSetCost(CommandSender sender, String[] args) {
        if (!sender.hasPermission("syvote.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(miniMessage.deserialize("<red>用法: /syvote setcost <金额>"));
            return;
        }

        try {
            double cost = Double.parseDouble(args[1]);
            if (cost < 0) {
                sender.sendMessage(miniMessage.deserialize("<red>金额不能为负数！"));
                return;
            }
            plugin.getConfigManager().setCreateCost(cost);
            plugin.getMessageManager().sendMessage(sender, "create-cost-set", "%cost%", String.valueOf(cost));
        } catch (NumberFormatException e) {
            sender.sendMessage(miniMessage.deserialize("<red>请输入有效的数字！"));
        }
    }

    /**
     * Flips the current setting. Admins can still create votes while it is off, because
     * handleCreate bypasses the check for them.
     */
    private void handleToggleCreate(CommandSender sender) {
        if (!sender.hasPermission("syvote.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return;
        }

        boolean newState = !plugin.getConfigManager().isAllowPlayerCreate();
        plugin.getConfigManager().setAllowPlayerCreate(newState);

        if (newState) {
            plugin.getMessageManager().sendMessage(sender, "player-create-enabled");
        } else {
            plugin.getMessageManager().sendMessage(sender, "player-create-disabled-msg");
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(miniMessage.deserialize("<gold>===== SyVote 帮助 ====="));
        sender.sendMessage(miniMessage.deserialize("<yellow>/syvote create <标题> <描述> [持续时间] <gray>- 创建投票"));
        sender.sendMessage(miniMessage.deserialize("<yellow>/syvote vote <投票ID> [yes/no] <gray>- 参与投票"));
        sender.sendMessage(miniMessage.deserialize("<yellow>/syvote list <gray>- 查看进行中的投票"));
        sender.sendMessage(miniMessage.deserialize("<yellow>/syvote info <投票ID> <gray>- 查看投票详情"));
        if (sender.hasPermission("syvote.admin")) {
            sender.sendMessage(miniMessage.deserialize("<gold>--- 管理员指令 ---"));
            sender.sendMessage(miniMessage.deserialize("<yellow>/syvote cancel <投票ID> <gray>- 取消投票"));
            sender.sendMessage(miniMessage.deserialize("<yellow>/syvote broadcast <投票ID> <gray>- 发送投票提示"));
            sender.sendMessage(miniMessage.deserialize("<yellow>/syvote setcost <金额> <gray>- 设置创建费用"));
            sender.sendMessage(miniMessage.deserialize("<yellow>/syvote togglecreate <gray>- 开关玩家创建投票"));
            sender.sendMessage(miniMessage.deserialize("<yellow>/syvote reload <gray>- 重载配置"));
        }
    }

    /**
     * Suggestions are returned unfiltered by what has already been typed. The first argument lists
     * subcommands (admin ones only with syvote.admin), the second lists active vote IDs for the
     * four ID-taking subcommands, and the third offers yes or no only after "vote".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(Arrays.asList("create", "vote", "list", "info", "help"));
            if (sender.hasPermission("syvote.admin")) {
                completions.addAll(Arrays.asList("cancel", "broadcast", "reload", "setcost", "togglecreate"));
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("vote") || args[0].equalsIgnoreCase("info") ||
                    args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("broadcast")) {
                for (Vote vote : plugin.getVoteManager().getActiveVotes()) {
                    completions.add(vote.getId());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("vote")) {
            completions.addAll(Arrays.asList("yes", "no"));
        }

        return completions;
    }
}
