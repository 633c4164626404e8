/*
 * Lists the user's coin-sharing history, or shows an empty-state layout when there is none.
 * onCreateView registers a lasting listener on the whole account node named by the stored mobile
 * number. Each change under that node decides which view is shown and, when history exists,
 * replaces the list adapter with a new one bound to the history query. onDestroyView removes that
 * listener and stops the adapter, and onStart and onResume share a flag so the internet check runs
 * once per return to the screen.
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

import com.draravex.esports786.Adapters.CoinSharingHistoryListAdapter;
import com.draravex.esports786.DataHolder.CoinSharingHistoryDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class CoinSharingTransactionHistoryFragment extends Fragment {

    RecyclerView depositRecyclerView;
    LinearLayout emptyDepositHistoryLayout;
    FirebaseDatabase firebaseDatabase;
    SharedPreferences accountPref;
    ProgressBar progressBar;
    CoinSharingHistoryListAdapter coinSharingHistoryListAdapter;
    /**
     * Kept so the same listener object can be removed in onDestroyView.
     */
    ValueEventListener accountValueListener;
    /**
     * Set by onStart and cleared by onResume, so the connection check is not repeated when
     * onResume directly follows onStart.
     */
    boolean checkedOnStart;

    public CoinSharingTransactionHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_coin_sharing_transaction_history, container, false);

        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        depositRecyclerView = rootView.findViewById(R.id.recyclerView_coinSharingHistory);
        progressBar = rootView.findViewById(R.id.progressbar_coinSharingHistory);
        emptyDepositHistoryLayout = rootView.findViewById(R.id.coinSharingHistoryNotFoundLayout);

        firebaseDatabase = FirebaseDatabase.getInstance();

        // Entries come back in ascending order of their sharingDate child; the layout manager
        // below reverses them for display.
        Query query = firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber",null))
                .child("CoinSharingHistory")
                .orderByChild("sharingDate");

        try {
            // The listener watches the whole account node, not just CoinSharingHistory, so a
            // change to any child of the account runs onDataChange again and rebuilds the adapter.
            firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber",null)).addValueEventListener(accountValueListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.child("CoinSharingHistory").exists()){
                        progressBar.setVisibility(View.GONE);
                        emptyDepositHistoryLayout.setVisibility(View.GONE);
                        depositRecyclerView.setVisibility(View.VISIBLE);

                        FirebaseRecyclerOptions<CoinSharingHistoryDataHolder> firebaseRecyclerOptions = new FirebaseRecyclerOptions
                                .Builder<CoinSharingHistoryDataHolder>().setQuery(query, CoinSharingHistoryDataHolder.class).build();
                        // The previous adapter is stopped before it is replaced, so it no longer
                        // receives query updates alongside the new one.
                        if (coinSharingHistoryListAdapter != null) {
                            coinSharingHistoryListAdapter.stopListening();
                        }
                        coinSharingHistoryListAdapter = new CoinSharingHistoryListAdapter(firebaseRecyclerOptions);

                        depositRecyclerView.setAdapter(coinSharingHistoryListAdapter);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        // Reverse layout combined with stack-from-end puts the last item of the
                        // ascending query at the top, so the entry with the largest sharingDate is
                        // shown first.
                        linearLayoutManager.setReverseLayout(true);
                        linearLayoutManager.setStackFromEnd(true);
                        depositRecyclerView.setLayoutManager(linearLayoutManager);
                        coinSharingHistoryListAdapter.startListening();
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        depositRecyclerView.setVisibility(View.GONE);
                        emptyDepositHistoryLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(getActivity(),error.getDetails(),Toast.LENGTH_SHORT).show();

                }
            });
        }
        catch (Exception e){
            // Only exceptions thrown while the listener is being registered land here; errors the
            // database reports later arrive in onCancelled instead.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Something went wrong - Deposit History", Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed from a reference built from the same stored number and then
        // cleared. The adapter is stopped and dropped, so a recreated view starts without one.
        if (accountValueListener != null) {
            firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber",null)).removeEventListener(accountValueListener);
            accountValueListener = null;
        }
        if (coinSharingHistoryListAdapter != null) {
            coinSharingHistoryListAdapter.stopListening();
            coinSharingHistoryListAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        //Check Internet Connection
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Check Internet Connection
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }
}
