/*
 * Wraps one participant's game ID in a mutable String field; the no-argument constructor leaves it
 * null until setGameId fills it.
 */
package com.draravex.esports786.DataHolder;

public class ParticipantsListDataHolder {
    String gameId;

    public ParticipantsListDataHolder(String gameId) {
        this.gameId = gameId;
    }

    public ParticipantsListDataHolder() {
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
