/*
 * Shows the logged-in account's deposit history as a live list read from the realtime database at
 * Accounts/<mobileNumber>/<historyNode>, ordered by dateKey. A value listener on the account node
 * chooses between the list and the empty layout. The first time the history child exists, that
 * listener builds the FirebaseUI adapter through newAdapter, which is the one place the row type
 * is chosen. The fields hold the layout, view ids, node and message text, so the whole flow can be
 * reused with other values. Adapter listening follows onStart and onStop, and onDestroyView
 * detaches the account listener and drops the adapter.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.DepositHistoryListAdapter;
import com.draravex.esports786.DataHolder.DepositHistoryDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.LoginActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class DepositTransactionHistoryFragment extends Fragment {

    RecyclerView depositRecyclerView;
    /**
     * Null until the history child is first seen; onStart, onStop and the account listener all
     * test it for null, and onDestroyView resets it.
     */
    FirebaseRecyclerAdapter<?, ?> depositHistoryListAdapter;
    FirebaseDatabase firebaseDatabase;
    ProgressBar progressBar;
    LinearLayout emptyDepositHistoryLayout;

    SharedPreferences accountPref;
    DatabaseReference accountRef;
    /**
     * Kept with accountRef so onDestroyView can detach it; stays null when the login branch
     * returns early, leaving nothing to remove.
     */
    ValueEventListener accountListener;
    /**
     * Set by onStart and cleared by onResume, so a start followed by a resume checks the
     * connection once, while a resume after a pause alone still checks it.
     */
    boolean checkedOnStart;
    // the history listed; WithdrawTransactionHistoryFragment extends this one with its own
    int layout = R.layout.fragment_deposit_transaction_history, listId = R.id.recyclerView_depositHistory,
            progressId = R.id.progressbar_depositHistory, emptyId = R.id.depositHistoryNotFoundLayout;
    /**
     * historyNode is both the child tested for existence and the path of the list query;
     * historyName and historyTitle only appear in toast text.
     */
    String historyNode = "DepositHistory", dateKey = "depositDate", historyName = "deposit history",
            historyTitle = "Deposit History";

    public DepositTransactionHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);

        depositRecyclerView = rootView.findViewById(listId);
        progressBar = rootView.findViewById(progressId);
        emptyDepositHistoryLayout = rootView.findViewById(emptyId);

        firebaseDatabase = FirebaseDatabase.getInstance();

        // SharedPreferences
        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // A null and an empty number are treated alike: both mean no one is logged in.
        String mobileNumber = accountPref.getString("mobileNumber", null);

        if (mobileNumber == null || mobileNumber.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please log in to view " + historyName, Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            // Returns before any query or listener exists, so the adapter and accountListener stay
            // null and the lifecycle methods below skip their work.
            return rootView;
        }

        // Built outside the listener so the adapter is created from this one ordered query.
        Query query = firebaseDatabase.getReference("Accounts")
                .child(mobileNumber)
                .child(historyNode)
                .orderByChild(dateKey);

        try {
            // Listen on the account node and check for a DepositHistory child
            accountRef = firebaseDatabase.getReference("Accounts")
                    .child(mobileNumber);
            // Listens on the whole account node rather than on the history child, so it fires
            // again whenever anything under the account changes; the rows themselves are kept
            // current by the adapter, not by this listener.
            accountListener = accountRef
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.child(historyNode).exists()) {
                                progressBar.setVisibility(View.GONE);
                                emptyDepositHistoryLayout.setVisibility(View.GONE);
                                depositRecyclerView.setVisibility(View.VISIBLE);

                                // The adapter already follows the query, so it is built once.
                                if (depositHistoryListAdapter != null) {
                                    return;
                                }

                                // The adapter is built, attached, given its layout manager and
                                // then started, in that order.
                                depositHistoryListAdapter = newAdapter(query);
                                depositRecyclerView.setAdapter(depositHistoryListAdapter);

                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                // Together these two settings draw the query's last item, the one
                                // with the greatest dateKey value, at the top.
                                linearLayoutManager.setReverseLayout(true);
                                linearLayoutManager.setStackFromEnd(true);
                                depositRecyclerView.setLayoutManager(linearLayoutManager);

                                // Started here because onStart may already have run while the
                                // adapter was still null; later onStart calls restart it after an
                                // onStop.
                                depositHistoryListAdapter.startListening();
                            } else {
                                // Reached whenever the history child is absent, including after it
                                // is removed; an adapter built earlier is left in place but
                                // hidden.
                                progressBar.setVisibility(View.GONE);
                                depositRecyclerView.setVisibility(View.GONE);
                                emptyDepositHistoryLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // On a cancelled read the empty layout is shown together with the
                            // database error message.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "Error fetching " + historyName + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            emptyDepositHistoryLayout.setVisibility(View.VISIBLE);
                            depositRecyclerView.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            // Covers exceptions while creating the account reference or adding the listener; the
            // screen falls back to the empty layout.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Something went wrong - " + historyTitle + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            emptyDepositHistoryLayout.setVisibility(View.VISIBLE);
            depositRecyclerView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Returns the adapter for the given query, which arrives already ordered by dateKey; a
     * subclass can override this to supply a different adapter and row type while keeping the flow
     * above.
     */
    FirebaseRecyclerAdapter<?, ?> newAdapter(Query query) {
        return new DepositHistoryListAdapter(new FirebaseRecyclerOptions.Builder<DepositHistoryDataHolder>()
                .setQuery(query, DepositHistoryDataHolder.class).build());
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        // When offline the user is sent to InternetErrorActivity and the adapter is not restarted.
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        } else if (depositHistoryListAdapter != null) {
            depositHistoryListAdapter.startListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        // Cleared so that the next resume not preceded by a start, such as one after a pause
        // alone, runs the check.
        checkedOnStart = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (depositHistoryListAdapter != null) {
            // Pairs with startListening in onStart so no updates are delivered while the fragment
            // is stopped.
            depositHistoryListAdapter.stopListening();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (accountListener != null) {
            // accountListener is non-null only after accountRef was set, because both are assigned
            // in the same try block.
            accountRef.removeEventListener(accountListener);
            accountListener = null;
        }
        // Dropped so that a recreated view, whose new listener sees a null adapter, builds a fresh
        // adapter for its new RecyclerView.
        depositHistoryListAdapter = null;
    }
}
