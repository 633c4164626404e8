/*
 * Low Entry screen, titled from the cached lowEntryCardTitle or else "Low Entry".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoLowEntryTournament; see PlainTournamentActivity.
 */
public class MainActivity_LowEntryTournament extends PlainTournamentActivity {

    public MainActivity_LowEntryTournament() {
        super("lowEntryCardTitle", "Low Entry");
    }
}
