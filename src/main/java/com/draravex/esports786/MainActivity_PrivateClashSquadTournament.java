/*
 * Private Clash Squad screen, titled from the cached privateClashSquadCardTitle or else "Private
 * Clash Squad".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoPrivateClashSquadTournament; see PlainTournamentActivity.
 */
public class MainActivity_PrivateClashSquadTournament extends PlainTournamentActivity {

    public MainActivity_PrivateClashSquadTournament() {
        super("privateClashSquadCardTitle", "Private Clash Squad");
    }
}
