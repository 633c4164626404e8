/*
 * Lists the lucky draws under LuckyDraws whose type child is "upcoming". onCreateView sets up
 * LuckyDrawAdapter over drawList and calls loadUpcomingDraws. That method shows the progress bar
 * and attaches a value listener on the filtered query. On each result the listener rebuilds
 * drawList, hides the progress bar and shows tvNoData only when nothing matched. The query and
 * listener are kept in fields so onDestroyView can detach them.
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

public class UpcomingDrawFragment extends Fragment {

    private RecyclerView recyclerView;
    private LuckyDrawAdapter adapter;
    /**
     * Final, so the adapter and the listener always work on one list object, which is emptied and
     * refilled on each update.
     */
    private final List<LuckyDrawDataHolder> drawList = new ArrayList<>();
    private DatabaseReference reference;
    private Query upcomingQuery;
    private ValueEventListener upcomingListener;
    private ProgressBar progressBar;
    private TextView tvNoData;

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

        // Root node for all draws. loadUpcomingDraws filters it down to the upcoming ones.
        reference = FirebaseDatabase.getInstance().getReference("LuckyDraws");
        // Called last, after the views and adapter exist, because the method and its callbacks use
        // them.
        loadUpcomingDraws();

        return view;
    }

    private void loadUpcomingDraws() {
        // Stays visible until the first result or error arrives. tvNoData stays hidden until a
        // result is known.
        progressBar.setVisibility(View.VISIBLE);
        tvNoData.setVisibility(View.GONE);

        // equalTo is an exact string match, so draws with any other type, or with no type, are
        // left out. The listener stays attached while the view exists, and each change reruns the
        // whole refill.
        upcomingQuery = reference.orderByChild("type").equalTo("upcoming");
        upcomingListener = upcomingQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes each callback a full rebuild, so draws that stop matching
                // also leave the list.
                drawList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    // A child that maps to null is skipped. getValue fills the holder from the
                    // child's fields, and the node key is copied in separately through setId.
                    LuckyDrawDataHolder draw = ds.getValue(LuckyDrawDataHolder.class);
                    if (draw != null) {
                        draw.setId(ds.getKey());
                        drawList.add(draw);
                    }
                }

                // The whole list may have changed, so every row is redrawn.
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // Example: three matching draws give three rows and hide tvNoData. With none, the
                // list is emptied and tvNoData appears.
                tvNoData.setVisibility(drawList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On error drawList keeps its previous contents and tvNoData keeps its last
                // visibility. Only the progress bar and a toast change.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Error loading data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed from the same Query object the listener was added to. The null checks cover a
        // view whose setup did not finish.
        if (upcomingQuery != null && upcomingListener != null) {
            upcomingQuery.removeEventListener(upcomingListener);
        }
    }
}
