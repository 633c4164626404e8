/*
 * Shows upcoming Free Fire duo matches from the realtime database. Two listeners share the work: a
 * value listener on the UpComingMatches_FreeFire node switches between the list, the progress bar
 * and the not-found layout depending on whether its DuoMatches child exists, and a FirebaseUI
 * adapter on UpComingMatches_FreeFire/DuoMatches fills the rows. Both are attached in
 * onViewCreated and released in onDestroyView. onStart and onResume share checkedOnStart so the
 * connection is checked on each start, and on a resume that follows no start.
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

import com.draravex.esports786.Adapters.UpcomingMatchesListAdapter_freefire;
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

public class DuoUpcomingFragment_FreeFire extends Fragment {


    RecyclerView recyclerView;
    UpcomingMatchesListAdapter_freefire upcomingMatchesListAdapter;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    ProgressBar progressBar;
    LinearLayout notFoundLayout;
    /**
     * Assigned in the same expression that attaches it, so onDestroyView can detach it.
     */
    ValueEventListener duoMatchesListener;
    /**
     * True between onStart and the next onResume, which then skips its own check and clears the
     * flag.
     */
    boolean checkedOnStart;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_duo_upcoming__free_fire, container, false);



        recyclerView = rootView.findViewById(R.id.recyclerView_duoUpcomingFragment);
        progressBar = rootView.findViewById(R.id.progressBar_duoUpcomingFragment);
        notFoundLayout = rootView.findViewById(R.id.notFoundLayout_duoUpcomingFragment);

        // Obtained here because onViewCreated, which runs after this method returns, uses it.
        firebaseDatabase = FirebaseDatabase.getInstance();

        return rootView;
    }




    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firebaseDatabase.getReference("UpComingMatches_FreeFire")
                .addValueEventListener(duoMatchesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // The progress bar is hidden in both branches, so it shows until the first
                        // result arrives.
                        if(snapshot.child("DuoMatches").exists()) {
                            progressBar.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        else{
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        // Only a toast; the progress bar and list visibility stay as they were.
                        Toast.makeText(getActivity(), "Something went wrong -- Duo Upcoming Matches", Toast.LENGTH_SHORT).show();

                    }
                });


        try {
            databaseReference = firebaseDatabase.getReference("UpComingMatches_FreeFire").child("DuoMatches");

            FirebaseRecyclerOptions<UpComingMatchesDataHolder> firebaseRecyclerOptions =
                    new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                            .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                            .build();

            // The adapter receives the hosting activity alongside the options.
            upcomingMatchesListAdapter = new UpcomingMatchesListAdapter_freefire(firebaseRecyclerOptions, getActivity());

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);

            // Listens from here until onDestroyView, independent of onStart and onStop.
            upcomingMatchesListAdapter.startListening();

        }catch (Exception e){
            // An exception while building the options or adapter is shown as a toast with its
            // message.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }



    }



    @Override
    public void onDestroyView() {
        // Both listeners are released before super.onDestroyView, and the field is nulled so a
        // second call skips removal.
        if (duoMatchesListener != null) {
            firebaseDatabase.getReference("UpComingMatches_FreeFire").removeEventListener(duoMatchesListener);
            duoMatchesListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            upcomingMatchesListAdapter.stopListening();
        }
        super.onDestroyView();
    }



    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        // Checked on start, and on a resume without a start; when offline the user is sent to
        // InternetErrorActivity.
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        // Skipped when onStart has just checked; a resume after a pause alone checks here.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }
}
