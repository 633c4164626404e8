/*
 * Night Mode screen, titled from the cached nightModeCardTitle or else "Night Mode".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoNightModeTournament; see PlainTournamentActivity.
 */
public class MainActivity_NightModeTournament extends PlainTournamentActivity {

    public MainActivity_NightModeTournament() {
        super("nightModeCardTitle", "Night Mode");
    }
}
