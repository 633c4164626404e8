/*
 * High Entry screen, titled from the cached highEntryCardTitle or else "High Entry".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoHighEntryTournament; see PlainTournamentActivity.
 */
public class MainActivity_HighEntryTournament extends PlainTournamentActivity {

    public MainActivity_HighEntryTournament() {
        super("highEntryCardTitle", "High Entry");
    }
}
