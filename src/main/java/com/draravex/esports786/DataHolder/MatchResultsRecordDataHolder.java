package com.draravex.esports786.DataHolder;

/**
 * One player's row under MatchResults_<game>/{matchNumber}/MatchResult. Kills and winnings are
 * numbers, so the list can be ordered by playerWinnings.
 */
public class MatchResultsRecordDataHolder {
    String playerName;
    /**
     * These are primitive ints, so a row stored without kills or winnings shows 0, not null.
     */
    int playerKills;
    int playerWinnings;

    public MatchResultsRecordDataHolder() {
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlayerKills() {
        return playerKills;
    }

    public int getPlayerWinnings() {
        return playerWinnings;
    }
}
