/*
 * Lets a logged-in user pick a bet amount and start matchmaking. onCreate sends the user to
 * LoginActivity when no mobile number is stored. Otherwise it builds Firebase Realtime Database
 * references, sets up views, sound, list and buttons, and attaches two live listeners. On every
 * change, the account listener refreshes deposit, winnings and streak and does a one-shot reload
 * of "bet_options", keeping enabled options sorted by order and clearing the selection. The queue
 * listener counts non-bot players across all queues. Both listeners and the SoundPool are released
 * in onDestroy.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.BetAdapter;
import com.draravex.esports786.DataHolder.BetOption;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BetSelectionActivity extends AppCompatActivity implements BetAdapter.OnBetClickListener {

    private RecyclerView rvBets;
    private TextView tvStreak, tvQueue;
    private TextView tvDeposit, tvWithdraw;
    private TextView tvGameName;
    private View btnPlay, depositLayout, withdrawLayout, btnAddMoney;
    private ImageButton navigationButton, historyButton;

    private BetAdapter adapter;
    private BetOption selectedBet;
    /**
     * -1 means nothing is selected; it is reset to -1 each time the bet options reload.
     */
    private int selectedPosition = -1;

    /**
     * Taken from accountBalance, and 0 until the first account snapshot arrives, so every
     * affordability check before then uses 0.
     */
    private int currentBalance = 0;

    private SoundPool soundPool;
    private int clickSound;

    private DatabaseReference dbRef;
    private DatabaseReference accountRef;

    private SharedPreferences accountPref;
    private String mobileNumber;

    private DatabaseReference betRef;
    private DatabaseReference queuesRef;

    private ValueEventListener accountListener;
    private ValueEventListener queueListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_selection);

        // 🔹 Get Mobile Number from SharedPrefs
        accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);
        // A null or empty number means no login. The same number is the key of this user's node
        // under "Accounts".
        mobileNumber = accountPref.getString("mobileNumber", null);

        // ❌ Not logged in
        if (mobileNumber == null || mobileNumber.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // ✅ Firebase refs
        dbRef = FirebaseDatabase.getInstance().getReference();
        // The user's account path is built from mobileNumber, so these references are only created
        // after the login check passes.
        accountRef = dbRef.child("Accounts").child(mobileNumber);
        betRef = dbRef.child("bet_options");
        queuesRef = dbRef.child("queues");

        initViews();
        setupSound();
        setupRecyclerView();
        setupButtons();

        // Both listeners write to views and the adapter, so they are attached only after those are
        // set up.
        listenToAccountData();     // 🔥 Live balance + streak
        listenToLivePlayersCount();// 🔥 Live queue count
    }

    // ---------------- INIT ----------------
    private void initViews() {
        rvBets = findViewById(R.id.rv_bets);
        tvStreak = findViewById(R.id.tv_streak);
        tvQueue = findViewById(R.id.tv_queue);

        tvDeposit = findViewById(R.id.depositBalanceText);
        tvWithdraw = findViewById(R.id.withdrawBalanceText);
        tvGameName = findViewById(R.id.appName);

        btnPlay = findViewById(R.id.btn_play);
        btnAddMoney = findViewById(R.id.btn_add_money);

        depositLayout = findViewById(R.id.depositLayout);
        withdrawLayout = findViewById(R.id.withdrawLayout);
        navigationButton = findViewById(R.id.navigationButton);
        historyButton = findViewById(R.id.historyButton);

        // Play stays hidden until an affordable bet is tapped, and Add Money stays hidden until
        // the bet options have loaded.
        hidePlayButton();
        btnAddMoney.setVisibility(View.GONE);
    }

    // ---------------- SOUND ----------------
    private void setupSound() {
        // Up to five click sounds can play at once; loading is asynchronous, so a tap right after
        // start may play nothing.
        soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        clickSound = soundPool.load(this, R.raw.click_sound, 1);
    }

    // ---------------- RECYCLER ----------------
    private void setupRecyclerView() {
        adapter = new BetAdapter(this);
        rvBets.setLayoutManager(new LinearLayoutManager(this));
        rvBets.setAdapter(adapter);
    }

    // ---------------- BUTTONS ----------------
    private void setupButtons() {
        btnPlay.setOnClickListener(v -> {

            // Checked again at tap time because the balance can change between selecting a bet and
            // pressing Play.
            if (selectedBet == null || !selectedBet.canPlay(currentBalance)) {
                Toast.makeText(this, "Select a valid bet!", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(this, MatchmakingActivity.class);
            // Only the amount is passed on, under the "bet" extra.
            i.putExtra("bet", selectedBet.getAmount());
            startActivity(i);
            soundPool.play(clickSound, 1, 1, 0, 0, 1);

        });

        btnAddMoney.setOnClickListener(v -> {
            startActivity(new Intent(this, AddMoneyActivity.class));
            soundPool.play(clickSound, 1, 1, 0, 0, 1);

        });

        depositLayout.setOnClickListener(v -> {
            startActivity(new Intent(this, WalletActivity.class));
            soundPool.play(clickSound, 1, 1, 0, 0, 1);

        });

        historyButton.setOnClickListener(v -> {
            startActivity(new Intent(this, TicTacToeHistoryActivity.class));
            soundPool.play(clickSound, 1, 1, 0, 0, 1);

        });

        withdrawLayout.setOnClickListener(v -> {
            startActivity(new Intent(this, WithdrawActivity.class));
            soundPool.play(clickSound, 1, 1, 0, 0, 1);

        });

        navigationButton.setOnClickListener(v ->
                Toast.makeText(this, "Menu Coming Soon", Toast.LENGTH_SHORT).show()
        );
    }

    // ---------------- LIVE ACCOUNT DATA ----------------
    private void listenToAccountData() {
        accountListener = accountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot s) {

                // Missing fields read as null and show as 0, e.g. accountBalance 150 with no
                // winningBalance shows ₹150 and ₹0.
                Integer balance = s.child("accountBalance").getValue(Integer.class);
                currentBalance = balance != null ? balance : 0;

                Integer win = s.child("winningBalance").getValue(Integer.class);
                // The streak label shows the stored "wins" value.
                Integer matches = s.child("wins").getValue(Integer.class);

                tvDeposit.setText("₹" + currentBalance);
                tvWithdraw.setText("₹" + (win != null ? win : 0));
                tvStreak.setText("Streak: " + (matches != null ? matches : 0));

                // Each account change triggers a fresh read, so affordability and the Add Money
                // button follow the latest balance.
                loadBetOptionsWithBalance(currentBalance);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e) {
                Toast.makeText(BetSelectionActivity.this,
                        "Failed to load data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------- 🔥 LIVE QUEUE COUNT ----------------
    private void listenToLivePlayersCount() {

        queueListener = queuesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot s) {

                long totalPlayers = 0;

                // Expects queues/<queueId>/players/<playerKey>; a queue with no players child adds
                // nothing.
                for (DataSnapshot queue : s.getChildren()) {

                    DataSnapshot players = queue.child("players");

                    for (DataSnapshot p : players.getChildren()) {
                        // ❌ Bot ko exclude karo
                        String key = p.getKey();
                        // e.g. keys "u1", "BOT_3" and "u2" count as 2 players.
                        if (key != null && !key.startsWith("BOT_")) {
                            totalPlayers++;
                        }
                    }
                }

                tvQueue.setText("Live Queue: " + totalPlayers + " players");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation the label shows 0 instead of keeping the last count.
                tvQueue.setText("Live Queue: 0 players");
            }
        });
    }

    // ---------------- BET OPTIONS ----------------
    private void loadBetOptionsWithBalance(int balance) {

        betRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot s) {

                List<BetOption> list = new ArrayList<>();
                boolean canPlayAny = false;

                // Null or disabled entries are skipped and have no effect on canPlayAny.
                for (DataSnapshot c : s.getChildren()) {
                    BetOption b = c.getValue(BetOption.class);
                    if (b != null && b.isEnabled()) {
                        list.add(b);
                        if (b.canPlay(balance)) canPlayAny = true;
                    }
                }

                // Sorts ascending by order; Integer.compare avoids the overflow that subtracting
                // the two values could cause.
                Collections.sort(list, (a, b) ->
                        Integer.compare(a.getOrder(), b.getOrder()));

                adapter.update(list, balance);

                // The list was rebuilt, so the old selection and its position are cleared to keep
                // the adapter and the Play button consistent.
                selectedBet = null;
                selectedPosition = -1;
                adapter.setSelectedPosition(-1);

                hidePlayButton();
                // Add Money shows only when no enabled bet is affordable, e.g. balance 5 with bets
                // of 10 and 20; an empty list shows it too.
                btnAddMoney.setVisibility(canPlayAny ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e) {
                // On a failed read, Play is hidden and Add Money is shown, while the adapter keeps
                // whatever list it already had.
                hidePlayButton();
                btnAddMoney.setVisibility(View.VISIBLE);
            }
        });
    }

    // ---------------- BET SELECT ----------------
    @Override
    public void onBetClick(int position, BetOption bet) {

        // An unaffordable tap leaves the earlier selection as it was.
        if (!bet.canPlay(currentBalance)) {
            Toast.makeText(this, "Insufficient balance!", Toast.LENGTH_SHORT).show();
            return;
        }

        selectedPosition = position;
        selectedBet = bet;
        adapter.setSelectedPosition(position);

        showPlayButton();
        soundPool.play(clickSound, 1, 1, 0, 0, 1);

    }

    // ---------------- PLAY BUTTON UI ----------------
    private void showPlayButton() {
        btnPlay.setVisibility(View.VISIBLE);
        btnPlay.setEnabled(true);
        btnPlay.setAlpha(1f);
    }

    /**
     * Hidden and also disabled, so the Play click handler cannot run while no bet is selected.
     */
    private void hidePlayButton() {
        btnPlay.setVisibility(View.GONE);
        btnPlay.setEnabled(false);
        btnPlay.setAlpha(0.6f);
    }

    // ---------------- CLEANUP ----------------
    @Override
    protected void onDestroy() {
        // Removing the listeners stops callbacks from reaching a destroyed activity; the null
        // checks cover the early finish() on the login redirect, where the listeners were never
        // attached.
        if (accountListener != null) {
            accountRef.removeEventListener(accountListener);
            accountListener = null;
        }
        if (queueListener != null) {
            queuesRef.removeEventListener(queueListener);
            queueListener = null;
        }
        // Also null after the early login redirect, since setupSound never ran.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }
}
