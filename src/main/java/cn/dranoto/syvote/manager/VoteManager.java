/*
 * Keeps an in-memory registry of votes and drives their lifecycle: creation, casting ballots,
 * clickable chat broadcasts and a final results broadcast. Two maps share each Vote object.
 * activeVotes holds the running votes and is what lookups, voting and the link message consult,
 * while allVotes keeps every vote this instance created and nothing here removes from it. A vote
 * leaves activeVotes through cancelVote, which ends it without announcement, or through endVote,
 * which also broadcasts results. cleanExpiredVotes routes votes whose time has run out into
 * endVote.
 */
package cn.dranoto.syvote.manager;

import cn.dranoto.syvote.SyVote;
import cn.dranoto.syvote.model.Vote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VoteManager {

    private final SyVote plugin;
    private final Map<String, Vote> activeVotes;
    private final Map<String, Vote> allVotes;
    /**
     * Starts at zero for each instance and increments once per created vote. Combined with the
     * creation time, it keeps ids distinct.
     */
    private int voteCounter;

    public VoteManager(SyVote plugin) {
        this.plugin = plugin;
        this.activeVotes = new ConcurrentHashMap<>();
        this.allVotes = new ConcurrentHashMap<>();
        this.voteCounter = 0;
    }

    public Vote createVote(String creator, String title, String description, long durationMinutes) {
        // The third vote created gives an id of the form vote_3_ followed by the current epoch
        // milliseconds.
        String id = "vote_" + (++voteCounter) + "_" + System.currentTimeMillis();
        Vote vote = new Vote(id, creator, title, description, durationMinutes);
        activeVotes.put(id, vote);
        allVotes.put(id, vote);
        return vote;
    }

    /**
     * Only votes still in activeVotes are affected, and unlike endVote no results are broadcast.
     * Returns false for unknown or already-ended ids.
     */
    public boolean cancelVote(String voteId) {
        Vote vote = activeVotes.get(voteId);
        if (vote != null) {
            vote.setActive(false);
            activeVotes.remove(voteId);
            return true;
        }
        return false;
    }

    /**
     * Can return a vote whose time has run out but which cleanExpiredVotes has not yet removed, so
     * callers needing a live vote must check isActive.
     */
    public Vote getVote(String voteId) {
        return activeVotes.get(voteId);
    }

    public Collection<Vote> getActiveVotes() {
        // Returns a snapshot copy, so callers can iterate while the map changes.
        return new ArrayList<>(activeVotes.values());
    }

    public int getActiveVoteCount(String creator) {
        return (int) activeVotes.values().stream()
                .filter(v -> v.getCreator().equals(creator))
                .count();
    }

    /**
     * Checks run in order. A missing or expired vote fails without a message. Next comes the
     * self-vote rule, which compares the creator by player name. Last is a duplicate check by
     * UUID. Only the last two checks tell the player why the vote failed.
     */
    public boolean vote(Player player, String voteId, boolean yes) {
        Vote vote = activeVotes.get(voteId);
        if (vote == null || !vote.isActive()) {
            return false;
        }

        if (!plugin.getConfigManager().isAllowSelfVote() && vote.getCreator().equals(player.getName())) {
            plugin.getMessageManager().sendMessage(player, "self-vote-denied");
            return false;
        }

        if (vote.hasVoted(player.getUniqueId())) {
            plugin.getMessageManager().sendMessage(player, "already-voted");
            return false;
        }

        // Vote.vote repeats the duplicate check, so its result decides even if another ballot was
        // recorded after hasVoted.
        boolean success = vote.vote(player.getUniqueId(), yes);
        if (success) {
            plugin.getMessageManager().sendMessage(player, "vote-success");
        }
        return success;
    }

    public void broadcastVote(Vote vote) {
        // Escaping the title stops tags typed into it from acting as formatting. The hover and
        // click actions attach to the whole broadcast line.
        String broadcastMsg = plugin.getConfigManager().getMessage("broadcast-message")
                .replace("%creator%", vote.getCreator())
                .replace("%title%", MiniMessage.miniMessage().escapeTags(vote.getTitle()));

        String hoverText = plugin.getConfigManager().getMessage("broadcast-hover");
        // The click runs the vote subcommand with only the id, with no yes or no choice.
        String command = "/syvote vote " + vote.getId();

        Component message = MiniMessage.miniMessage().deserialize(broadcastMsg)
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(hoverText)))
                .clickEvent(ClickEvent.runCommand(command));

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    public void sendVoteLink(Player player, String voteId) {
        Vote vote = activeVotes.get(voteId);
        if (vote == null || !vote.isActive()) {
            plugin.getMessageManager().sendMessage(player, "vote-not-found");
            return;
        }

        // The title and description are escaped as in broadcastVote, while the fixed header and
        // button markup is parsed as tags.
        String title = MiniMessage.miniMessage().escapeTags(vote.getTitle());
        String commandYes = "/syvote vote " + vote.getId() + " yes";
        String commandNo = "/syvote vote " + vote.getId() + " no";

        Component msg = MiniMessage.miniMessage().deserialize("<gold>===== 投票: <yellow>" + title + "<gold> =====");
        Component yesBtn = MiniMessage.miniMessage().deserialize("<green>[赞成]")
                .clickEvent(ClickEvent.runCommand(commandYes))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize("<green>点击投赞成票")));
        Component noBtn = MiniMessage.miniMessage().deserialize("<red>[反对]")
                .clickEvent(ClickEvent.runCommand(commandNo))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize("<red>点击投反对票")));

        player.sendMessage(msg);
        if (!vote.getDescription().isEmpty()) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<gray>" + MiniMessage.miniMessage().escapeTags(vote.getDescription())));
        }
        player.sendMessage(yesBtn.append(Component.text("  ")).append(noBtn));
    }

    /**
     * Removing an id that is already gone has no effect, so cleanExpiredVotes can remove the entry
     * first and then call this.
     */
    public void endVote(Vote vote) {
        vote.setActive(false);
        activeVotes.remove(vote.getId());

        String title = MiniMessage.miniMessage().escapeTags(vote.getTitle());
        int yes = vote.getYesCount();
        int no = vote.getNoCount();
        int total = vote.getTotalVotes();
        // Percentages come from Vote and are formatted to one decimal in the default locale. For
        // example, 3 yes and 1 no give 75.0 and 25.0.
        double yesPercent = vote.getYesPercent();
        double noPercent = vote.getNoPercent();

        // Each of the four lines is fetched with the prefix, so the prefix starts every line of
        // the combined message.
        String resultMsg = plugin.getConfigManager().getMessage("vote-results")
                .replace("%title%", title);
        resultMsg += "\n" + plugin.getConfigManager().getMessage("vote-result-yes")
                .replace("%yes%", String.valueOf(yes))
                .replace("%yesPercent%", String.format("%.1f", yesPercent));
        resultMsg += "\n" + plugin.getConfigManager().getMessage("vote-result-no")
                .replace("%no%", String.valueOf(no))
                .replace("%noPercent%", String.format("%.1f", noPercent));
        resultMsg += "\n" + plugin.getConfigManager().getMessage("vote-result-total")
                .replace("%total%", String.valueOf(total));

        Component message = MiniMessage.miniMessage().deserialize(resultMsg);

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Removes through the iterator, which ConcurrentHashMap allows during iteration. A vote counts
     * as expired once its end time passes, because isActive also checks the clock.
     */
    public void cleanExpiredVotes() {
        Iterator<Map.Entry<String, Vote>> iterator = activeVotes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Vote> entry = iterator.next();
            Vote vote = entry.getValue();
            if (!vote.isActive()) {
                iterator.remove();
                endVote(vote);
            }
        }
    }
}
