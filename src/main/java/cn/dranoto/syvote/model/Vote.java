/*
 * Holds one vote's metadata and ballots, recording each voter's UUID in either a yes set or a no
 * set. Whether the vote is running combines a manual flag with a deadline computed from the
 * creation time. It therefore stops counting as active once time passes, without any call.
 */
package cn.dranoto.syvote.model;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Vote {

    private final String id;
    private final String creator;
    private final String title;
    private final String description;
    private final long createTime;
    private final long duration;
    private final Set<UUID> yesVotes;
    private final Set<UUID> noVotes;
    private boolean active;

    public Vote(String id, String creator, String title, String description, long durationMinutes) {
        this.id = id;
        this.creator = creator;
        this.title = title;
        this.description = description;
        this.createTime = System.currentTimeMillis();
        // Stored in milliseconds, so 10 minutes gives 600000.
        this.duration = durationMinutes * 60 * 1000;
        // Concurrent key sets let ballots be added while other threads read the counts.
        this.yesVotes = ConcurrentHashMap.newKeySet();
        this.noVotes = ConcurrentHashMap.newKeySet();
        this.active = true;
    }

    public String getId() {
        return id;
    }

    public String getCreator() {
        return creator;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getEndTime() {
        return createTime + duration;
    }

    /**
     * False once the flag is cleared or the end time is reached. A vote created with 0 minutes is
     * never active.
     */
    public boolean isActive() {
        return active && System.currentTimeMillis() < getEndTime();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasVoted(UUID playerId) {
        return yesVotes.contains(playerId) || noVotes.contains(playerId);
    }

    /**
     * A repeat vote is refused rather than switched, so a player sits in at most one set. Returns
     * false on a repeat.
     */
    public boolean vote(UUID playerId, boolean yes) {
        if (hasVoted(playerId)) {
            return false;
        }
        if (yes) {
            yesVotes.add(playerId);
        } else {
            noVotes.add(playerId);
        }
        return true;
    }

    public int getYesCount() {
        return yesVotes.size();
    }

    public int getNoCount() {
        return noVotes.size();
    }

    public int getTotalVotes() {
        return yesVotes.size() + noVotes.size();
    }

    public double getYesPercent() {
        int total = getTotalVotes();
        // The zero check avoids NaN from 0/0. With 2 yes out of 3 total this gives about 66.67.
        return total == 0 ? 0 : (double) yesVotes.size() / total * 100;
    }

    public double getNoPercent() {
        int total = getTotalVotes();
        return total == 0 ? 0 : (double) noVotes.size() / total * 100;
    }

    /**
     * Clamped so that an expired vote reports 0 rather than a negative span.
     */
    public long getRemainingTime() {
        long remaining = getEndTime() - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
