/*
 * Free Match screen, titled from the cached freeMatchCardTitle or else "Free Match".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoFreeMatchTournament; see PlainTournamentActivity.
 */
public class MainActivity_FreeMatchTournament extends PlainTournamentActivity {

    public MainActivity_FreeMatchTournament() {
        super("freeMatchCardTitle", "Free Match");
    }
}
