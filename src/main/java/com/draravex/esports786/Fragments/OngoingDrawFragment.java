/*
 * Shows the lucky draws whose status is "ongoing" as a live list. onCreateView binds the views,
 * gives the drawList instance to LuckyDrawAdapter and then starts a realtime query. Each update
 * from that query rebuilds drawList in place, refreshes the adapter and switches between the list
 * and the no-data text. onDestroyView detaches the same listener from the same query object that
 * registered it.
 */
package com.draravex.esports786.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.LuckyDrawAdapter;
import com.draravex.esports786.DataHolder.LuckyDrawDataHolder;
import com.draravex.esports786.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class OngoingDrawFragment extends Fragment {

    private RecyclerView recyclerView;
    private LuckyDrawAdapter adapter;
    /**
     * The same instance is handed to the adapter at creation, so every update refills it in place
     * instead of assigning a new list.
     */
    private final List<LuckyDrawDataHolder> drawList = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView tvNoData;
    private DatabaseReference reference;
    /**
     * Kept alongside drawsListener because a listener has to be removed from the query it was
     * added to.
     */
    private Query ongoingQuery;
    private ValueEventListener drawsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upcoming_draws, container, false);

        recyclerView = view.findViewById(R.id.recyclerViewUpcoming);
        tvNoData = view.findViewById(R.id.tvNoData);
        progressBar = view.findViewById(R.id.progressBarLoading);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LuckyDrawAdapter(getContext(), drawList);
        recyclerView.setAdapter(adapter);

        // Must be set before loadOngoingDraws runs, since the query there is built on this
        // reference.
        reference = FirebaseDatabase.getInstance().getReference("LuckyDraws");

        loadOngoingDraws();

        return view;
    }

    private void loadOngoingDraws() {
        progressBar.setVisibility(View.VISIBLE);
        tvNoData.setVisibility(View.GONE);

        // Delivers only children whose status field equals "ongoing"; a draw with any other
        // status, or with no status field, is never included.
        ongoingQuery = reference.orderByChild("status").equalTo("ongoing");
        drawsListener = ongoingQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each callback carries the whole current result set, so clearing first
                        // keeps a second update from appending duplicates of the first.
                        drawList.clear();

                        for (DataSnapshot ds : snapshot.getChildren()) {
                            LuckyDrawDataHolder draw = ds.getValue(LuckyDrawDataHolder.class);
                            if (draw != null) {
                                // The child key is not part of the stored value, so it is copied
                                // into the holder; children that map to null are skipped.
                                draw.setId(ds.getKey());
                                drawList.add(draw);
                            }
                        }

                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // With zero matching draws the text is shown; with one or more it is
                        // hidden.
                        tvNoData.setVisibility(drawList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On failure only the spinner is hidden; tvNoData keeps the GONE set at
                        // load time, so the toast is the only feedback.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(),
                                "Error loading data: " + error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both checks guard the case where the view is destroyed before loadOngoingDraws assigned
        // them.
        if (ongoingQuery != null && drawsListener != null) {
            ongoingQuery.removeEventListener(drawsListener);
        }
    }
}
