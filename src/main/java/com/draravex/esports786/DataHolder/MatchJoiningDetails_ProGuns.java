/*
 * Holds one join record: the joining account number, its game UID, and two String arrays for
 * teammates' UIDs and teammates' account numbers.
 */
package com.draravex.esports786.DataHolder;

public class MatchJoiningDetails_ProGuns {
    String accountNumber;
    String gameUid;
    /**
     * The arrays are stored and returned by reference, so a write to an array a caller holds shows
     * up in this object too.
     */
    String[] teammateUids;
    String[] teammateAccountNumbers;

    public MatchJoiningDetails_ProGuns() {
    }

    /**
     * Takes the account first and the game UID second; the two teammate arrays are kept
     * independently, with no check on their lengths or on null, so any pairing by index between
     * them is up to the callers.
     */
    public MatchJoiningDetails_ProGuns(String accountNumber, String gameUid, String[] teammateUids, String[] teammateAccountNumbers) {
        this.accountNumber = accountNumber;
        this.gameUid = gameUid;
        this.teammateUids = teammateUids;
        this.teammateAccountNumbers = teammateAccountNumbers;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getGameUid() {
        return gameUid;
    }

    public void setGameUid(String gameUid) {
        this.gameUid = gameUid;
    }

    public String[] getTeammateUids() {
        return teammateUids;
    }

    public void setTeammateUids(String[] teammateUids) {
        this.teammateUids = teammateUids;
    }

    public String[] getTeammateAccountNumbers() {
        return teammateAccountNumbers;
    }

    public void setTeammateAccountNumbers(String[] teammateAccountNumbers) {
        this.teammateAccountNumbers = teammateAccountNumbers;
    }
}
