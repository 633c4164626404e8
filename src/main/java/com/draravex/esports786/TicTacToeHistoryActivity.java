/*
 * Shows the signed-in account's tic-tac-toe match history, newest first, using a live Realtime
 * Database listener. onCreate reads the stored mobile number and builds the account's
 * TicTacToeHistory reference. It then creates the list and adapter before the first load, because
 * the listener fills that same list. A pull-to-refresh swaps the current listener for a new one,
 * and onDestroy detaches whichever listener is current.
 */
package com.draravex.esports786;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draravex.esports786.DataHolder.MatchHistoryItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicTacToeHistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private SwipeRefreshLayout swipeRefresh;
    private View layoutEmpty;
    private ImageButton btnBack;

    /**
     * The adapter is given this exact list object, so each load clears and refills it in place;
     * assigning a new list here would not reach the adapter.
     */
    private List<MatchHistoryItem> historyList;
    private MatchHistoryAdapter adapter;

    private String mobileNumber;
    private DatabaseReference historyRef;
    private ValueEventListener historyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_tic_tac_toe_history);

        initViews();
        initFirebase();
        // Not logged in: the activity is already finishing
        if (historyRef == null) {
            return;
        }
        setupRecyclerView();
        loadHistory();

        swipeRefresh.setOnRefreshListener(this::loadHistory);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );
    }

    private void initViews() {
        rvHistory = findViewById(R.id.rv_history);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        layoutEmpty = findViewById(R.id.layout_empty);
        btnBack = findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> finish());
    }

    private void initFirebase() {
        SharedPreferences pref = getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // A missing number makes initFirebase finish the activity and leave historyRef null, which
        // onCreate and onDestroy both check.
        mobileNumber = pref.getString("mobileNumber", null);

        if (mobileNumber == null) {
            Toast.makeText(this, "Login required", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        historyRef = FirebaseDatabase.getInstance()
                .getReference("Accounts")
                .child(mobileNumber)
                .child("TicTacToeHistory");
    }

    private void setupRecyclerView() {
        historyList = new ArrayList<>();
        adapter = new MatchHistoryAdapter(historyList);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        rvHistory.setHasFixedSize(true);
        rvHistory.setAdapter(adapter);
    }

    private void loadHistory() {
        swipeRefresh.setRefreshing(true);

        // Detaching the previous listener first keeps each refresh from stacking another live
        // listener on the same node. The new listener delivers the current data at once, and that
        // first delivery stops the spinner.
        if (historyListener != null) historyRef.removeEventListener(historyListener);
        historyListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                historyList.clear();

                for (DataSnapshot snap : snapshot.getChildren()) {
                    MatchHistoryItem item = snap.getValue(MatchHistoryItem.class);
                    // Children that fail to map, or whose dateTime is zero or negative, are
                    // dropped, so they neither show nor count against the empty state.
                    if (item != null && item.getDateTime() > 0) {
                        historyList.add(item);
                    }
                }

                // Passing b before a sorts by descending dateTime: times 100, 300, 200 come out as
                // 300, 200, 100.
                Collections.sort(historyList,
                        (a, b) -> Long.compare(b.getDateTime(), a.getDateTime()));

                adapter.notifyDataSetChanged();
                updateEmptyState();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(TicTacToeHistoryActivity.this,
                        "Failed to load history",
                        Toast.LENGTH_SHORT).show();
                // Only the spinner is stopped; the list and empty state keep whatever the last
                // successful load showed.
                swipeRefresh.setRefreshing(false);
            }
        };
        historyRef.addValueEventListener(historyListener);
    }

    private void updateEmptyState() {
        if (historyList.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rvHistory.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rvHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the early return in onCreate, where no number was stored and
        // loadHistory never ran, leaving historyRef and historyListener null.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        if (historyRef != null && historyListener != null) historyRef.removeEventListener(historyListener);
    }
}
