/*
 * Builds a history list that refreshes live. onCreateView wires the views and the spinner, then
 * attaches one value listener whose snapshots rebuild historyList. filterHistory copies the
 * entries that pass the current filter into filteredList. The adapter holds that same filteredList
 * object, so both lists are only cleared and refilled, never replaced, and notifyDataSetChanged
 * shows each refill. Changing the spinner only reruns filterHistory on the entries already held.
 * The listener and its reference are kept in fields and detached in onDestroyView.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_MinesTournament;
import com.draravex.esports786.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the logged-in account's mines game history from Accounts/<phone>/MinesHistory, or the node
 * that the nav graph's "node" argument names (FlipHistory), newest first. The spinner filters it to
 * All, Won or Lost.
 */
public class MinesHistoryFragment extends Fragment {
    /**
     * Root of the database; the history path is built under it once the phone number is known.
     */
    private DatabaseReference dbRef;
    /**
     * Set only when a phone number is stored and the listener is attached; onDestroyView uses this
     * pair to detach it.
     */
    private DatabaseReference historyRef;
    private ValueEventListener historyListener;
    private SharedPreferences accountPrefs;
    private RecyclerView historyRecyclerView;
    private Spinner filterSpinner;
    private TextView noHistoryText;
    /**
     * Every entry from the latest snapshot, newest first, before filtering.
     */
    private List<MainActivity_MinesTournament.GameHistoryEntry> historyList;
    /**
     * The entries that pass currentFilter; this is the list object the adapter reads from.
     */
    private List<MainActivity_MinesTournament.GameHistoryEntry> filteredList;
    private HistoryAdapter historyAdapter;
    /**
     * Compared against the literal texts All, Won and Lost. A spinner item with any other text
     * matches no entry, so the list would show empty.
     */
    private String currentFilter = "All";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mines_history, container, false);
        dbRef = FirebaseDatabase.getInstance().getReference();
        // The mobileNumber stored in these preferences selects the account node read below.
        accountPrefs = requireActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        historyRecyclerView = view.findViewById(R.id.historyRecyclerView);
        filterSpinner = view.findViewById(R.id.filterSpinner);
        noHistoryText = view.findViewById(R.id.noHistoryText);
        ((TextView) view.findViewById(R.id.historyTitle)).setText(NavHostFragment.findNavController(this).getCurrentDestination().getLabel());

        historyList = new ArrayList<>();
        filteredList = new ArrayList<>();
        historyAdapter = new HistoryAdapter(filteredList);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRecyclerView.setAdapter(historyAdapter);

        // The spinner is set up before the fetch, and it reports its first selection once laid
        // out, which reruns filterHistory on whatever has loaded by then.
        setupFilterSpinner();
        fetchGameHistory();

        return view;
    }

    @Override
    public void onDestroyView() {
        if (historyRef != null && historyListener != null) {
            historyRef.removeEventListener(historyListener);
        }
        // Cleared even when nothing was attached, so a rebuilt view starts with no stale
        // reference.
        historyRef = null;
        historyListener = null;
        super.onDestroyView();
    }

    private void setupFilterSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.history_filter_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's text is used as the filter value as it stands.
                currentFilter = parent.getItemAtPosition(position).toString();
                filterHistory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentFilter = "All";
                filterHistory();
            }
        });
    }

    private void fetchGameHistory() {
        // The empty default sends a missing login down the same path as an empty stored number.
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(getContext(), "Please log in to view history", Toast.LENGTH_SHORT).show();
            noHistoryText.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
            // Returning here attaches no listener, so the empty message stays until the view is
            // created again.
            return;
        }

        // Stays attached until the view is destroyed, so every write under the node rebuilds the
        // whole list and reapplies the current filter.
        String node = getArguments() == null ? "MinesHistory" : getArguments().getString("node");
        historyRef = dbRef.child("Accounts").child(phoneNumber).child(node);
        historyListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so each snapshot replaces the list instead of appending
                // duplicates. Keys are yyyyMMdd_HHmmss in key order, so adding each at the top
                // lists the newest first.
                historyList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    // A child whose value is absent gives null and is skipped; the others are
                    // mapped field by field onto GameHistoryEntry.
                    MainActivity_MinesTournament.GameHistoryEntry entry = dataSnapshot.getValue(MainActivity_MinesTournament.GameHistoryEntry.class);
                    if (entry != null) {
                        historyList.add(0, entry);
                    }
                }
                // Filtering after every snapshot keeps the shown list in step with the chosen
                // filter.
                filterHistory();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getContext(), "Error fetching history: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("MinesHistoryFragment", "Firebase error fetching game history", error.toException());
                // The view switches to the empty message even though historyList still holds the
                // entries from any earlier snapshot.
                noHistoryText.setVisibility(View.VISIBLE);
                historyRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    private void filterHistory() {
        // Rebuilt from historyList on every call, so changing the filter needs no new read from
        // the database.
        filteredList.clear();
        for (MainActivity_MinesTournament.GameHistoryEntry entry : historyList) {
            // The comparison is case sensitive, so a result stored as "won" appears only under
            // All. Flip results ("Won streak 2") match by their start.
            if (currentFilter.equals("All") || (currentFilter.equals("Won") && entry.result.startsWith("Won")) ||
                    (currentFilter.equals("Lost") && entry.result.startsWith("Lost"))) {
                // For example, with Won chosen and results Won, Lost and Won streak 2, the first
                // and third are kept.
                filteredList.add(entry);
            }
        }
        // Empty can mean no history at all or only entries of the other result; both cases show
        // the same message.
        if (filteredList.isEmpty()) {
            noHistoryText.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
        } else {
            noHistoryText.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.VISIBLE);
        }
        // Rebinds every row, and each bind replays the fade-in in bind().
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it holds no reference to the fragment. It reads the shared list at bind time,
     * which is why each change must be followed by a notify call.
     */
    private static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        private final List<MainActivity_MinesTournament.GameHistoryEntry> historyList;

        HistoryAdapter(List<MainActivity_MinesTournament.GameHistoryEntry> historyList) {
            this.historyList = historyList;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mines_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            MainActivity_MinesTournament.GameHistoryEntry entry = historyList.get(position);
            holder.bind(entry);
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }

        static class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView betAmountText;
            TextView payoutText;
            TextView minesText;
            TextView resultText;
            TextView timestampText;

            HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                betAmountText = itemView.findViewById(R.id.betAmountText);
                payoutText = itemView.findViewById(R.id.payoutText);
                minesText = itemView.findViewById(R.id.minesText);
                resultText = itemView.findViewById(R.id.resultText);
                timestampText = itemView.findViewById(R.id.timestampText);
            }

            void bind(MainActivity_MinesTournament.GameHistoryEntry entry) {
                // %.2f formats with the device's default locale and two decimals, so a bet of 10
                // shows as 10.00 after the currency sign.
                betAmountText.setText(String.format("Bet: \u20b9%.2f", entry.betAmount));
                payoutText.setText(String.format("Payout: \u20b9%.2f", entry.payout));
                minesText.setText(String.format("Mines: %d", entry.mines));
                minesText.setVisibility(entry.mines > 0 ? View.VISIBLE : View.GONE); // none in a flip game
                resultText.setText(entry.result);
                // Any result not starting with "Won", including "Lost", is shown in red.
                resultText.setTextColor(itemView.getContext().getResources().getColor(
                        entry.result.startsWith("Won") ? R.color.green_500 : R.color.red_500));
                timestampText.setText(entry.timestamp);
                // Recycled views keep the alpha of their last bind, so it is reset to 0 before
                // each 300 ms fade back to full opacity.
                itemView.setAlpha(0f);
                itemView.animate().alpha(1f).setDuration(300).start();
            }
        }
    }
}
