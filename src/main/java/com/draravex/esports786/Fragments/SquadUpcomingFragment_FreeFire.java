/*
 * Displays the Free Fire squad matches stored under UpComingMatches_FreeFire/SquadMatches as a
 * list, and switches between a progress bar, that list and an empty-state layout. onViewCreated
 * starts two Firebase listeners side by side. A value listener on the parent node only decides
 * which of the three views is visible, and a FirebaseUI adapter bound to the SquadMatches child
 * fills the rows. onDestroyView detaches both, so each view lifetime attaches them once. onStart
 * and onResume share the checkedOnStart flag so the connection check runs once each time the
 * fragment returns to the foreground.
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

public class SquadUpcomingFragment_FreeFire extends Fragment {

    LinearLayout notFoundLayout;
     ProgressBar progressBar;
    RecyclerView recyclerView;
    FirebaseDatabase firebaseDatabase;
    UpcomingMatchesListAdapter_freefire upcomingMatchesListAdapter;
    DatabaseReference databaseReference;
    /**
     * Kept so onDestroyView can remove this exact listener. It is set to null after removal, which
     * turns a second removal into a no-op.
     */
    ValueEventListener visibilityListener;
    /**
     * Set to true by onStart and cleared by every onResume, so it is true only during the resume
     * that directly follows a start.
     */
    boolean checkedOnStart;


    public SquadUpcomingFragment_FreeFire() {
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
        View view = inflater.inflate(R.layout.fragment_squad_upcoming_freefire, container, false);

        // onDataChange toggles these three views, so they must be found before onViewCreated
        // attaches the listener that can fire.
        recyclerView = view.findViewById(R.id.recyclerView_squadUpcomingFragment);
        progressBar = view.findViewById(R.id.progressBar_squadUpcomingFragment);
        notFoundLayout = view.findViewById(R.id.notFoundLayout_squadUpcomingFragment);

        // Stored in a field because onViewCreated and onDestroyView both build references from it,
        // and onCreateView always runs before either of them.
        firebaseDatabase = FirebaseDatabase.getInstance();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener watches the whole UpComingMatches_FreeFire node rather than just
        // SquadMatches, so a change anywhere under that node reruns the visibility check.
        // addValueEventListener returns the listener it was given, and that object is kept for
        // removal.
        visibilityListener = firebaseDatabase.getReference("UpComingMatches_FreeFire")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // exists() is false when SquadMatches holds no data. For example, an empty
                        // UpComingMatches_FreeFire node hides both the progress bar and the list
                        // and shows notFoundLayout. Both branches hide the progress bar, so it
                        // goes away on the first answer from the database.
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
                        // A failed read only shows a toast and changes no visibility, so the three
                        // views keep whatever state they had.
                        Toast.makeText(getActivity(),"Something went wrong -- Squad Upcoming Matches",Toast.LENGTH_SHORT).show();
                    }
                });

        try {
            // The adapter queries the SquadMatches child itself, so each direct child of that node
            // becomes one row, read into an UpComingMatchesDataHolder.
            databaseReference = firebaseDatabase.getReference("UpComingMatches_FreeFire").child("SquadMatches");

            FirebaseRecyclerOptions<UpComingMatchesDataHolder> options = new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                    .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                    .build();

            upcomingMatchesListAdapter = new UpcomingMatchesListAdapter_freefire(options, getActivity());

            // RecyclerView lays out no rows until it has a layout manager, so this is set before
            // the adapter starts delivering data.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);
            // startListening attaches the adapter's own database listener. It is paired with
            // stopListening in onDestroyView, so the adapter receives updates only while this view
            // exists.
            upcomingMatchesListAdapter.startListening();

        }catch (Exception e){
            // Any exception from building the options or the adapter is reported only by this
            // toast. upcomingMatchesListAdapter may then still be null, which the null check in
            // onDestroyView allows for.
            Toast.makeText(getActivity(),e.getMessage().toString(),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        if (visibilityListener != null) {
            // Removal uses a new reference to the same path the listener was added on.
            firebaseDatabase.getReference("UpComingMatches_FreeFire").removeEventListener(visibilityListener);
            visibilityListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            // Stops the row listener started in onViewCreated. The next view will build and start
            // a new adapter.
            upcomingMatchesListAdapter.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before the check so that the onResume that follows in the same trip to
        // the foreground skips a second check.
        checkedOnStart = true;

        // This check runs on every start and on a resume without a start. With no connection it
        // sends the user to InternetErrorActivity.
        if (!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: on first display, onStart sets the flag and checks, and onResume sees true and
        // skips. After a pause with no stop, such as a dialog over the activity, only onResume
        // runs, the flag is false, and the check runs here.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
        // Cleared here so that only a resume with no start before it does its own check.
        checkedOnStart = false;
    }
}
