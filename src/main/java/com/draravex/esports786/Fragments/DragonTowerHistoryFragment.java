/*
 * Lists the logged-in player's Dragon Tower game records, read once from
 * Accounts/<mobileNumber>/DragonTowerHistory each time the view is created. onViewCreated sets up
 * the toolbar, binds a private adapter to historyList, then calls fetchHistory, which refills that
 * same list, reverses it and notifies the adapter. The adapter holds the list object itself, so
 * changes made to historyList are what the RecyclerView shows. Each row shows the result in green
 * when it reads Won and red otherwise, followed by bet, payout, difficulty and timestamp.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_DragonTower;
import com.draravex.esports786.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragonTowerHistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyText;
    private HistoryAdapter adapter;
    /**
     * Created with the fragment and kept across view recreations, which is why the fetch callback
     * clears it before refilling.
     */
    private List<MainActivity_DragonTower.GameHistoryEntry> historyList = new ArrayList<>();
    private DatabaseReference dbRef;
    private SharedPreferences accountPrefs;

    public DragonTowerHistoryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dragon_tower_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // --- Toolbar setup ---
        Toolbar toolbar = view.findViewById(R.id.historyToolbar);
        toolbar.setTitle("Dragon Tower History");
        toolbar.setTitleTextColor(ContextCompat.getColor(
                requireContext(), android.R.color.white));
        toolbar.setNavigationIcon(R.drawable.back_arrow_white);
        // The back arrow asks the host activity to handle a back press.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        // --- RecyclerView setup ---
        recyclerView = view.findViewById(R.id.historyRecyclerView);
        emptyText    = view.findViewById(R.id.emptyHistoryText);

        // The adapter must exist before fetchHistory runs, since its callback notifies it.
        adapter = new HistoryAdapter(historyList, requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // --- Firebase setup ---
        dbRef = FirebaseDatabase.getInstance().getReference();
        accountPrefs = requireActivity()
                .getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        fetchHistory();
    }

    /**
     * Fetches all DragonTowerHistory entries for this user
     * and sorts them newest → oldest.
     */
    private void fetchHistory() {
        // A missing number falls back to the empty string, so missing and empty both take the
        // log-in branch.
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            Toast.makeText(getContext(),
                    "Please log in", Toast.LENGTH_SHORT).show();
            // Returns with only a toast; no read is made and the empty-text view is left as laid
            // out.
            return;
        }
        DatabaseReference historyRef = dbRef
                .child("Accounts")
                .child(phone)
                .child("DragonTowerHistory");

        // A single read: entries written later are not shown until the view is created again.
        historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so a repeated fetch does not duplicate entries.
                historyList.clear();
                for (DataSnapshot s : snapshot.getChildren()) {
                    MainActivity_DragonTower.GameHistoryEntry entry =
                            s.getValue(MainActivity_DragonTower.GameHistoryEntry.class);
                    // Children whose value is null are skipped.
                    if (entry != null) {
                        historyList.add(entry);
                    }
                }
                // children come in key order (yyyyMMdd_HHmmss): reversed, newest first
                Collections.reverse(historyList);

                adapter.notifyDataSetChanged();
                // Shown only when no entry was read, such as when the node does not exist, since a
                // missing node yields a snapshot with no children.
                emptyText.setVisibility(historyList.isEmpty()
                        ? View.VISIBLE
                        : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Only a toast; the list keeps whatever it held before.
                Toast.makeText(getContext(),
                        "Failed to fetch history",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * RecyclerView adapter for displaying game history entries.
     */
    private static class HistoryAdapter
            extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private final List<MainActivity_DragonTower.GameHistoryEntry> list;
        private final Context context;

        HistoryAdapter(List<MainActivity_DragonTower.GameHistoryEntry> data,
                       Context ctx) {
            // Keeps the caller's list rather than a copy, so the fragment can refill it and call
            // notifyDataSetChanged.
            this.list    = data;
            this.context = ctx;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                    int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_dragon_tower_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder,
                                     int position) {
            MainActivity_DragonTower.GameHistoryEntry entry = list.get(position);
            // The comparison ignores case, so Won, won and WON all show green; any other text,
            // such as Lost, shows red.
            int color = entry.result.equalsIgnoreCase("Won")
                    ? ContextCompat.getColor(context, R.color.green_500)
                    : ContextCompat.getColor(context, R.color.red_500);

            holder.result    .setText(entry.result);
            holder.result    .setTextColor(color);
            // Formatted in the default locale; the bet is rounded to whole rupees half-up, so 50.0
            // gives Bet: ₹50 and 12.5 gives Bet: ₹13, while the payout keeps two decimals, so 97.5
            // gives Payout: ₹97.50.
            holder.bet       .setText(String.format("Bet: ₹%.0f", entry.betAmount));
            holder.payout    .setText(String.format("Payout: ₹%.2f", entry.payout));
            holder.difficulty.setText("Difficulty: " + entry.difficulty);
            // The stored timestamp text is shown as is, with no parsing.
            holder.timestamp .setText(entry.timestamp);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the five text views once per row view so each bind reuses them.
         */
        static class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView result, bet, payout, difficulty, timestamp;
            HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                result    = itemView.findViewById(R.id.historyResultText);
                bet       = itemView.findViewById(R.id.historyBetText);
                payout    = itemView.findViewById(R.id.historyPayoutText);
                difficulty= itemView.findViewById(R.id.historyDifficultyText);
                timestamp = itemView.findViewById(R.id.historyTimeText);
            }
        }
    }
}
