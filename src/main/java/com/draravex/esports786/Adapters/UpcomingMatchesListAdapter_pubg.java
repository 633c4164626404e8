package com.draravex.esports786.Adapters;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Upcoming PUBG matches: the same cards, dialogs and joining flow as the Pro Guns adapter, on the
 * UpComingMatches_PUBG node.
 */
public class UpcomingMatchesListAdapter_pubg extends UpcomingMatchesListAdapter_proguns {

    public UpcomingMatchesListAdapter_pubg(@NonNull FirebaseRecyclerOptions<UpComingMatchesDataHolder> options, Activity activity) {
        super(options, activity);
        // Runs after super(), so only code that reads gameNode after construction sees this node.
        gameNode = "UpComingMatches_PUBG";
    }
}
