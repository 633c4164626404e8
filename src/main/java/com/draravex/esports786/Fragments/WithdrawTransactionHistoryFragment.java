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

import com.draravex.esports786.Adapters.WithdrawalHistoryListAdapter;
import com.draravex.esports786.DataHolder.WithdrawalHistoryDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.LoginActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Shows the signed-in account's withdrawal requests (Accounts/{mobile}/WithdrawalHistory),
 * switching between a spinner, the list and an empty-state layout.
 */
public class WithdrawTransactionHistoryFragment extends Fragment {

    RecyclerView withdrawalRecyclerView;
    WithdrawalHistoryListAdapter withdrawalHistoryListAdapter;
    FirebaseDatabase firebaseDatabase;
    ProgressBar progressBar;
    LinearLayout emptyWithdrawalHistoryLayout;

    SharedPreferences accountPref;

    public WithdrawTransactionHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_withdraw_transaction_history, container, false);

        withdrawalRecyclerView = rootView.findViewById(R.id.recyclerView_withdrawalHistory);
        progressBar = rootView.findViewById(R.id.progressbar_withdrawalHistory);
        emptyWithdrawalHistoryLayout = rootView.findViewById(R.id.withdrawalHistoryNotFoundLayout);

        firebaseDatabase = FirebaseDatabase.getInstance();

        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        String mobileNumber = accountPref.getString("mobileNumber", null);

        if (mobileNumber == null || mobileNumber.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please log in to view withdrawal history", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return rootView;
        }

        Query query = firebaseDatabase.getReference("Accounts")
                .child(mobileNumber)
                .child("WithdrawalHistory")
                .orderByChild("withdrawalDate");

        try {
            firebaseDatabase.getReference("Accounts")
                    .child(mobileNumber)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.child("WithdrawalHistory").exists()) {
                                progressBar.setVisibility(View.GONE);
                                emptyWithdrawalHistoryLayout.setVisibility(View.GONE);
                                withdrawalRecyclerView.setVisibility(View.VISIBLE);

                                FirebaseRecyclerOptions<WithdrawalHistoryDataHolder> firebaseRecyclerOptions =
                                        new FirebaseRecyclerOptions.Builder<WithdrawalHistoryDataHolder>()
                                                .setQuery(query, WithdrawalHistoryDataHolder.class)
                                                .build();

                                withdrawalHistoryListAdapter = new WithdrawalHistoryListAdapter(firebaseRecyclerOptions);
                                withdrawalRecyclerView.setAdapter(withdrawalHistoryListAdapter);

                                // Newest request on top, as in the deposit history.
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                linearLayoutManager.setReverseLayout(true);
                                linearLayoutManager.setStackFromEnd(true);
                                withdrawalRecyclerView.setLayoutManager(linearLayoutManager);

                                withdrawalHistoryListAdapter.startListening();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                withdrawalRecyclerView.setVisibility(View.GONE);
                                emptyWithdrawalHistoryLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "Error fetching withdrawal history: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            emptyWithdrawalHistoryLayout.setVisibility(View.VISIBLE);
                            withdrawalRecyclerView.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Something went wrong - Withdrawal History: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            emptyWithdrawalHistoryLayout.setVisibility(View.VISIBLE);
            withdrawalRecyclerView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        } else if (withdrawalHistoryListAdapter != null) {
            withdrawalHistoryListAdapter.startListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (withdrawalHistoryListAdapter != null) {
            withdrawalHistoryListAdapter.stopListening();
        }
    }
}
