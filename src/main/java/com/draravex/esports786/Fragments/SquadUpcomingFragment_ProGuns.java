/*
 * Displays the ProGuns squad matches stored under UpComingMatches_ProGuns/SquadMatches as a list,
 * and chooses between a progress bar, that list and a not-found layout. In onViewCreated, a value
 * listener on the parent node controls only visibility, while a FirebaseUI adapter over the
 * SquadMatches child supplies the rows. onDestroyView removes the listener and stops the adapter,
 * pairing each attach with one detach per view. The checkedOnStart flag links onStart and onResume
 * so that each return to the foreground performs one connection check.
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

import com.draravex.esports786.Adapters.UpcomingMatchesListAdapter_proguns;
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

public class SquadUpcomingFragment_ProGuns extends Fragment {

    LinearLayout notFoundLayout;
     ProgressBar progressBar;
    RecyclerView recyclerView;
    FirebaseDatabase firebaseDatabase;
    UpcomingMatchesListAdapter_proguns upcomingMatchesListAdapter;
    DatabaseReference databaseReference;
    /**
     * Holds the visibility listener so onDestroyView can detach it. It is reset to null
     * afterwards, so a repeated removal is skipped.
     */
    ValueEventListener statusListener;
    /**
     * true only between onStart and the onResume right after it, because onResume always clears
     * it.
     */
    boolean checkedOnStart;


    public SquadUpcomingFragment_ProGuns() {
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
        View view = inflater.inflate(R.layout.fragment_squad_upcoming__pro_guns, container, false);

        // These views are toggled by the listener attached later in onViewCreated, so they must be
        // assigned here first.
        recyclerView = view.findViewById(R.id.recyclerView_squadUpcomingFragment);
        progressBar = view.findViewById(R.id.progressBar_squadUpcomingFragment);
        notFoundLayout = view.findViewById(R.id.notFoundLayout_squadUpcomingFragment);

        // Kept in a field because onViewCreated and onDestroyView both create references from it,
        // and onCreateView always runs before either of them.
        firebaseDatabase = FirebaseDatabase.getInstance();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listening on UpComingMatches_ProGuns as a whole means any change under that node, not
        // only under SquadMatches, reruns this callback. The returned listener is the same object
        // passed in and is kept for removal.
        statusListener = firebaseDatabase.getReference("UpComingMatches_ProGuns")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // With no data at SquadMatches, exists() is false and the not-found layout
                        // is shown. For example, deleting the last squad match switches the list
                        // to notFoundLayout on the next callback. Both branches hide the progress
                        // bar after the first answer.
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
                        // On a cancelled read only a toast appears and visibility is left
                        // unchanged.
                        Toast.makeText(getActivity(),"Something went wrong -- Squad Upcoming Matches",Toast.LENGTH_SHORT).show();
                    }
                });

        try {
            // This query points at SquadMatches directly, so the adapter turns each child of it
            // into one row mapped to UpComingMatchesDataHolder.
            databaseReference = firebaseDatabase.getReference("UpComingMatches_ProGuns").child("SquadMatches");

            FirebaseRecyclerOptions<UpComingMatchesDataHolder> options = new FirebaseRecyclerOptions.Builder<UpComingMatchesDataHolder>()
                    .setQuery(databaseReference, UpComingMatchesDataHolder.class)
                    .build();

            upcomingMatchesListAdapter = new UpcomingMatchesListAdapter_proguns(options, getActivity());

            // A RecyclerView with no layout manager shows no rows, so this is set alongside the
            // adapter.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(upcomingMatchesListAdapter);
            // Starts the adapter's own database listener. stopListening in onDestroyView ends it,
            // so rows update only while the view exists.
            upcomingMatchesListAdapter.startListening();

        }catch (Exception e){
            // Any failure in the setup above is shown only as a toast. The adapter field may then
            // be null, which onDestroyView checks for.
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        if (statusListener != null) {
            // A new reference to the same path is used to remove the listener that was added on
            // that path.
            firebaseDatabase.getReference("UpComingMatches_ProGuns").removeEventListener(statusListener);
            statusListener = null;
        }
        if (upcomingMatchesListAdapter != null) {
            // Ends the row updates started in onViewCreated. A recreated view builds its own
            // adapter.
            upcomingMatchesListAdapter.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before checking so the immediately following onResume does not repeat the check.
        checkedOnStart = true;

        // This runs on every start and on a resume without a start. With no connection it opens
        // InternetErrorActivity.
        if (!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: when the fragment first appears, onStart checks and sets the flag, and onResume
        // skips and clears it. If the activity is only paused and resumed, onStart does not run,
        // so the flag is false and this check runs.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
        // Reset so the next resume checks on its own unless a start comes first.
        checkedOnStart = false;
    }
}
