/*
 * Points ResultsFragment_freefire's results list at the PUBG node. The constructor sets the
 * inherited node and card-title fields, and newAdapter supplies MatchResultListAdapter_pubg for
 * the rows.
 */
package com.draravex.esports786.Fragments;

import com.draravex.esports786.Adapters.MatchResultListAdapter_pubg;
import com.draravex.esports786.DataHolder.MatchResultsListDataHolder;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/** Lists "MatchResults_PUBG": ResultsFragment_freefire's results list on this game's node and adapter. */
public class ResultsFragment_pubg extends ResultsFragment_freefire {

    public ResultsFragment_pubg() {
        // Java runs these assignments after the superclass constructor, so they replace whatever
        // ResultsFragment_freefire set.
        resultsNode = "MatchResults_PUBG";
        cardTitleKey = "pubgCardTitle";
    }

    @Override
    FirebaseRecyclerAdapter<MatchResultsListDataHolder, ?> newAdapter(FirebaseRecyclerOptions<MatchResultsListDataHolder> options) {
        return new MatchResultListAdapter_pubg(options);
    }
}
