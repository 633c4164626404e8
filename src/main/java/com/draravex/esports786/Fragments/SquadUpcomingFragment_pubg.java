/*
 * Displays the PUBG squad matches stored under UpComingMatches_PUBG/SquadMatches as a list,
 * toggling between a progress bar, the list and an empty-state layout. onViewCreated attaches a
 * value listener on the parent node that only sets visibility, and a FirebaseUI adapter on the
 * SquadMatches child that fills the rows. onDestroyView removes the listener and stops the
 * adapter, so each view lifetime has one of each. The onStart and onResume pair uses
 * checkedOnStart so that one connection check runs per return to the foreground.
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

public class SquadUpcomingFragment_pubg extends Fragment {

    LinearLayout notFoundLayout;
     ProgressBar progressBar;
    RecyclerView recyclerView;
    FirebaseDatabase firebaseDatabase;
    UpcomingMatchesListAdapter_pubg upcomingMatchesListAdapter;
    DatabaseReference databaseReference;
    /**
     * Kept for removal in onDestroyView. It is nulled afterwards, so a second removal is skipped.
     */
    ValueEventListener upcomingListener;
    /**
     * Set by onStart and cleared by each onResume, so it is true only for the resume that directly
     * follows a start.
     */
    boolean checkedOnStart;


    public SquadUpcomingFragment_pubg() {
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
        View view =  inflater.inflate(R.layout.fragment_squad_upcoming_pubg, container, false);

        // The visibility callback attached in onViewCreated uses these three views, so they must
        // be assigned before it can fire.
        recyclerView = view.findViewById(R.id.recyclerView_squadUpcomingFragment);
        progressBar = view.findViewById(R.id.progressBar_squadUpcomingFragment);
        notFoundLayout = view.findViewById(R.id.notFoundLayout_squadUpcomingFragment);

        // Stored for use by onViewCreated and onDestroyView, which both run after onCreateView.
        firebaseDatabase = FirebaseDatabase.getInstance();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The listener is assigned to upcomingListener inside the argument expression, so the
        // field holds it before the call attaches it. It watches the whole UpComingMatches_PUBG
        // node, so changes outside SquadMatches also trigger it.
        firebaseDatabase.getReference("UpComingMatches_PUBG")
                .addValueEventListener(upcomingListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // exists() is false when SquadMatches has no data, and the not-found
                        // layout is then shown. For example, a PUBG node whose SquadMatches child
                        // is removed switches to notFoundLayout. Either branch hides the progress
                        // bar once the first answer arrives.
                        if (snapshot.child("SquadMatches").exists()){
                            progressBar.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }else {
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A failed read shows only this toast and leaves the views as they were.
                        Toast.makeText(getActivity(),"Something went wrong -- Squad Upcoming Matches",Toast.LENGTH_SHORT).show();
                    }
                });

        try {
            // The adapter queries SquadMatches itself, so each child there becomes one row mapped
            // to UpComingMatchesDataHolder.
            databaseReference = firebaseDatabase.getReference("UpComingMatches_PUBG").child("SquadMatches");

            FirebaseRecyclerOptions<UpComingMatchesDataHolder> options = new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                    .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                    .build();

            upcomingMatchesListAdapter = new UpcomingMatchesListAdapter_pubg(options, getActivity());

            // A layout manager is required before the RecyclerView lays out any rows.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);
            // Attaches the adapter's own listener, which stays active until stopListening in
            // onDestroyView.
            upcomingMatchesListAdapter.startListening();

        }catch (Exception e){
            // Exceptions from the setup above are reported only by a toast. The adapter may then
            // be null, which onDestroyView guards against.
            Toast.makeText(getActivity(),e.getMessage().toString(),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        if (upcomingListener != null) {
            // Detached through a new reference to the same path the listener was added on.
            firebaseDatabase.getReference("UpComingMatches_PUBG").removeEventListener(upcomingListener);
            upcomingListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            // Stops the row listener. A new view creates and starts a fresh adapter.
            upcomingMatchesListAdapter.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set first so that the onResume that follows this start skips its own check.
        checkedOnStart = true;

        // This check runs on every start and on a resume without a start. With no connection it
        // launches InternetErrorActivity.
        if (!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: at first display, onStart checks and sets the flag, and onResume skips the
        // check and clears the flag. On a later resume with no start, as after a dialog, the flag
        // is false and the check runs here.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
        // Cleared so that only a resume with no start before it checks on its own.
        checkedOnStart = false;
    }
}
