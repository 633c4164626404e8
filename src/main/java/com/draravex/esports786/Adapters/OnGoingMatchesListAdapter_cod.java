package com.draravex.esports786.Adapters;

import androidx.annotation.NonNull;

import com.draravex.esports786.DataHolder.OnGoingMatchesDataHolder;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Same card as the PUBG one; the fragment's query picks the game's OnGoingMatches node.
 */
public class OnGoingMatchesListAdapter_cod extends OnGoingMatchesListAdapter_pubg {

    /**
     * Passes the options on unchanged; all binding comes from the PUBG adapter.
     */
    public OnGoingMatchesListAdapter_cod(@NonNull FirebaseRecyclerOptions<OnGoingMatchesDataHolder> options) {
        super(options);
    }
}
