/*
 * Holds one match's display data as nine mutable String fields, the same shape as the results
 * holder except that a watch link takes the place of the match number. Values arrive through the
 * constructor or the setters and leave unchanged through the getters, and nothing is parsed,
 * derived or validated.
 */
package com.draravex.esports786.DataHolder;

public class OnGoingMatchesDataHolder {
    String matchDate;
    /**
     * Entry fee, per-kill and prize pool are kept as text, so callers needing numbers must parse
     * them and deal with any non-numeric value themselves.
     */
    String matchEntryFee;
    String matchMap;
    String matchPerKill;
    String matchPrizePool;
    String matchTitle;
    String matchType;
    String matchVersion;
    String watchLink;

    /**
     * Leaves every field null until the setters fill them.
     */
    public OnGoingMatchesDataHolder() {
    }

    /**
     * Parameters come in the order date, entry fee, map, per-kill, player, prize pool, title,
     * type, version, watch link; all ten are String, so callers must match this order exactly
     * because swapped arguments still compile.
     */
    public OnGoingMatchesDataHolder(String matchDate, String matchEntryFee, String matchMap, String matchPerKill, String matchPlayer, String matchPrizePool, String matchTitle, String matchType, String matchVersion, String watchLink) {
        this.matchDate = matchDate;
        this.matchEntryFee = matchEntryFee;
        this.matchMap = matchMap;
        this.matchPerKill = matchPerKill;
        this.matchPrizePool = matchPrizePool;
        this.matchTitle = matchTitle;
        this.matchType = matchType;
        this.matchVersion = matchVersion;
        this.watchLink = watchLink;
    }

    public String getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(String matchDate) {
        this.matchDate = matchDate;
    }

    public String getMatchEntryFee() {
        return matchEntryFee;
    }

    public void setMatchEntryFee(String matchEntryFee) {
        this.matchEntryFee = matchEntryFee;
    }

    public String getMatchMap() {
        return matchMap;
    }

    public void setMatchMap(String matchMap) {
        this.matchMap = matchMap;
    }

    public String getMatchPerKill() {
        return matchPerKill;
    }

    public void setMatchPerKill(String matchPerKill) {
        this.matchPerKill = matchPerKill;
    }

    public String getMatchPrizePool() {
        return matchPrizePool;
    }

    public void setMatchPrizePool(String matchPrizePool) {
        this.matchPrizePool = matchPrizePool;
    }

    public String getMatchTitle() {
        return matchTitle;
    }

    public void setMatchTitle(String matchTitle) {
        this.matchTitle = matchTitle;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getMatchVersion() {
        return matchVersion;
    }

    public void setMatchVersion(String matchVersion) {
        this.matchVersion = matchVersion;
    }

    /**
     * Returns the link text exactly as stored; nothing here checks that it is well formed, so code
     * that opens it must handle a null or malformed value.
     */
    public String getWatchLink() { return watchLink; }

    public void setWatchLink(String watchLink) { this.watchLink = watchLink; }

}
