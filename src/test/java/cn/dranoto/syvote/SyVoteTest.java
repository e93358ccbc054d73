package cn.dranoto.syvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.MemoryEconomy;

/**
 * Each test loads the plug-in from target/classes into the stand-in server, as the server loads
 * its jar, joins Alice, Bob and the operator Admin, and types commands.
 */
class SyVoteTest {

    /**
     * The prefix on the plug-in's own replies; usage lines, help and the players-only refusal come
     * without it.
     */
    private static final String P = "[SyVote] ";

    @TempDir
    File dir;
    private Server server;
    private Player alice;
    private Player bob;
    private Player admin;
    private Path config;

    @BeforeEach
    void start() throws Exception {
        start(true);
    }

    private void start(boolean vault) throws Exception {
        server = new Server(new File(dir, String.valueOf(vault)), vault);
        config = dir.toPath().resolve(vault + "/plugins/SyVote/config.yml");
        server.load(new File("target/classes"));
        alice = server.join("Alice", false);
        bob = server.join("Bob", false);
        admin = server.join("Admin", true);
    }

    private MemoryEconomy economy() {
        // Works only after start(true): without Vault no Economy is registered, so getRegistration
        // returns null and this throws.
        return (MemoryEconomy) server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    private List<String> run(CommandSender sender, String line) {
        // Clearing first keeps earlier replies out, and copying keeps the result intact when the
        // next run clears the same list.
        sender.messages.clear();
        server.dispatch(sender, line);
        return List.copyOf(sender.messages);
    }

    private static String last(CommandSender sender) {
        return sender.messages.get(sender.messages.size() - 1);
    }

    /** Creates a vote as the player and returns its id, read from the notice's click command. */
    private String create(Player player) {
        run(player, "/syvote create Fly 允许 飞行");
        String notice = last(player);
        // The notice ends with the click command in brackets, e.g. "... [/syvote vote ab12]", so
        // the text after the last space minus the closing bracket gives "ab12"; this needs the
        // notice to be the creator's last message and the id to hold no space.
        return notice.substring(notice.lastIndexOf(' ') + 1, notice.length() - 1);
    }

    @Test
    void enableWritesConfigAndLogsVaultAndDisableLogs() throws Exception {
        assertTrue(Files.readString(config).contains("create-cost: 100"));
        assertEquals("===== SyVote 帮助 =====", run(server.console, "/syvote").get(0));
        assertTrue(server.log.contains("INFO [SyVote] Vault经济系统已接入！"));
        server.stop();
        assertTrue(server.log.contains("INFO [SyVote] SyVote 已禁用！"));

        start(false);
        assertTrue(server.log.contains("WARNING [SyVote] 未检测到Vault经济插件，经济功能已禁用！"));
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        List<String> help = run(alice, "/syvote");
        // A player without admin rights gets five lines, and help or an unknown subcommand gives
        // the same list.
        assertEquals(5, help.size());
        assertEquals(help, run(alice, "/syvote help"));
        assertEquals(help, run(alice, "/syvote nonsense"));
        assertTrue(run(admin, "/syvote").contains("/syvote reload - 重载配置"));
    }

    @Test
    void createChargesFeeAndNotifiesEveryone() {
        economy().setBalance(alice, 500);
        String id = create(alice);
        // The success reply comes first and the notice last; 500 minus the default cost of 100
        // leaves 400.
        assertEquals(P + "投票创建成功！花费 100.00 金币。", alice.messages.get(0));
        assertEquals(400, economy().getBalance(alice));
        // The notice in CommandSender's plain form, with hover text in braces and click command in
        // brackets; the creator gets it too.
        String notice = P + "Alice 发起了投票：Fly，点击参与！ {" + P + "点击查看投票} [/syvote vote " + id + "]";
        for (Player player : List.of(alice, bob, admin)) {
            assertEquals(notice, last(player));
        }
    }

    @Test
    void voteCountsBallotsAndLinkShowsButtons() {
        String id = create(admin);
        assertEquals(List.of(P + "投票成功！"), run(alice, "/syvote vote " + id + " yes"));
        run(bob, "/syvote vote " + id + " 赞成");
        assertTrue(run(bob, "/syvote list").get(1).contains("赞成:2 反对:0"));
        assertEquals(List.of("===== 投票: Fly =====", "允许 飞行",
                "[赞成] {点击投赞成票} [/syvote vote " + id + " yes]  [反对] {点击投反对票} [/syvote vote " + id + " no]"),
                run(bob, "/syvote vote " + id));
    }

    @Test
    void listShowsActiveVotesWithCounts() {
        assertEquals(List.of(P + "当前没有进行中的投票。"), run(alice, "/syvote list"));
        String id = create(admin);
        run(alice, "/syvote vote " + id + " no");
        // A vote created moments earlier with the 10-minute default already reads 9 minutes left.
        assertEquals(List.of("===== 进行中的投票 =====", "Fly (ID: " + id + ") 赞成:0 反对:1 剩余:9分钟"),
                run(alice, "/syvote list"));
    }

    @Test
    void infoShowsDetails() {
        String id = create(admin);
        run(alice, "/syvote vote " + id + " yes");
        run(bob, "/syvote vote " + id + " no");
        assertEquals(List.of("===== 投票详情 =====", "标题: Fly", "描述: 允许 飞行", "创建者: Admin",
                "赞成: 1 (50.0%)", "反对: 1 (50.0%)", "总票数: 2", "剩余时间: 9 分钟", "状态: 进行中"),
                run(alice, "/syvote info " + id));
    }

    @Test
    void cancelRemovesVote() {
        String id = create(admin);
        assertEquals(List.of(P + "投票 Fly 已取消。"), run(admin, "/syvote cancel " + id));
        assertEquals(List.of(P + "当前没有进行中的投票。"), run(alice, "/syvote list"));
    }

    @Test
    void broadcastSendsNoticeAgain() {
        String id = create(admin);
        String notice = last(bob);
        for (String sub : List.of("broadcast", "bc")) {
            bob.messages.clear();
            assertEquals(List.of(notice, "投票提示已发送！"), run(admin, "/syvote " + sub + " " + id));
            assertEquals(List.of(notice), bob.messages);
        }
    }

    @Test
    void reloadAppliesChangedFile() throws Exception {
        // Editing the file changes nothing until reload; with the cost at 7, a balance of 10 is
        // enough.
        Files.writeString(config, Files.readString(config).replace("create-cost: 100", "create-cost: 7"));
        assertEquals(List.of(P + "配置已重载！"), run(admin, "/syvote reload"));
        economy().setBalance(alice, 10);
        create(alice);
        assertEquals(P + "投票创建成功！花费 7.00 金币。", alice.messages.get(0));
    }

    @Test
    void setCostIsSavedAndCharged() throws Exception {
        // The amount is stored as a double, so 5 is echoed and saved as 5.0, and 10 minus 5 leaves
        // 5.
        assertEquals(List.of(P + "创建费用已设置为 5.0。"), run(admin, "/syvote setcost 5"));
        assertTrue(Files.readString(config).contains("create-cost: 5.0"));
        economy().setBalance(alice, 10);
        create(alice);
        assertEquals(5, economy().getBalance(alice));
    }

    @Test
    void toggleCreateFlipsAndSaves() throws Exception {
        assertEquals(List.of(P + "已禁止玩家创建投票。"), run(admin, "/syvote togglecreate"));
        assertTrue(Files.readString(config).contains("allow-player-create: false"));
        assertEquals(List.of(P + "服务器已关闭玩家创建投票。"), run(alice, "/syvote create Fly 允许 飞行"));
        assertEquals(List.of(P + "已允许玩家创建投票。"), run(admin, "/syvote togglecreate"));
        assertTrue(Files.readString(config).contains("allow-player-create: true"));
    }

    @Test
    void tabCompletesSubcommandsIdsAndChoices() {
        assertEquals(List.of("create", "vote", "list", "info", "help"), server.tabComplete(alice, "/syvote "));
        assertEquals(10, server.tabComplete(admin, "/syvote ").size());
        String id = create(admin);
        assertEquals(List.of(id), server.tabComplete(alice, "/syvote vote "));
        assertEquals(List.of("yes", "no"), server.tabComplete(alice, "/syvote vote " + id + " "));
    }

    @Test
    void minuteTaskEndsExpiredVotesWithResults() throws Exception {
        // With a duration of 0 the vote is expired at once, so this pins down when the expiry
        // check runs: not within 1199 ticks, but on tick 1200, one minute at 20 ticks a second.
        Files.writeString(config, Files.readString(config).replace("default-duration: 10", "default-duration: 0"));
        run(admin, "/syvote reload");
        create(admin);
        server.tick(1199);
        assertFalse(last(bob).contains("投票结果"));
        server.tick(1);
        String results = P + "===== 投票结果：Fly =====\n" + P + "赞成：0 票 (0.0%)\n" + P + "反对：0 票 (0.0%)\n" + P + "总票数：0";
        for (Player player : List.of(alice, bob, admin)) {
            assertEquals(results, last(player));
        }
        assertEquals(List.of(P + "当前没有进行中的投票。"), run(alice, "/syvote list"));
    }

    @Test
    void onlyPlayersCreateAndVote() {
        assertEquals(List.of("只有玩家可以执行此命令！"), run(server.console, "/syvote create Fly 允许 飞行"));
        assertEquals(List.of("只有玩家可以执行此命令！"), run(server.console, "/syvote vote x yes"));
    }

    @Test
    void createRules() throws Exception {
        // An explicit false overrides the default grant from plugin.yml.
        alice.permissions.put("syvote.create", false);
        assertEquals(List.of(P + "你没有权限执行此命令！"), run(alice, "/syvote create Fly 允许 飞行"));
        assertEquals(List.of("用法: /syvote create <标题> <描述> [持续时间(分钟)]"), run(bob, "/syvote create Fly"));

        // 99 is short of the 100 cost, so creation is refused and nothing is charged.
        economy().setBalance(bob, 99);
        assertEquals(List.of(P + "余额不足，创建投票需要 100.00 金币！"), run(bob, "/syvote create Fly 允许 飞行"));
        assertEquals(99, economy().getBalance(bob));

        // Three creations at 100 each take 1000 to 700; the fourth hits the limit on active votes
        // and is not charged.
        economy().setBalance(bob, 1000);
        for (int i = 0; i < 3; i++) {
            create(bob);
        }
        assertEquals(List.of(P + "你进行中的投票已达上限！"), run(bob, "/syvote create Fly 允许 飞行"));
        assertEquals(700, economy().getBalance(bob));

        // With player creation off, the operator can still create a vote and still pays the fee.
        run(admin, "/syvote togglecreate");
        create(admin);
        assertEquals(P + "投票创建成功！花费 100.00 金币。", admin.messages.get(0));
        assertEquals(0, economy().getBalance(admin));
    }

    @Test
    void withoutVaultOnlyFreeCreation() throws Exception {
        start(false);
        // Without Vault a nonzero cost blocks creation, while a cost of 0 lets it through;
        // EconomyManager.format then falls back to String.valueOf(0.0), so the message reads 0.0.
        assertEquals(List.of(P + "服务器未接入 Vault 经济插件，无法付费创建投票。"), run(alice, "/syvote create Fly 允许 飞行"));
        run(admin, "/syvote setcost 0");
        create(alice);
        assertEquals(P + "投票创建成功！花费 0.0。", alice.messages.get(0));
    }

    @Test
    void voteRules() {
        assertEquals(List.of(P + "投票不存在或已结束。"), run(alice, "/syvote vote nope yes"));
        assertEquals(List.of(P + "投票不存在或已结束。"), run(alice, "/syvote info nope"));
        String id = create(admin);
        assertEquals(List.of(P + "你不能对自己创建的投票投票！"), run(admin, "/syvote vote " + id + " yes"));
        // The unrecognized answer maybe counts as 反对, and the same player's second ballot is
        // refused.
        run(bob, "/syvote vote " + id + " maybe");
        assertEquals(List.of(P + "你已经投过票了！"), run(bob, "/syvote vote " + id + " yes"));
        assertTrue(run(bob, "/syvote list").get(1).contains("赞成:0 反对:1"));
    }

    @Test
    void adminCommandsNeedAdmin() {
        String id = create(admin);
        for (String sub : List.of("cancel " + id, "broadcast " + id, "bc " + id, "reload", "setcost 1", "togglecreate")) {
            assertEquals(List.of(P + "你没有权限执行此命令！"), run(alice, "/syvote " + sub));
        }
        // The refused cancel left the vote in place: the list still shows its header and one row.
        assertEquals(2, run(alice, "/syvote list").size());
    }

    @Test
    void setCostRefusesBadAmounts() {
        // Both refusals leave the cost at 100, so a balance of exactly 100 drops to 0.
        assertEquals(List.of("金额不能为负数！"), run(admin, "/syvote setcost -1"));
        assertEquals(List.of("请输入有效的数字！"), run(admin, "/syvote setcost abc"));
        economy().setBalance(alice, 100);
        create(alice);
        assertEquals(0, economy().getBalance(alice));
    }
}
