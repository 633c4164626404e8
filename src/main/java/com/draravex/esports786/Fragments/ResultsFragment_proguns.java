/*
 * Points ResultsFragment_freefire's results list at the Pro Guns node. The constructor sets the
 * inherited node and card-title fields, and newAdapter supplies MatchResultListAdapter_proguns for
 * the rows.
 */
package com.draravex.esports786.Fragments;

import com.draravex.esports786.Adapters.MatchResultListAdapter_proguns;
import com.draravex.esports786.DataHolder.MatchResultsListDataHolder;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/** Lists "MatchResults_ProGuns": ResultsFragment_freefire's results list on this game's node and adapter. */
public class ResultsFragment_proguns extends ResultsFragment_freefire {

    public ResultsFragment_proguns() {
        // Java runs these assignments after the superclass constructor, so they replace whatever
        // ResultsFragment_freefire set.
        resultsNode = "MatchResults_ProGuns";
        cardTitleKey = "proGunsCardTitle";
    }

    @Override
    FirebaseRecyclerAdapter<MatchResultsListDataHolder, ?> newAdapter(FirebaseRecyclerOptions<MatchResultsListDataHolder> options) {
        return new MatchResultListAdapter_proguns(options);
    }
}
