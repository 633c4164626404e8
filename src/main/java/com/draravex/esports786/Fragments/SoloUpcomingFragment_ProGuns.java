package com.draravex.esports786.Fragments;

import com.draravex.esports786.Adapters.UpcomingMatchesListAdapter_proguns;
import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Lists the upcoming solo matches stored under "UpComingMatches_ProGuns/SoloMatches", or a not-found layout when that
 * node is absent: SoloUpcomingFragment_Cod's list on this game's node and adapter.
 */
public class SoloUpcomingFragment_ProGuns extends SoloUpcomingFragment_Cod {

    public SoloUpcomingFragment_ProGuns() {
        // Set in the constructor, before any lifecycle method runs; matchesNode keeps the value
        // the parent gives it.
        upcomingNode = "UpComingMatches_ProGuns";
    }

    @Override
    FirebaseRecyclerAdapter<UpComingMatchesDataHolder, ?> newAdapter(FirebaseRecyclerOptions<UpComingMatchesDataHolder> options) {
        // getActivity() is read when the adapter is built, so this must run while the fragment is
        // attached.
        return new UpcomingMatchesListAdapter_proguns(options, getActivity());
    }
}
