/*
 * Private Lone Wolf screen, titled from the cached privateLoneWolfCardTitle or else "Private Lone
 * Wolf".
 */
package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoPrivateLoneWolfTournament; see PlainTournamentActivity.
 */
public class MainActivity_PrivateLoneWolfTournament extends PlainTournamentActivity {

    public MainActivity_PrivateLoneWolfTournament() {
        super("privateLoneWolfCardTitle", "Private Lone Wolf");
    }
}
