/*
 * Displays duo matches from UpComingMatches_PUBG/DuoMatches, showing a progress bar until the
 * first answer and a not-found layout when there are none. onViewCreated registers a value
 * listener on the UpComingMatches_PUBG node for visibility and starts a FirebaseUI adapter on its
 * DuoMatches child for the rows. onDestroyView detaches the listener, stops the adapter and drops
 * both references. onStart and onResume test the connection through the shared checkedOnStart
 * flag, launching InternetErrorActivity when offline.
 */
package com.draravex.esports786.Fragments;

import android.content.Intent;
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

import com.draravex.esports786.Adapters.UpcomingMatchesListAdapter_pubg;
import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class DuoUpcomingFragment_pubg extends Fragment {

    RecyclerView recyclerView;
    DatabaseReference databaseReference;
    FirebaseDatabase firebaseDatabase;
    UpcomingMatchesListAdapter_pubg upcomingMatchesListAdapter;
    ProgressBar progressBar;
    LinearLayout notFoundLayout;
    /**
     * The listener returned by addValueEventListener, kept for removal in onDestroyView.
     */
    ValueEventListener matchesListener;
    /**
     * Lives only from onStart to the next onResume, which clears it.
     */
    boolean checkedOnStart;

    public DuoUpcomingFragment_pubg() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_duo_upcoming_pubg, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView_duoUpcomingFragment);
        progressBar = rootView.findViewById(R.id.progressBar_duoUpcomingFragment);
        notFoundLayout = rootView.findViewById(R.id.notFoundLayout_duoUpcomingFragment);
        firebaseDatabase = FirebaseDatabase.getInstance();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        matchesListener = firebaseDatabase.getReference("UpComingMatches_PUBG")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The parent-node snapshot is tested for the DuoMatches child; any change
                        // elsewhere under UpComingMatches_PUBG also triggers this check.
                        if (snapshot.child("DuoMatches").exists()){
                            progressBar.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Both branches hide the progress bar, so it shows only before the
                            // first snapshot.
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(getActivity(), "Something went wrong -- Duo Upcoming Matches", Toast.LENGTH_SHORT).show();
                    }
                });

        // If anything in this block throws, the toast shows the exception message and the
        // remaining steps are skipped.
        try {
            databaseReference = firebaseDatabase.getReference("UpComingMatches_PUBG")
                    .child("DuoMatches");
            FirebaseRecyclerOptions<UpComingMatchesDataHolder> firebaseRecyclerOptions =
                    new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                            .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                            .build();
            // A fresh adapter is built for each new view, which is why onDestroyView can drop the
            // old one.
            upcomingMatchesListAdapter = new UpcomingMatchesListAdapter_pubg(firebaseRecyclerOptions, getActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);
            // Rows start loading only after this call; onDestroyView stops it.
            upcomingMatchesListAdapter.startListening();

        }catch (Exception e){
            Toast.makeText(getActivity(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        // A failed check shows a toast and opens InternetErrorActivity on top. Because this runs
        // on every start, returning while still offline opens it again.
        if (!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on a resume without a start: onStart has just checked otherwise.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        // Cleared so that a pause followed by a resume without onStart checks here.
        checkedOnStart = false;
    }

    @Override
    public void onDestroyView() {
        // Here the superclass runs first, and only then is the listener removed and the adapter
        // stopped.
        super.onDestroyView();
        if (matchesListener != null) {
            // Removed through a new reference to the same path it was added on.
            firebaseDatabase.getReference("UpComingMatches_PUBG").removeEventListener(matchesListener);
            matchesListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            upcomingMatchesListAdapter.stopListening();
            // Dropped because onViewCreated builds a new adapter for the next view; a repeat call
            // then skips stopListening.
            upcomingMatchesListAdapter = null;
        }
    }

}
