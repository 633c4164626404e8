/*
 * Lists the lucky draws whose status is "completed" in a RecyclerView and keeps that list live.
 * onCreateView wires the list, adapter and LuckyDraws reference, then starts a filtered query
 * whose listener refills the shared drawList on every change. onDestroyView detaches that
 * listener.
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

// CompletedDrawFragment: Shows completed lucky draws
public class CompletedDrawFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView tvNoData;
    private ProgressBar progressBar;
    /**
     * Created once and handed to the adapter, so it is cleared and refilled in place; replacing it
     * would leave the adapter showing the old list.
     */
    private final List<LuckyDrawDataHolder> drawList = new ArrayList<>();
    private LuckyDrawAdapter adapter;
    private DatabaseReference reference;
    private Query completedQuery;
    private ValueEventListener completedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The upcoming-draws layout is reused here, so the view ids below come from that layout.
        View view = inflater.inflate(R.layout.fragment_upcoming_draws, container, false);

        recyclerView = view.findViewById(R.id.recyclerViewUpcoming);
        tvNoData = view.findViewById(R.id.tvNoData);
        progressBar = view.findViewById(R.id.progressBarLoading);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LuckyDrawAdapter(getContext(), drawList);
        recyclerView.setAdapter(adapter);

        // Must be set before loadCompletedDraws, which builds its query from it.
        reference = FirebaseDatabase.getInstance().getReference("LuckyDraws");

        loadCompletedDraws();
        return view;
    }

    private void loadCompletedDraws() {
        // The spinner shows and the empty-state text hides until the first snapshot or error
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        tvNoData.setVisibility(View.GONE);

        // orderByChild plus equalTo returns only the children whose status child is exactly
        // "completed".
        completedQuery = reference.orderByChild("status").equalTo("completed");
        // The listener is kept with its query so onDestroyView can remove exactly this
        // registration.
        completedListener = completedQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A value listener fires again on every change under the query, so the
                        // list is rebuilt from scratch each time. Children that fail to map come
                        // back null and are skipped.
                        drawList.clear();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            LuckyDrawDataHolder draw = ds.getValue(LuckyDrawDataHolder.class);
                            if (draw != null) {
                                // The database key is not part of the mapped value, so it is
                                // copied into the holder for the adapter to use.
                                draw.setId(ds.getKey());
                                drawList.add(draw);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // The empty-state text appears only when no child survived mapping, for
                        // example when no draw has a completed status.
                        tvNoData.setVisibility(drawList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On failure the spinner hides but the list keeps whatever it last held.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Error loading data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (completedQuery != null && completedListener != null) {
            // Without this, snapshots would keep updating the adapter and views after the view is
            // gone.
            completedQuery.removeEventListener(completedListener);
        }
    }
}
