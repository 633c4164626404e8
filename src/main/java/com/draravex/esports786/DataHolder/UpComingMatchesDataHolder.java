/*
 * Carries the data for one upcoming match: image and date text, map and reward text, ten ranked
 * prize strings, labels, room details, and three int fields, matchPlayer, matchJoinedPlayer and
 * matchEntryFee. Apart from those three ints every value is a String, so prize and amount figures
 * reach callers as text. Each field has a plain getter and setter, and nothing is derived or
 * validated.
 */
package com.draravex.esports786.DataHolder;

public class UpComingMatchesDataHolder {
    String imageLink;
    String matchDate;
    /**
     * countDownDate is kept separately from matchDate; nothing here parses or relates the two, so
     * the format of each is set by whoever fills it.
     */
    String countDownDate;
    String matchMap;
    String matchPerKill;
    String matchPrizePool;
    /**
     * The ten prize fields run from firstPrize to tenthPrize by rank, each an independent String;
     * nothing requires the lower ranks to be set.
     */
    String firstPrize;
    String secondPrize;
    String thirdPrize;
    String forthPrize;
    String fifthPrize;
    String sixthPrize;
    String seventhPrize;
    String eighthPrize;
    String ninthPrize;
    String tenthPrize;
    String matchTitle;
    String matchType;
    String matchVersion;
    String matchNumber;
    String matchRoomId;
    String matchRoomPassword;
    /**
     * The three int fields default to 0 under the no-argument constructor, so an unset entry fee
     * reads as 0 rather than null, unlike the String fields.
     */
    int matchPlayer;
    int matchJoinedPlayer;
    int matchEntryFee;

    /**
     * Leaves every String null and every int 0, so the object must be filled field by field
     * through the setters.
     */
    public UpComingMatchesDataHolder() {
    }

    /**
     * The 25 parameters follow the field order exactly, ending with matchPlayer, matchJoinedPlayer
     * and matchEntryFee; the first 22 are all String and the last three all int, so swapping two
     * within either group compiles and quietly stores values in the wrong fields, for example
     * passing secondPrize before firstPrize makes getFirstPrize return the second-place text.
     */
    public UpComingMatchesDataHolder(String imageLink, String matchDate, String countDownDate, String matchMap, String matchPerKill, String matchPrizePool, String firstPrize, String secondPrize, String thirdPrize, String forthPrize, String fifthPrize, String sixthPrize, String seventhPrize, String eighthPrize, String ninthPrize, String tenthPrize, String matchTitle, String matchType, String matchVersion, String matchNumber, String matchRoomId, String matchRoomPassword, int matchPlayer, int matchJoinedPlayer, int matchEntryFee) {
        this.imageLink = imageLink;
        this.matchDate = matchDate;
        this.countDownDate = countDownDate;
        this.matchMap = matchMap;
        this.matchPerKill = matchPerKill;
        this.matchPrizePool = matchPrizePool;
        this.firstPrize = firstPrize;
        this.secondPrize = secondPrize;
        this.thirdPrize = thirdPrize;
        this.forthPrize = forthPrize;
        this.fifthPrize = fifthPrize;
        this.sixthPrize = sixthPrize;
        this.seventhPrize = seventhPrize;
        this.eighthPrize = eighthPrize;
        this.ninthPrize = ninthPrize;
        this.tenthPrize = tenthPrize;
        this.matchTitle = matchTitle;
        this.matchType = matchType;
        this.matchVersion = matchVersion;
        this.matchNumber = matchNumber;
        this.matchRoomId = matchRoomId;
        this.matchRoomPassword = matchRoomPassword;
        this.matchPlayer = matchPlayer;
        this.matchJoinedPlayer = matchJoinedPlayer;
        this.matchEntryFee = matchEntryFee;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(String matchDate) {
        this.matchDate = matchDate;
    }

    public String getCountDownDate() {
        return countDownDate;
    }

    public void setCountDownDate(String countDownDate) {
        this.countDownDate = countDownDate;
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

    public String getFirstPrize() {
        return firstPrize;
    }

    public void setFirstPrize(String firstPrize) {
        this.firstPrize = firstPrize;
    }

    public String getSecondPrize() {
        return secondPrize;
    }

    public void setSecondPrize(String secondPrize) {
        this.secondPrize = secondPrize;
    }

    public String getThirdPrize() {
        return thirdPrize;
    }

    public void setThirdPrize(String thirdPrize) {
        this.thirdPrize = thirdPrize;
    }

    public String getForthPrize() {
        return forthPrize;
    }

    public void setForthPrize(String forthPrize) {
        this.forthPrize = forthPrize;
    }

    public String getFifthPrize() {
        return fifthPrize;
    }

    public void setFifthPrize(String fifthPrize) {
        this.fifthPrize = fifthPrize;
    }

    public String getSixthPrize() {
        return sixthPrize;
    }

    public void setSixthPrize(String sixthPrize) {
        this.sixthPrize = sixthPrize;
    }

    public String getSeventhPrize() {
        return seventhPrize;
    }

    public void setSeventhPrize(String seventhPrize) {
        this.seventhPrize = seventhPrize;
    }

    public String getEighthPrize() {
        return eighthPrize;
    }

    public void setEighthPrize(String eighthPrize) {
        this.eighthPrize = eighthPrize;
    }

    public String getNinthPrize() {
        return ninthPrize;
    }

    public void setNinthPrize(String ninthPrize) {
        this.ninthPrize = ninthPrize;
    }

    public String getTenthPrize() {
        return tenthPrize;
    }

    public void setTenthPrize(String tenthPrize) {
        this.tenthPrize = tenthPrize;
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

    public String getMatchRoomId() {
        return matchRoomId;
    }

    public void setMatchRoomId(String matchRoomId) {
        this.matchRoomId = matchRoomId;
    }

    public String getMatchRoomPassword() {
        return matchRoomPassword;
    }

    public void setMatchRoomPassword(String matchRoomPassword) {
        this.matchRoomPassword = matchRoomPassword;
    }

    public int getMatchPlayer() {
        return matchPlayer;
    }

    public void setMatchPlayer(int matchPlayer) {
        this.matchPlayer = matchPlayer;
    }

    public int getMatchJoinedPlayer() {
        return matchJoinedPlayer;
    }

    /**
     * Stores any int with no comparison to matchPlayer, so any bound between the joined count and
     * matchPlayer has to be kept by the caller.
     */
    public void setMatchJoinedPlayer(int matchJoinedPlayer) {
        this.matchJoinedPlayer = matchJoinedPlayer;
    }

    public int getMatchEntryFee() {
        return matchEntryFee;
    }

    /**
     * The entry fee is an int while the prize and prize pool fields are Strings, so the fee can go
     * straight into arithmetic but has to be converted to text to be shown beside them.
     */
    public void setMatchEntryFee(int matchEntryFee) {
        this.matchEntryFee = matchEntryFee;
    }
}
