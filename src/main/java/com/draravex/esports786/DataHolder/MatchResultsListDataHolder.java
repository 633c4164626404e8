/*
 * Carries the details of one match result as nine mutable String fields covering its schedule,
 * fees, prize figures and labels. Amounts are kept as text, so this class does no arithmetic or
 * number formatting, and every field has a plain getter and setter with nothing derived or
 * validated.
 */
package com.draravex.esports786.DataHolder;

public class MatchResultsListDataHolder {
    String matchDate;
    /**
     * Entry fee, per-kill and prize pool are text, not numbers; a caller that needs to add or
     * compare them must parse them first, and a non-numeric value fails at that parse rather than
     * here.
     */
    String matchEntryFee;
    String matchMap;
    String matchPerKill;
    String matchPrizePool;
    String matchTitle;
    String matchType;
    String matchVersion;
    String matchNumber;

    /**
     * With no arguments every field stays null, so reading a getter before its matching setter has
     * run returns null.
     */
    public MatchResultsListDataHolder() {
    }

    /**
     * Arguments are assigned in the order date, entry fee, map, per-kill, prize pool, title, type,
     * version, number; all nine are String, so swapping two compiles and silently stores each
     * value in the other's field, for example passing the title before the prize pool makes
     * getMatchPrizePool return the title.
     */
    public MatchResultsListDataHolder(String matchDate, String matchEntryFee, String matchMap, String matchPerKill, String matchPrizePool, String matchTitle, String matchType, String matchVersion, String matchNumber) {
        this.matchDate = matchDate;
        this.matchEntryFee = matchEntryFee;
        this.matchMap = matchMap;
        this.matchPerKill = matchPerKill;
        this.matchPrizePool = matchPrizePool;
        this.matchTitle = matchTitle;
        this.matchType = matchType;
        this.matchVersion = matchVersion;
        this.matchNumber = matchNumber;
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

    public String getMatchNumber() {
        return matchNumber;
    }

    public void setMatchNumber(String matchNumber) {
        this.matchNumber = matchNumber;
    }
}
