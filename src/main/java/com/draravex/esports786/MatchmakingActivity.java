/*
 * Runs one player through paid matchmaking for a chosen bet. It first checks and atomically
 * deducts the stake from the account balance in the Firebase Realtime Database. Then it either
 * claims a waiting match with the same bet through a transaction or creates a new waiting match
 * and listens for someone to fill its player2 slot. Once paired, it loads the opponent's profile,
 * runs a ten second countdown and opens the game room with the match id. The betDeducted and
 * isMatched flags are shared across these asynchronous callbacks. They decide when the stake is
 * refunded, when the created match is deleted and whether back or cancel may still leave.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class MatchmakingActivity extends AppCompatActivity {

    // UI
    private ImageButton btnBack;
    private ImageView myProfileImage, opponentAvatar;
    private TextView myUserName, opponentName, tvBetAmount, tvPot, tvStatus, tvQueue, tvWaitTime, tvOpponentName, tvCountdown;
    private AppCompatButton btnCancel;
    private LottieAnimationView lottieSearching, lottieConfetti;
    private View layoutOpponentFound;
    private TextView depositBalanceText, withdrawBalanceText;

    // Firebase
    private DatabaseReference dbRef, accountRef, queueRef, matchRef;
    /**
     * Both listeners are kept so cancelMatchmaking and onDestroy can detach them; only these two
     * are detached, as the account profile listener is added anonymously.
     */
    private ValueEventListener opponentListener, queueListener;
    private SharedPreferences accountPref;

    // Game state
    private String mobileNumber, opponentMobile, matchId;
    /**
     * potAmount is display only here; the game room receives just the bet.
     */
    private int betAmount, potAmount;

    /**
     * Set by whichever path pairs the players and again in showOpponentFound; once true, back and
     * cancel no longer abandon the match, and the match node is not deleted on cleanup.
     */
    private boolean isMatched = false;
    /**
     * Refunds run only while this is true, so the stake is returned at most once per successful
     * deduction.
     */
    private boolean betDeducted = false;

    // Timers
    private CountDownTimer searchTimer, startTimer;

    // Sound & vibration
    private SoundPool soundPool;
    private int beepSound, successSound;
    private Vibrator vibrator;

    /* ============================================================
                             LIFECYCLE
       ============================================================ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_matchmaking);

        initViews();
        // Must run before everything below, since it sets mobileNumber and the account reference
        // that the remaining steps dereference.
        initFirebase();
        // Not logged in: already redirected to login
        if (mobileNumber == null) return;
        initSoundAndVibration();
        loadBetData();
        updateLiveQueue();
        // Starts the balance check, deduction and match search chain; the listeners set up on the
        // next line attach while that chain is still in flight.
        checkBalanceAndStart();
        setupRealtimeListeners();
    }

    /* ============================================================
                           INITIALIZATION
       ============================================================ */

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        myProfileImage = findViewById(R.id.myProfileImage);
        opponentAvatar = findViewById(R.id.opponentAvatar);
        myUserName = findViewById(R.id.myUserName);
        opponentName = findViewById(R.id.opponentName);
        tvBetAmount = findViewById(R.id.tv_bet_amount);
        tvPot = findViewById(R.id.tv_pot);
        tvStatus = findViewById(R.id.tv_status);
        tvQueue = findViewById(R.id.tv_queue);
        tvWaitTime = findViewById(R.id.tv_wait_time);
        btnCancel = findViewById(R.id.btn_cancel);
        lottieSearching = findViewById(R.id.lottie_searching);
        lottieConfetti = findViewById(R.id.lottie_confetti);
        layoutOpponentFound = findViewById(R.id.layout_opponent_found);
        tvOpponentName = findViewById(R.id.tv_opponent_name);
        tvCountdown = findViewById(R.id.tv_countdown);
        depositBalanceText = findViewById(R.id.depositBalanceText);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);
    }

    private void initFirebase() {
        accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);
        // The phone number doubles as the key of the account node and the queue entry.
        mobileNumber = accountPref.getString("mobileNumber", null);
        if (mobileNumber == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        dbRef = FirebaseDatabase.getInstance().getReference();
        accountRef = dbRef.child("Accounts").child(mobileNumber);
    }

    private void initSoundAndVibration() {
        // Up to five sounds can overlap; both sound ids below are loaded into this pool and played
        // without waiting for load completion.
        soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        beepSound = soundPool.load(this, R.raw.click_sound, 1);
        successSound = soundPool.load(this, R.raw.click_sound, 1);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private void loadBetData() {
        // The stake comes from the launching intent and falls back to 100 when absent.
        betAmount = getIntent().getIntExtra("bet", 100);
        // The pot is 1.8 times the stake, truncated by the cast: a bet of 100 gives 180, a bet of
        // 11 gives 19.8 and shows 19.
        potAmount = (int) (betAmount * 1.8);
        tvBetAmount.setText("₹" + betAmount);
        tvPot.setText("₹" + potAmount);
        // Players waiting at the same stake share one queue node, for example
        // queues/bet_100/players.
        queueRef = dbRef.child("queues").child("bet_" + betAmount).child("players");
    }

    /* ============================================================
                          LIVE QUEUE COUNT
       ============================================================ */

    private void updateLiveQueue() {
        queueListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each waiting player is one child, so the child count is the live queue size; it
                // updates whenever a creator adds or a joiner removes an entry.
                tvQueue.setText(String.valueOf(snapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                tvQueue.setText("0");
            }
        };
        queueRef.addValueEventListener(queueListener);
    }

    /* ============================================================
                        BALANCE & MATCHMAKING
       ============================================================ */

    private void checkBalanceAndStart() {
        accountRef.child("accountBalance")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snap) {
                        Integer bal = snap.getValue(Integer.class);
                        // A quick read check; the deduction transaction checks again atomically
                        // because the balance can change between the two.
                        if (bal == null || bal < betAmount) {
                            Toast.makeText(MatchmakingActivity.this, "Insufficient balance. Deposit more.", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(MatchmakingActivity.this, BetSelectionActivity.class);
                            // Clearing the task drops this screen and anything under it from the
                            // back stack.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            startMatchmaking();
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) { finish(); }
                });
    }

    private void startMatchmaking() {
        // Matching starts only after the stake has been taken; deductBetAmount moves on to
        // tryJoinWaitingMatch when its transaction commits.
        deductBetAmount();
    }

    private void tryJoinWaitingMatch() {
        // The query returns every match with this bet regardless of status, so the loop below
        // filters for joinable ones.
        dbRef.child("matches")
                .orderByChild("bet")
                .equalTo(betAmount)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snap) {
                        for (DataSnapshot child : snap.getChildren()) {
                            String status = child.child("status").getValue(String.class);
                            String p1 = child.child("player1").getValue(String.class);
                            String p2 = child.child("player2").getValue(String.class);

                            // A match is joinable only when it is still waiting, has a host other
                            // than this user and has no second player; the first such match wins.
                            if ("waiting".equals(status) && p1 != null && !p1.equals(mobileNumber)
                                    && (p2 == null || p2.isEmpty())) {
                                joinWaitingMatch(child.getKey(), p1);
                                return;
                            }
                        }
                        // Reached when no joinable match exists, so this user becomes the host of
                        // a new one.
                        createWaitingMatch();
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // The stake was already deducted when this query runs, so it is returned
                        // before leaving.
                        refundBetAmount();
                        finish();
                    }
                });
    }

    private void joinWaitingMatch(String id, String player1) {
        matchRef = dbRef.child("matches").child(id);
        matchId = id;

        // The transaction makes claiming the player2 slot atomic, so two joiners racing for the
        // same match cannot both succeed.
        dbRef.child("matches").child(id).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData cur) {
                // A null value can be the client's cached guess; returning success lets the
                // database rerun the handler with the stored data. If the node is really gone, the
                // commit has no player2 and onComplete takes the refund path.
                if (cur.getValue() == null) return Transaction.success(cur);
                Boolean locked = cur.child("locked").getValue(Boolean.class);
                String p2 = cur.child("player2").getValue(String.class);
                // Java binds && tighter than ||, so this aborts when the match is locked or when
                // player2 is already filled.
                if (locked != null && locked || p2 != null && !p2.isEmpty()) {
                    return Transaction.abort();
                }
                cur.child("player2").setValue(mobileNumber);
                cur.child("status").setValue("playing");
                cur.child("locked").setValue(true);
                return Transaction.success(cur);
            }

            @Override
            public void onComplete(@Nullable DatabaseError err, boolean committed, @Nullable DataSnapshot snap) {
                // Committed alone is not enough; comparing player2 with this user's number
                // confirms that this client's own write is the one stored.
                if (committed && snap != null && mobileNumber.equals(snap.child("player2").getValue(String.class))) {
                    // The deduction already set this flag; it stays true so a later cancel still
                    // refunds.
                    betDeducted = true;
                    isMatched = true;
                    opponentMobile = player1;
                    // The joiner removes the host's queue entry, because the host only removes its
                    // own entry when its listener fires.
                    queueRef.child(player1).removeValue();
                    // The profile read is asynchronous, so the placeholder call on the next line
                    // shows first and the real name and wins replace it when fetchOpponentData
                    // returns.
                    fetchOpponentData(player1);
                    showOpponentFound("Opponent", 0); // temp name
                    start10SecCountdown();
                } else {
                    refundBetAmount();
                    Toast.makeText(MatchmakingActivity.this, "Opponent already joined.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    private void createWaitingMatch() {
        // push generates a unique, time ordered key that becomes the match id.
        matchRef = dbRef.child("matches").push();
        matchId = matchRef.getKey();

        Map<String, Object> data = new HashMap<>();
        data.put("bet", betAmount);
        data.put("player1", mobileNumber);
        // Null map values are not stored, so player2 and winner are absent on the server and read
        // back as null, which the join filter and the opponent listener accept as empty.
        data.put("player2", null);
        data.put("status", "waiting");
        data.put("timestamp", ServerValue.TIMESTAMP);
        data.put("counter", 0);
        data.put("winner", null);
        data.put("locked", false);

        Map<String, Object> board = new HashMap<>();
        // Nine empty cells keyed 0 to 8 form the initial board.
        for (int i = 0; i < 9; i++) board.put(String.valueOf(i), "");
        data.put("board", board);

        matchRef.setValue(data).addOnSuccessListener(aVoid -> {
            betDeducted = true;
            // The queue entry is written only after the match exists, so the queue count never
            // includes a host without a match.
            queueRef.child(mobileNumber).setValue(ServerValue.TIMESTAMP);
            tvStatus.setText("Waiting for opponent...");
            lottieSearching.playAnimation();
            soundPool.play(beepSound, 1f, 1f, 0, 0, 1f);
            // Back is disabled while searching; btnCancel and onBackPressed still reach
            // cancelMatchmaking.
            btnBack.setEnabled(false);
            startSearchTimer();
            // Joiners take the transaction path instead, so only the host listens on its own
            // player2 slot.
            listenForOpponent();
        }).addOnFailureListener(error -> {
            refundBetAmount();
            Toast.makeText(this, "Failed to create match.", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /* ============================================================
                         OPPONENT LISTENER
       ============================================================ */

    private void listenForOpponent() {
        DatabaseReference p2Ref = matchRef.child("player2");
        // The first callback arrives with player2 absent and is ignored; pairing happens only when
        // another number appears.
        opponentListener = p2Ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // Guards against repeated callbacks after pairing has already started the
                // countdown.
                if (isMatched) return;
                String p2 = snap.getValue(String.class);
                if (p2 != null && !p2.equals(mobileNumber)) {
                    // The host removes its own queue entry once paired; the joiner has already
                    // removed it too, and removing a missing node changes nothing.
                    queueRef.child(mobileNumber).removeValue();
                    betDeducted = true;
                    isMatched = true;
                    opponentMobile = p2;
                    fetchOpponentData(p2);
                    showOpponentFound("Opponent", 0); // temp name
                    start10SecCountdown();
                    matchRef.removeEventListener(this);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                refundBetAmount();
                finish();
            }
        });
    }

    /* ============================================================
                           TIMERS
       ============================================================ */

    private void startSearchTimer() {
        // Hosts wait 25 seconds with a one second tick; integer division floors the remainder, so
        // 24999 ms shows as 24s.
        searchTimer = new CountDownTimer(25000, 1000) {
            @Override
            public void onTick(long ms) { tvWaitTime.setText((ms / 1000) + "s"); }
            @Override
            public void onFinish() {
                // Pairing cancels this timer through start10SecCountdown, so this check covers a
                // finish that arrives anyway.
                if (!isMatched) {
                    showNoPlayerDialog();
                }
            }
        }.start();
    }

    /**
     * Leaves the search before showing the dialog, so the stake is returned even if the user never
     * taps a button.
     */
    private void showNoPlayerDialog() {
        // Stop timers and clean up
        cancelAllTimers();
        refundBetAmount();
        if (queueRef != null) {
            queueRef.child(mobileNumber).removeValue();
        }
        // The match node is deleted only while unpaired, so a game another player has already
        // joined stays intact.
        if (matchRef != null && !isMatched) {
            matchRef.removeValue();
        }

        // Inflate dialog
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_no_player);
        // Not cancelable, so the only ways out are the two buttons, and both close this screen.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Views
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        AppCompatButton btnTryAgain = dialog.findViewById(R.id.btn_try_again);
        AppCompatButton btnShare = dialog.findViewById(R.id.btn_share);

        // Set texts
        tvTitle.setText("No Players Available");
        tvMessage.setText("Currently, no live players are available for matchmaking.\n\n" +
                "Please try again later or invite friends to join the fun!");

        // Try Again
        btnTryAgain.setOnClickListener(v -> {
            dialog.dismiss();
            // Back to bet selection
            startActivity(new Intent(this, BetSelectionActivity.class));
            finish();
        });

        // Share App
        btnShare.setOnClickListener(v -> {
            // The share link is read from the database each time; when it is empty or the read
            // fails, a store URL built from the package name is used instead.
            DatabaseReference controlRef = dbRef.child("AppControl").child("appLink");
            controlRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String appLink = snapshot.getValue(String.class);
                    // An empty string is used when no referral code was saved, so the shared text
                    // still reads cleanly.
                    String referralCode = accountPref.getString("myReferCode", "");
                    // The invite message can be set through a saved preference; the built in
                    // sentence is used when it is missing.
                    String shareText = getSharedPreferences("appControlPref", MODE_PRIVATE)
                            .getString("tictactoemessage",
                                    "Join me in the ultimate Tic Tac Toe battle! Win real money and climb the leaderboard. Download now and let's play!");

                    if (appLink == null || appLink.isEmpty()) {
                        appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    }
                    String finalText = shareText + "\n\nUse Referral Code: " + referralCode + "\n\nDownload Link: " + appLink;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, finalText);
                    startActivity(Intent.createChooser(shareIntent, "Share App"));
                    dialog.dismiss();
                    finish();
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Fallback if node fails
                    String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    String referralCode = accountPref.getString("myReferCode", "");
                    String shareText = "Join me in the ultimate Tic Tac Toe battle! Win real money!\n\nReferral Code: " +
                            referralCode + "\nDownload: " + appLink;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, "Share App"));
                    dialog.dismiss();
                    finish();
                }
            });
        });

        dialog.show();
    }
    private void start10SecCountdown() {
        // Cancelling first stops the search timer, so the no players dialog cannot appear once a
        // match is found.
        cancelAllTimers();
        startTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long ms) { tvCountdown.setText("Starting in " + (ms / 1000) + "..."); }
            @Override
            public void onFinish() { startGameRoom(); }
        }.start();
    }

    /* ============================================================
                         GAME ROOM
       ============================================================ */

    private void startGameRoom() {
        // Both pairing paths set matchId before the countdown starts, so this branch only guards a
        // countdown that starts without a match id.
        if (matchId == null) {
            Toast.makeText(this, "Match error. Restarting...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent i = new Intent(this, GameRoomActivity.class);
        // The game room receives the match id, the stake and the opponent's number; the pot is not
        // passed.
        i.putExtra("matchId", matchId);
        i.putExtra("bet", betAmount);
        i.putExtra("opponentMobile", opponentMobile);
        startActivity(i);
        finish();
    }

    /* ============================================================
                     OPPONENT PROFILE
       ============================================================ */

    private void fetchOpponentData(String mobile) {
        dbRef.child("Accounts").child(mobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                String name = snap.child("userName").getValue(String.class);
                String photo = snap.child("profilePic").getValue(String.class);
                Integer wins = snap.child("wins").getValue(Integer.class);

                // Missing fields fall back to the name Player and zero wins, which overwrites the
                // earlier placeholder text.
                showOpponentFound(name != null ? name : "Player", wins != null ? wins : 0);

                // Without a photo URL the avatar keeps whatever image the layout already set.
                if (photo != null && !photo.isEmpty()) {
                    Glide.with(MatchmakingActivity.this).load(photo)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .circleCrop()
                            .into(opponentAvatar);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showOpponentFound("Player", 0);
            }
        });
    }

    /**
     * Can run twice per match, first with the placeholder and then with the loaded profile; every
     * step repeats without harm.
     */
    private void showOpponentFound(String name, int wins) {
        lottieSearching.cancelAnimation();
        lottieSearching.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        tvWaitTime.setVisibility(View.GONE);
        tvQueue.setVisibility(View.GONE);

        layoutOpponentFound.setVisibility(View.VISIBLE);
        tvOpponentName.setText(name + " (" + wins + " Wins)");
        opponentName.setText(name);

        lottieConfetti.setAnimation(R.raw.loading);
        lottieConfetti.playAnimation();

        soundPool.play(successSound, 1f, 1f, 0, 0, 1f);
        // The vibrator may be null on devices without one, so it is checked.
        if (vibrator != null) vibrator.vibrate(200);

        btnCancel.setEnabled(false);
        btnCancel.setVisibility(View.GONE);

        // Set here as well, so any path that shows the opponent also blocks back and cancel.
        isMatched = true;
    }

    /* ============================================================
                    BALANCE DEDUCT / REFUND
       ============================================================ */

    private void deductBetAmount() {
        // Running the deduction as a transaction keeps two sessions from spending the same
        // balance.
        accountRef.child("accountBalance").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData cur) {
                Integer bal = cur.getValue(Integer.class);
                // Aborting leaves the balance untouched and reaches onComplete with ok false,
                // which shows the insufficient balance message.
                if (bal == null || bal < betAmount) return Transaction.abort();
                cur.setValue(bal - betAmount);
                return Transaction.success(cur);
            }
            @Override
            public void onComplete(@Nullable DatabaseError err, boolean ok, @Nullable DataSnapshot cur) {
                betDeducted = ok;
                // If the screen closed while the deduction was in flight, the stake is returned at
                // once instead of starting a search nobody will see.
                if (ok && isFinishing()) { refundBetAmount(); return; }
                if (ok) {
                    tryJoinWaitingMatch();
                } else if (!isFinishing()) {
                    Toast.makeText(MatchmakingActivity.this, "Insufficient balance. Deposit more.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private void refundBetAmount() {
        if (!betDeducted) return;
        accountRef.child("accountBalance").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData cur) {
                Integer bal = cur.getValue(Integer.class);
                // A missing balance is left as is, yet the transaction still reports success.
                if (bal != null) cur.setValue(bal + betAmount);
                return Transaction.success(cur);
            }
            @Override
            public void onComplete(@Nullable DatabaseError err, boolean ok, @Nullable DataSnapshot cur) {
                // Cleared whether or not the refund committed, so a second refund request does
                // nothing.
                betDeducted = false;
            }
        });
    }

    /* ============================================================
                         HELPERS
       ============================================================ */

    private void cancelAllTimers() {
        // Each timer is nulled after cancel, so calling this again is harmless.
        if (searchTimer != null) { searchTimer.cancel(); searchTimer = null; }
        if (startTimer != null) { startTimer.cancel(); startTimer = null; }
    }

    private void setupRealtimeListeners() {
        // Back button
        btnBack.setOnClickListener(v -> {
            // Once paired, back does nothing here; onBackPressed shows a wait message instead.
            if (!isMatched) {
                cancelMatchmaking();
            }
        });

        // Cancel button
        btnCancel.setOnClickListener(v -> {
            // Unlike the back button, cancel has no isMatched check of its own; showOpponentFound
            // disables and hides it once a match is found.
            cancelMatchmaking();
        });

        // Listen to my profile
        accountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.child("userName").getValue(String.class);
                String profilePic = snapshot.child("profilePic").getValue(String.class);
                Integer depositBalance = snapshot.child("accountBalance").getValue(Integer.class);
                Integer withdrawBalance = snapshot.child("winningBalance").getValue(Integer.class);

                myUserName.setText(name != null ? name : "Player");
                depositBalanceText.setText("₹" + (depositBalance != null ? depositBalance : 0));
                withdrawBalanceText.setText("₹" + (withdrawBalance != null ? withdrawBalance : 0));

                // Glide is skipped while finishing, so no image load starts for a closing screen.
                if (profilePic != null && !profilePic.isEmpty() && !isFinishing()) {
                    Glide.with(MatchmakingActivity.this)
                            .load(profilePic)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .circleCrop()
                            .into(myProfileImage);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }
    /**
     * Order matters: timers stop first so no dialog or countdown fires during teardown, and the
     * refund is requested before the screen finishes.
     */
    private void cancelMatchmaking() {
        cancelAllTimers();
        refundBetAmount();

        if (queueRef != null) queueRef.child(mobileNumber).removeValue();
        // Only an unpaired match is deleted, matching the rule in showNoPlayerDialog.
        if (matchRef != null && !isMatched) matchRef.removeValue();
        if (matchRef != null && opponentListener != null) matchRef.removeEventListener(opponentListener);
        if (queueRef != null && queueListener != null) queueRef.removeEventListener(queueListener);

        finish();
    }

    @Override
    public void onBackPressed() {
        // During the countdown back is refused, so the player cannot leave a match that has
        // already been claimed.
        if (isMatched) {
            Toast.makeText(this, "Match is starting, please wait…", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelMatchmaking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound pool is created only after login succeeds, so it can still be null here.
        if (soundPool != null) soundPool.release();
        cancelAllTimers();
        // Each removal checks its reference, because a screen that closed early may never have
        // created the match or queue listener.
        if (matchRef != null && opponentListener != null) matchRef.removeEventListener(opponentListener);
        if (queueRef != null && queueListener != null) queueRef.removeEventListener(queueListener);
    }
}
