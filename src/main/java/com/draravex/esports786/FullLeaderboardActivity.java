/*
 * Loads the Accounts node once, sorted by totalWonCoins, and shows it as a ranked list. onCreate
 * attaches LeaderboardAdapter to leaderboardList, and fetchLeaderboard then fills that same list
 * in its callback and tells the adapter to redraw. The adapter keeps the list it is given rather
 * than a copy, so the activity and the adapter share one list. The progress bar stays up until the
 * read succeeds or fails. onStart sends the user to the connection error screen whenever no
 * connection is found.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every account ranked by totalWonCoins, highest first, with rank, user name and coins won.
 */
public class FullLeaderboardActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView emptyTv;
    /**
     * Each entry is {userName, totalWonCoins} as text; the adapter holds this same list, so every
     * change here must be followed by a notify call.
     */
    private final List<String[]> leaderboardList = new ArrayList<>();
    private LeaderboardAdapter leaderboardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_leaderboard);

        RecyclerView leaderboardRecyclerView = findViewById(R.id.recyclerView_leaderboardPage);
        progressBar = findViewById(R.id.progressBar_leaderboardPage);
        emptyTv = findViewById(R.id.emptyTv_leaderboardPage);
        findViewById(R.id.backBtn_leaderboardPage).setOnClickListener(v -> finish());

        // Built over the still-empty list, so the first layout shows no rows until the read
        // returns.
        leaderboardAdapter = new LeaderboardAdapter(leaderboardList);
        leaderboardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        leaderboardRecyclerView.setAdapter(leaderboardAdapter);

        fetchLeaderboard();
    }

    /**
     * A single read, not a live listener, so coins won after the screen opens only show after it
     * is reopened.
     */
    private void fetchLeaderboard() {
        // Ordered ascending by totalWonCoins, so the list is reversed to put the top earner first.
        FirebaseDatabase.getInstance().getReference("Accounts").orderByChild("totalWonCoins")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Clearing first keeps rows from piling up if this ever runs more than
                        // once.
                        leaderboardList.clear();
                        for (DataSnapshot accountSnapshot : snapshot.getChildren()) {
                            // A missing name shows as blank and missing coins as "0", so one
                            // incomplete account doesn't drop out of the list.
                            Object userName = accountSnapshot.child("userName").getValue();
                            Object totalWonCoins = accountSnapshot.child("totalWonCoins").getValue();
                            leaderboardList.add(new String[]{
                                    userName != null ? userName.toString() : "",
                                    totalWonCoins != null ? totalWonCoins.toString() : "0"});
                        }
                        // Example: coins 5, 20 and 12 arrive as 5, 12, 20, and after reversing
                        // they show as 20, 12 and 5 with ranks 1, 2 and 3.
                        Collections.reverse(leaderboardList);
                        leaderboardAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Shown only when the node had no children.
                        emptyTv.setVisibility(leaderboardList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On failure the list stays as it was, and the empty message is shown
                        // alongside the error toast.
                        progressBar.setVisibility(View.GONE);
                        emptyTv.setVisibility(View.VISIBLE);
                        Toast.makeText(FullLeaderboardActivity.this, "Failed to load leaderboard: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Runs each time the screen becomes visible. The error screen opens on top without finishing
     * this one, so a successful retry there comes back here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }

    /**
     * Each row is {userName, totalWonCoins}; the rank is the position plus one.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {
        /**
         * The activity's own list, not a copy, so getItemCount follows every change the activity
         * makes.
         */
        private final List<String[]> rows;

        LeaderboardAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public LeaderboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
            return new LeaderboardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull LeaderboardViewHolder holder, int position) {
            String[] row = rows.get(position);
            // The rank comes from the row's place in the reversed list, not from a stored field.
            holder.rankTv.setText(String.valueOf(position + 1));
            holder.userNameTv.setText(row[0]);
            holder.totalWonCoinsTv.setText(row[1]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class LeaderboardViewHolder extends RecyclerView.ViewHolder {
            TextView rankTv, userNameTv, totalWonCoinsTv;

            LeaderboardViewHolder(View itemView) {
                super(itemView);
                rankTv = itemView.findViewById(R.id.rankTv_leaderboardItem);
                userNameTv = itemView.findViewById(R.id.userNameTv_leaderboardItem);
                totalWonCoinsTv = itemView.findViewById(R.id.totalWonCoinsTv_leaderboardItem);
            }
        }
    }
}
