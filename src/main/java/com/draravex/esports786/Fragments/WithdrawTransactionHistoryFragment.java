/*
 * Reuses the deposit history screen for withdrawals. The constructor body runs after the
 * superclass constructor, so its values for the layout, view ids, database node, date key and
 * labels replace any the deposit screen set there. newAdapter then turns the query the inherited
 * code builds into withdrawal rows.
 */
package com.draravex.esports786.Fragments;

import com.draravex.esports786.Adapters.WithdrawalHistoryListAdapter;
import com.draravex.esports786.DataHolder.WithdrawalHistoryDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

/**
 * Shows the signed-in account's withdrawal requests (Accounts/{mobile}/WithdrawalHistory), newest on top:
 * DepositTransactionHistoryFragment's list on this node, layout and adapter.
 */
public class WithdrawTransactionHistoryFragment extends DepositTransactionHistoryFragment {

    /**
     * Every field set here is inherited; the inherited list, progress and empty-state code reads
     * them, so a new id must exist in fragment_withdraw_transaction_history.
     */
    public WithdrawTransactionHistoryFragment() {
        layout = R.layout.fragment_withdraw_transaction_history;
        listId = R.id.recyclerView_withdrawalHistory;
        progressId = R.id.progressbar_withdrawalHistory;
        emptyId = R.id.withdrawalHistoryNotFoundLayout;
        historyNode = "WithdrawalHistory";
        dateKey = "withdrawalDate";
        historyName = "withdrawal history";
        historyTitle = "Withdrawal History";
    }

    /**
     * Each child under the query is read as a WithdrawalHistoryDataHolder and bound by
     * WithdrawalHistoryListAdapter; the inherited code decides when the adapter starts and stops
     * listening.
     */
    @Override
    FirebaseRecyclerAdapter<?, ?> newAdapter(Query query) {
        return new WithdrawalHistoryListAdapter(new FirebaseRecyclerOptions.Builder<WithdrawalHistoryDataHolder>()
                .setQuery(query, WithdrawalHistoryDataHolder.class).build());
    }
}
