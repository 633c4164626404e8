/*
 * Pairs a game ID with an account number as two mutable String fields, with nothing validated or
 * derived.
 */
package com.draravex.esports786.DataHolder;

public class MatchJoiningDetails {
    String gameId;
    String accountNumber;

    /**
     * Leaves both fields null; setGameId and setAccountNumber must be called to fill them.
     */
    public MatchJoiningDetails() {
    }

    public MatchJoiningDetails(String gameId, String accountNumber) {
        this.gameId = gameId;
        this.accountNumber = accountNumber;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
