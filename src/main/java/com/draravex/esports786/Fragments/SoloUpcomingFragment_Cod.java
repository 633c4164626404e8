/*
 * Shows a live list of upcoming matches from a Realtime Database child and switches between a
 * spinner, the list and an empty-state layout. onCreateView inflates the layout and looks up the
 * three views. onViewCreated then attaches two things: a value listener on the parent node that
 * sets visibility only from whether the matches child exists, and a FirebaseUI recycler adapter
 * that streams that child's entries into rows. onDestroyView detaches both, so each view lifetime
 * pairs one attach with one detach. onStart and onResume share a flag so the connectivity check
 * runs once each time the fragment comes to the foreground.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.UpcomingMatchesListAdapter_cod;
import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SoloUpcomingFragment_Cod extends Fragment {

    RecyclerView recyclerView;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    /**
     * Typed with a wildcard holder so newAdapter can return any FirebaseRecyclerAdapter built on
     * the same options; kept in a field so onDestroyView can stop it.
     */
    FirebaseRecyclerAdapter<UpComingMatchesDataHolder, ?> upcomingMatchesListAdapter;
    ProgressBar progressBar;
    LinearLayout notFoundLayout;
    /**
     * Holds the exact instance registered in onViewCreated, so it can be removed from the same
     * parent reference in onDestroyView; it is null once removed.
     */
    ValueEventListener upcomingListener;
    // the matches listed; the other games' upcoming lists extend this one with their own
    String upcomingNode = "UpComingMatches_COD", matchesNode = "SoloMatches";
    /**
     * Set by onStart and cleared by onResume, it tells onResume whether the connectivity check has
     * just run in this pass to the foreground.
     */
    boolean checkedOnStart;

    public SoloUpcomingFragment_Cod() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solo_upcoming_cod, container, false);

        //hooks
        recyclerView = view.findViewById(R.id.recyclerView_soloUpcomingFragment);
        progressBar = view.findViewById(R.id.progressBar_soloUpcomingFragment);
        notFoundLayout = view.findViewById(R.id.notFoundLayout_soloUpcomingFragment);

        //init
        firebaseDatabase = FirebaseDatabase.getInstance();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Watches the whole parent node rather than the matches child, so any change beneath it
        // reruns this callback; the first callback hides the progress bar whichever branch runs.
        upcomingListener = firebaseDatabase.getReference(upcomingNode)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Visibility depends only on whether the child exists: an existing child
                        // shows the list, and a missing one shows the empty-state layout.
                        if (snapshot.child(matchesNode).exists()) {
                            //show recyclerview
                            progressBar.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            //show not found layout
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On cancellation no visibility changes, so a spinner still showing stays
                        // up alongside the message.
                        Toast.makeText(getActivity(), "Something went wrong -- Solo Upcoming Matches", Toast.LENGTH_SHORT).show();
                    }
                });

        try {
            // Points at the same path the value listener tests, so the adapter's rows and the
            // list-or-empty choice stay consistent.
            databaseReference = firebaseDatabase.getReference(upcomingNode).child(matchesNode);

            FirebaseRecyclerOptions<UpComingMatchesDataHolder> firebaseRecyclerOptions =
                    new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                            .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                            .build();
            upcomingMatchesListAdapter = newAdapter(firebaseRecyclerOptions);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);
            // Until startListening is called, the adapter is not attached to the query and shows
            // no rows; stopListening in onDestroyView balances it.
            upcomingMatchesListAdapter.startListening();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Package-visible and non-final so a subclass can supply a different adapter for the same
     * options; here it builds UpcomingMatchesListAdapter_cod with the hosting activity.
     */
    FirebaseRecyclerAdapter<UpComingMatchesDataHolder, ?> newAdapter(FirebaseRecyclerOptions<UpComingMatchesDataHolder> options) {
        return new UpcomingMatchesListAdapter_cod(options, getActivity());
    }

    @Override
    public void onDestroyView() {
        // Removes the listener from the same parent path it was added to; clearing the field keeps
        // a later call from removing it twice.
        if (upcomingListener != null) {
            firebaseDatabase.getReference(upcomingNode).removeEventListener(upcomingListener);
            upcomingListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            // Stops the adapter's query listener so database updates no longer reach a recycler
            // view that is being torn down.
            upcomingMatchesListAdapter.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the check so the onResume that follows right after skips a second check.
        checkedOnStart = true;
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), InternetErrorActivity.class);
            // Opens the error screen from the hosting activity; nothing here stops this fragment
            // or its listeners.
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a fresh start runs the check in onStart, and this test then sees the flag true
        // and skips; after a pause, onStart is not called, so the flag is false and the check runs
        // here.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), InternetErrorActivity.class);
            startActivity(intent);
        }
        // Cleared every time, so only the onResume that comes right after onStart is skipped.
        checkedOnStart = false;
    }
}
