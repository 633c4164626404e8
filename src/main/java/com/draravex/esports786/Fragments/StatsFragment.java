/*
 * Lists game rounds read from GameState/rounds in a RecyclerView through StatsAdapter, each round
 * built from its roundNumber and multiplier children. onCreateView attaches one value listener
 * that rebuilds the rounds list on every change, and onDestroyView detaches it.
 */
package com.draravex.esports786.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.Round;
import com.draravex.esports786.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class StatsFragment extends Fragment {

    private RecyclerView recyclerView;
    private StatsAdapter adapter;
    /**
     * Created once with the fragment and handed to StatsAdapter. Each update clears and refills
     * this same list object and never replaces it.
     */
    private List<Round> rounds = new ArrayList<>();
    private DatabaseReference roundsRef;
    private ValueEventListener roundsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, container, false);
        recyclerView = view.findViewById(R.id.stats_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new StatsAdapter(rounds);
        recyclerView.setAdapter(adapter);

        // The slash in the path makes this the rounds child under GameState.
        roundsRef = FirebaseDatabase.getInstance().getReference("GameState/rounds");
        roundsListener = roundsRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Clearing first makes every callback a full rebuild, so rounds deleted in
                        // the database also disappear from the list.
                        rounds.clear();
                        for (DataSnapshot roundSnapshot : snapshot.getChildren()) {
                            Long roundNum = roundSnapshot.child("roundNumber").getValue(Long.class);
                            Double multiplier = roundSnapshot.child("multiplier").getValue(Double.class);
                            // getValue returns null when a child is absent, so a round missing
                            // either field is skipped. For example, a round with roundNumber 3 and
                            // no multiplier produces no row.
                            if (roundNum != null && multiplier != null) {
                                rounds.add(new Round(roundNum, multiplier));
                            }
                        }
                        // The rebuild gives no per-item changes, so all rows are redrawn.
                        adapter.notifyDataSetChanged();
                    }

                    // A cancelled read does nothing, so the last loaded rounds stay on screen.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The null checks make removal safe to skip when setup never ran, and nulling the listener
        // prevents a second removal.
        if (roundsRef != null && roundsListener != null) {
            roundsRef.removeEventListener(roundsListener);
            roundsListener = null;
        }
        super.onDestroyView();
    }
}
