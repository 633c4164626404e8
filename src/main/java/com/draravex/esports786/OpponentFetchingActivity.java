/*
 * Runs matchmaking for a bet-based Ludo game on top of the Firebase Realtime Database. It adds the
 * player's entry to a matchmaking pool under ludo_config/matches, searches the pool for another
 * waiting entry with the same bet, and pairs the two entries through two chained transactions. The
 * side whose entry key sorts first creates a gameRooms record and writes its roomId onto both
 * entries, while the other side listens on that entry until the roomId appears. When no opponent
 * turns up in time, or a pairing, room or verification step fails, a bot opponent with a new room
 * is used instead. A verified room starts a ten second countdown and then opens LudoActivity, with
 * fields such as matchId, roomId and isOpponentFound carrying state between the asynchronous
 * callbacks.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Random;
import java.util.UUID;

/**
 * Everything after onCreate runs from database listeners and CountDownTimer callbacks. Most of
 * them check isOpponentFound first, so that once an opponent (real or bot) is settled, further
 * search ticks and claim events stop acting.
 */
public class OpponentFetchingActivity extends AppCompatActivity {
    /**
     * The mobileNumber stored in this preferences file is the player's identity: it is the key
     * under Accounts and the phoneNumber written into matchmaking entries and game rooms.
     */
    private static final String PREF_NAME = "accountPref";
    private static final String TAG = "OpponentFetchingActivity";
    private SharedPreferences accountPref;
    private DatabaseReference dbRef;
    private String phoneNumber;
    /**
     * Push key of this player's own entry under ludo_config/matches. Besides locating the entry,
     * it is compared with the opponent's key to decide which side creates the game room.
     */
    private String matchId;
    /**
     * Key of the gameRooms record. The creator side sets it in createGameRoom, the waiting side
     * reads it from the creator's entry, and cleanupAndCreateBotOpponent resets it to null when a
     * room is torn down.
     */
    private String roomId;
    /**
     * Holds either a real account phone number or "bot_" followed by a UUID. loadOpponentData
     * relies on that prefix to tell bots from real players.
     */
    private String opponentPhoneNumber;
    private String opponentName;
    private String opponentProfileUrl;
    /**
     * Comes from the launching intent and must be positive. The search only pairs entries whose
     * stored betAmount is exactly equal to this value.
     */
    private double betAmount;
    private TextView tvPlayerName, tvPlayerBet, tvOpponentName, tvOpponentBet, tvCountdown, tvLoading;
    private ImageView ivPlayerProfile, ivOpponentProfile;
    private ProgressBar progressBar;
    /**
     * Three timers: the 20 second search window, the 10 second wait for a roomId on the
     * non-creating side, and the 10 second pre-game countdown. onDestroy cancels all three.
     */
    private CountDownTimer searchTimer;
    private CountDownTimer matchStartTimer;
    private CountDownTimer roomWaitTimer;
    /**
     * Set once an opponent is fixed, either in the second transaction's completion or in
     * createBotOpponent. It is not reset anywhere in this class.
     */
    private volatile boolean isOpponentFound = false;
    /**
     * Listener on the creator's matchmaking entry while this side waits for a roomId. It is null
     * whenever no such listener is registered.
     */
    private ValueEventListener gameRoomListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opponent_fetching);

        accountPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        dbRef = FirebaseDatabase.getInstance().getReference();

        tvPlayerName = findViewById(R.id.tv_player_name);
        tvPlayerBet = findViewById(R.id.tv_player_bet);
        tvOpponentName = findViewById(R.id.tv_opponent_name);
        tvOpponentBet = findViewById(R.id.tv_opponent_bet);
        tvCountdown = findViewById(R.id.tv_countdown);
        tvLoading = findViewById(R.id.tv_loading);
        ivPlayerProfile = findViewById(R.id.iv_player_profile);
        ivOpponentProfile = findViewById(R.id.iv_opponent_profile);
        progressBar = findViewById(R.id.progress_bar);
        TextView tvTitle = findViewById(R.id.tv_title);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        tvTitle.startAnimation(fadeIn);

        // The empty default makes a missing key behave exactly like a logged-out user, who is sent
        // to LoginActivity.
        phoneNumber = accountPref.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Log.e(TAG, "Phone number not found in SharedPreferences");
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // A missing extra yields the 0.0 default, so it is rejected by the same check that rejects
        // negative amounts.
        betAmount = getIntent().getDoubleExtra("betAmount", 0.0);
        if (betAmount <= 0) {
            Log.e(TAG, "Invalid bet amount: " + betAmount);
            Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Both labels show the same amount because pairing only happens between equal bets, e.g.
        // 50.0 shows "Bet: 50.00 Coins". String.format without a Locale uses the device's default
        // locale for the decimal separator.
        tvPlayerBet.setText("Bet: " + String.format("%.2f", betAmount) + " Coins");
        tvOpponentBet.setText("Bet: " + String.format("%.2f", betAmount) + " Coins");
        Log.d(TAG, "Bet amount received: " + betAmount);

        // Load player data
        loadPlayerData();

        // Start matchmaking
        startMatchmaking();
    }

    /**
     * Reads Accounts/<phoneNumber> once, only to fill this player's name and avatar. It runs
     * alongside matchmaking, and its outcome, including failure, does not affect pairing.
     */
    private void loadPlayerData() {
        dbRef.child("Accounts").child(phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String playerName = snapshot.child("userName").getValue(String.class);
                    String playerProfileUrl = snapshot.child("profileImageUrl").getValue(String.class);

                    // A null or empty userName is shown as "Player".
                    tvPlayerName.setText(playerName != null && !playerName.isEmpty() ? playerName : "Player");
                    if (playerProfileUrl != null && !playerProfileUrl.isEmpty()) {
                        Picasso.get().load(playerProfileUrl).into(ivPlayerProfile);
                    } else {
                        ivPlayerProfile.setImageResource(R.drawable.ic_profile_placeholder);
                    }
                    Log.d(TAG, "Player data loaded: name=" + playerName);
                } else {
                    tvPlayerName.setText("Player");
                    Log.w(TAG, "Player data not found for phoneNumber: " + phoneNumber);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read only shows a toast; matchmaking still proceeds.
                Log.e(TAG, "Error loading player data: " + error.getMessage());
                Toast.makeText(OpponentFetchingActivity.this, "Error loading player data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates this player's pool entry, registers a listener for other searchers claiming it, and
     * starts the search timer. From this point either searchForOpponent or the claim listener can
     * lead into attemptToMatch.
     */
    private void startMatchmaking() {
        // Generate a unique match ID
        matchId = dbRef.child("ludo_config").child("matches").push().getKey();
        if (matchId == null) {
            Log.e(TAG, "Failed to generate matchId");
            Toast.makeText(this, "Matchmaking error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Add to matchmaking pool
        DatabaseReference matchRef = dbRef.child("ludo_config").child("matches").child(matchId);
        // The entry is built with four separate writes. searchForOpponent skips entries lacking a
        // timestamp or phoneNumber, so a half-written entry is not picked.
        matchRef.child("phoneNumber").setValue(phoneNumber);
        matchRef.child("betAmount").setValue(betAmount);
        matchRef.child("status").setValue("waiting");
        // Only the timestamp write has a failure handler. Its failure ends the screen.
        matchRef.child("timestamp").setValue(System.currentTimeMillis())
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to add to matchmaking pool: " + e.getMessage());
                    Toast.makeText(OpponentFetchingActivity.this, "Matchmaking error", Toast.LENGTH_SHORT).show();
                    finish();
                });
        Log.d(TAG, "Added to matchmaking pool: matchId=" + matchId);

        // When another searcher claims this entry, join it as it joins this one
        matchRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String claimerPhoneNumber = snapshot.child("opponentPhoneNumber").getValue(String.class);
                if (!isOpponentFound && claimerPhoneNumber != null) {
                    attemptToMatch(snapshot.child("opponentMatchId").getValue(String.class), claimerPhoneNumber);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error watching matchmaking entry: " + error.getMessage());
            }
        });

        // Update loading text every 5 seconds for 20 seconds
        searchTimer = new CountDownTimer(20_000, 5_000) {
            // Counts ticks for this timer instance only.
            int phase = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (isOpponentFound) return;
                phase++;
                switch (phase) {
                    case 1:
                        tvLoading.setText("Searching for opponent...");
                        break;
                    case 2:
                        tvLoading.setText("Still looking...");
                        break;
                    case 3:
                        tvLoading.setText("Almost there...");
                        break;
                }
                // The pool is queried again on every tick, so a searcher who joins after this one
                // can still be found within the window.
                searchForOpponent();
            }

            @Override
            public void onFinish() {
                // Removes the entry before switching to a bot, so no other searcher claims an
                // entry whose owner has stopped listening for a match.
                if (!isOpponentFound) {
                    // Clean up your matchmaking entry
                    cleanupMatchmakingEntry(matchId);

                    Log.d(TAG, "No opponent found, creating bot opponent");
                    createBotOpponent();
                }
            }
        };
        searchTimer.start();
    }

    /**
     * Makes one read of all pool entries with the same bet and tries to pair with the first one
     * that qualifies. If that attempt fails, the next tick tries again.
     */
    private void searchForOpponent() {
        if (isOpponentFound) return;

        // Entries written 30 seconds or more before now are ignored. For example, with now at
        // 100000 the cutoff is 70000: an entry at 70000 is skipped and one at 70001 is kept.
        // Timestamps come from each writer's own System.currentTimeMillis.
        long cutoffTime = System.currentTimeMillis() - 30_000;

        // With orderByChild and equalTo, only entries whose betAmount equals this one are
        // returned. Entries with equal values come back in key order, and push keys sort by
        // creation time, so older entries are tried first.
        dbRef.child("ludo_config").child("matches")
                .orderByChild("betAmount")
                .equalTo(betAmount)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A pairing may have completed, for example through the claim listener,
                        // while this query was in flight.
                        if (isOpponentFound) return;

                        for (DataSnapshot matchData : snapshot.getChildren()) {
                            Long timestamp = matchData.child("timestamp").getValue(Long.class);
                            String status = matchData.child("status").getValue(String.class);
                            String candidatePhone = matchData.child("phoneNumber").getValue(String.class);
                            String candidateMatchId = matchData.getKey();

                            // ✅ Ignore if timestamp invalid or old
                            if (timestamp == null || timestamp <= cutoffTime) continue;

                            // ✅ Ignore entries without a phone number and your own entry
                            if (candidatePhone == null || candidatePhone.equals(phoneNumber)) continue;

                            // ✅ Double-check not your own matchId
                            if (candidateMatchId.equals(matchId)) continue;

                            // ✅ Only match if opponent is still waiting
                            if ("waiting".equals(status)) {
                                attemptToMatch(candidateMatchId, candidatePhone);
                                return;
                            }
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(TAG, "Error searching for opponent: " + error.getMessage());
                        if (!isOpponentFound) {
                            Toast.makeText(OpponentFetchingActivity.this, "Error finding opponent", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Pairs this entry with opponentMatchId in two steps. First it claims its own entry, then the
     * opponent's, and it reverts its own entry if the second step fails. The same method serves
     * the searching side (called from searchForOpponent) and the claimed side (called from the
     * listener in startMatchmaking). matchId must already be set.
     */
    private void attemptToMatch(String opponentMatchId, String candidateOpponentPhoneNumber) {
        DatabaseReference matchRef = dbRef.child("ludo_config").child("matches").child(matchId);
        DatabaseReference opponentMatchRef = dbRef.child("ludo_config").child("matches").child(opponentMatchId);

        matchRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // doTransaction may run more than once, first against locally cached data that can
                // be null. Returning the data unchanged lets a differing server value trigger a
                // rerun with the real contents. Once an opponent is settled, nothing is changed.
                if (currentData.getValue() == null || isOpponentFound) {
                    return Transaction.success(currentData);
                }
                String status = currentData.child("status").getValue(String.class);
                // An entry that is no longer waiting is accepted unchanged only when it is already
                // paired with this same opponent, which happens when the other side claimed it
                // first. Otherwise the transaction aborts, so an entry paired with someone else is
                // not overwritten.
                if (!"waiting".equals(status)) {
                    if (opponentMatchId.equals(currentData.child("opponentMatchId").getValue(String.class))) {
                        return Transaction.success(currentData);
                    }
                    return Transaction.abort();
                }
                // No opponentPhoneNumber is written to this side's own entry here. The claim
                // listener in startMatchmaking therefore is not triggered by this side's own
                // write.
                currentData.child("status").setValue("matched");
                currentData.child("opponentMatchId").setValue(opponentMatchId);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (isOpponentFound) return;
                if (error != null) {
                    Log.e(TAG, "Transaction error for self: " + error.getMessage());
                    return;
                }
                // A transaction that aborts completes with committed false.
                if (!committed) {
                    Log.d(TAG, "Self transaction not committed, likely already matched");
                    return;
                }
                // Try to claim the opponent match
                opponentMatchRef.runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        if (currentData.getValue() == null || isOpponentFound) {
                            return Transaction.success(currentData);
                        }
                        String status = currentData.child("status").getValue(String.class);
                        if (!"waiting".equals(status)) {
                            if (matchId.equals(currentData.child("opponentMatchId").getValue(String.class))) {
                                return Transaction.success(currentData);
                            }
                            return Transaction.abort();
                        }
                        currentData.child("status").setValue("matched");
                        currentData.child("opponentMatchId").setValue(matchId);
                        // Writing opponentPhoneNumber onto the opponent's entry is what wakes that
                        // device's claim listener. That device then runs attemptToMatch back
                        // towards this entry.
                        currentData.child("opponentPhoneNumber").setValue(phoneNumber);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                        if (isOpponentFound) return;
                        if (error != null) {
                            Log.e(TAG, "Transaction error for opponent: " + error.getMessage());
                            // Puts this side's own entry back to waiting without an opponent.
                            // Another searcher, or this side's next tick, can then pair it again.
                            matchRef.child("status").setValue("waiting");
                            matchRef.child("opponentMatchId").removeValue();
                            return;
                        }
                        if (!committed) {
                            Log.d(TAG, "Opponent transaction not committed, reverting self");
                            matchRef.child("status").setValue("waiting");
                            matchRef.child("opponentMatchId").removeValue();
                            return;
                        }
                        // Both matches claimed successfully
                        isOpponentFound = true;
                        opponentPhoneNumber = candidateOpponentPhoneNumber;
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }

                        // Determine who creates the game room (based on matchId comparison)
                        boolean isCreator = matchId.compareTo(opponentMatchId) < 0 ? matchId.equals(matchId) : matchId.equals(opponentMatchId);

                        if (isCreator) {
                            // createGameRoom assigns roomId before this callback runs. The waiting
                            // side listens on this side's own entry, so the first roomId write
                            // below is the one it reacts to.
                            createGameRoom(opponentPhoneNumber, () -> {
                                // Update both matches with roomId
                                matchRef.child("roomId").setValue(roomId)
                                        .addOnSuccessListener(aVoid -> {
                                            opponentMatchRef.child("roomId").setValue(roomId)
                                                    .addOnSuccessListener(aVoid2 -> {
                                                        // ✅ Both set roomId successfully
                                                        cleanupMatchmakingEntry(matchId);
                                                        cleanupMatchmakingEntry(opponentMatchId);
                                                        loadOpponentData(opponentPhoneNumber);
                                                    })
                                                    .addOnFailureListener(e -> {
                                                        Log.e(TAG, "Failed to set roomId for opponent: " + e.getMessage());
                                                        // Falls back to a bot if either write fails.
                                                        // cleanupAndCreateBotOpponent also deletes the room
                                                        // created above.
                                                        cleanupAndCreateBotOpponent();
                                                    });
                                        })
                                        .addOnFailureListener(e -> {
                                            Log.e(TAG, "Failed to set roomId for self: " + e.getMessage());
                                            cleanupAndCreateBotOpponent();
                                        });

                            });

                        } else {
                            // From this side's view, opponentMatchId is the creator's own entry,
                            // which is where the creator writes roomId first.
                            waitForGameRoom(opponentMatchId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes one pool entry, and on error retries once after one second on the main looper. A
     * second failure is only logged. A null id does nothing.
     */
    private void cleanupMatchmakingEntry(String matchIdToRemove) {
        if (matchIdToRemove == null) return;

        dbRef.child("ludo_config")
                .child("matches")
                .child(matchIdToRemove)
                .removeValue((error, ref) -> {
                    if (error != null) {
                        Log.e(TAG, "Error removing matchmaking entry " + matchIdToRemove + ": " + error.getMessage());
                        // Retry once after short delay
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            dbRef.child("ludo_config")
                                    .child("matches")
                                    .child(matchIdToRemove)
                                    .removeValue((err2, ref2) -> {
                                        if (err2 != null) {
                                            Log.e(TAG, "Retry failed for removing matchmaking entry " + matchIdToRemove + ": " + err2.getMessage());
                                        } else {
                                            Log.d(TAG, "Matchmaking entry removed on retry: " + matchIdToRemove);
                                        }
                                    });
                        }, 1000); // 1 second delay
                    } else {
                        Log.d(TAG, "Matchmaking entry removed: " + matchIdToRemove);
                    }
                });
    }

    /**
     * Registers a listener on the creator's entry until a non-empty roomId appears. A 10 second
     * timer ends the wait with a bot fallback if none arrives.
     */
    private void waitForGameRoom(String opponentMatchId) {
        gameRoomListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The listener also fires when the entry is deleted; a missing snapshot is ignored
                // here.
                if (!isOpponentFound || !snapshot.exists()) return;

                String storedRoomId = snapshot.child("roomId").getValue(String.class);
                if (storedRoomId != null && !storedRoomId.isEmpty()) {
                    roomId = storedRoomId;
                    // The listener is one-shot: it removes itself as soon as it has read a roomId.
                    dbRef.child("ludo_config").child("matches").child(opponentMatchId).removeEventListener(this);
                    gameRoomListener = null;

                    // ✅ Remove both matchmaking entries
                    cleanupMatchmakingEntry(matchId);
                    cleanupMatchmakingEntry(opponentMatchId);

                    // The opponentPhoneNumber field was set in attemptToMatch before this wait
                    // began.
                    loadOpponentData(opponentPhoneNumber);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error waiting for game room: " + error.getMessage());
                if (isOpponentFound) {
                    dbRef.child("ludo_config").child("matches").child(opponentMatchId).removeEventListener(gameRoomListener);
                    gameRoomListener = null;
                }
                if (!isOpponentFound) {
                    Toast.makeText(OpponentFetchingActivity.this, "Error finding game room", Toast.LENGTH_SHORT).show();
                    cleanupAndCreateBotOpponent();
                }
            }
        };

        dbRef.child("ludo_config").child("matches").child(opponentMatchId).addValueEventListener(gameRoomListener);

        // onTick does nothing; only the 10 second deadline matters. roomId is still null at that
        // point only if the listener never delivered one.
        roomWaitTimer = new CountDownTimer(10_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (isOpponentFound && roomId == null) {
                    Log.w(TAG, "Timeout waiting for game room, falling back to bot");
                    if (gameRoomListener != null) {
                        dbRef.child("ludo_config").child("matches").child(opponentMatchId).removeEventListener(gameRoomListener);
                        gameRoomListener = null;
                    }
                    cleanupAndCreateBotOpponent();
                }
            }
        }.start();
    }

    /**
     * Looks up a real opponent's name and avatar in Accounts, while a "bot_" id skips the lookup.
     * Both paths go on to verifyGameRoom. The parameter shadows the field of the same name.
     */
    private void loadOpponentData(String opponentPhoneNumber) {
        if (opponentPhoneNumber.startsWith("bot_")) {
            opponentName = getRandomPlayerName();
            opponentProfileUrl = "";
            tvOpponentName.setText(opponentName);
            ivOpponentProfile.setImageResource(R.drawable.ic_profile_placeholder);
            Log.d(TAG, "Bot opponent loaded: " + opponentPhoneNumber);
            verifyGameRoom(opponentPhoneNumber);
            return;
        }

        dbRef.child("Accounts").child(opponentPhoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    opponentName = snapshot.child("userName").getValue(String.class);
                    // A null or empty userName is replaced by a random display name.
                    opponentName = opponentName != null && !opponentName.isEmpty() ? opponentName : getRandomPlayerName();
                    opponentProfileUrl = snapshot.child("profileImageUrl").getValue(String.class);

                    tvOpponentName.setText(opponentName);
                    if (opponentProfileUrl != null && !opponentProfileUrl.isEmpty()) {
                        Picasso.get().load(opponentProfileUrl).into(ivOpponentProfile);
                    } else {
                        ivOpponentProfile.setImageResource(R.drawable.ic_profile_placeholder);
                    }
                    Log.d(TAG, "Opponent data loaded: name=" + opponentName + ", profileUrl=" + opponentProfileUrl);
                    verifyGameRoom(opponentPhoneNumber);
                } else {
                    // An opponent with no account record is dropped in favour of a bot.
                    Log.w(TAG, "Opponent data not found, falling back to bot: " + opponentPhoneNumber);
                    cleanupAndCreateBotOpponent();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error loading opponent data: " + error.getMessage());
                Toast.makeText(OpponentFetchingActivity.this, "Error loading opponent data", Toast.LENGTH_SHORT).show();
                cleanupAndCreateBotOpponent();
            }
        });
    }

    /**
     * Confirms that the room exists, holds these two players in either order, and is still waiting
     * before the countdown starts. Either order is accepted because createGameRoom always stores
     * the creating device as player1. A waiting side B paired with creator A therefore sees
     * player1=A and player2=B and passes through the second branch.
     */
    private void verifyGameRoom(String opponentPhoneNumber) {
        // roomId can be null here, for example after a bot fallback has already reset it.
        if (roomId == null) {
            Log.e(TAG, "roomId is null, cannot verify game room");
            cleanupAndCreateBotOpponent();
            return;
        }

        dbRef.child("gameRooms").child(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String storedPlayer1 = snapshot.child("player1").getValue(String.class);
                    String storedPlayer2 = snapshot.child("player2").getValue(String.class);
                    String status = snapshot.child("status").getValue(String.class);

                    if (storedPlayer1 != null && storedPlayer2 != null &&
                            ((storedPlayer1.equals(phoneNumber) && storedPlayer2.equals(opponentPhoneNumber)) ||
                                    (storedPlayer1.equals(opponentPhoneNumber) && storedPlayer2.equals(phoneNumber))) &&
                            "waiting".equals(status)) {
                        Log.d(TAG, "Game room verified: roomId=" + roomId);
                        startCountdown(opponentPhoneNumber);
                    } else {
                        Log.w(TAG, "Game room mismatch or invalid status: player1=" + storedPlayer1 + ", player2=" + storedPlayer2 + ", status=" + status);
                        cleanupAndCreateBotOpponent();
                    }
                } else {
                    Log.w(TAG, "Game room does not exist: " + roomId);
                    cleanupAndCreateBotOpponent();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error verifying game room: " + error.getMessage());
                Toast.makeText(OpponentFetchingActivity.this, "Error verifying game room", Toast.LENGTH_SHORT).show();
                cleanupAndCreateBotOpponent();
            }
        });
    }

    /**
     * Picks uniformly from 50 fixed display names, which are used for bots and for opponents
     * without a stored name.
     */
    private String getRandomPlayerName() {
        String[] names = {
                "Alex", "Skyler", "Jordan", "Taylor", "Casey",
                "Riley", "Morgan", "Avery", "Quinn", "Peyton",
                "Jamie", "Cameron", "Dakota", "Sydney", "Bailey",
                "Hayden", "Parker", "Reese", "Kendall", "Aspen",
                "Emery", "Rowan", "Sage", "Teagan", "Finley",
                "Drew", "Blair", "Rory", "Ellis", "Juniper",
                "Wren", "Marley", "Sutton", "Hadley", "Kieran",
                "Nico", "Jaden", "Tatum", "Leighton", "Sawyer",
                "Arden", "Bryn", "Shiloh", "Lennox", "Karter",
                "Amari", "Phoenix", "Zion", "Remy", "Eden"
        };
        Random random = new Random();
        // nextInt(50) returns 0 to 49, which is always a valid index into the array.
        return names[random.nextInt(names.length)];
    }

    /**
     * Deletes the current room if there is one and clears roomId so the next step creates a fresh
     * room. It then removes this side's own pool entry and switches to a bot. The opponent's entry
     * is not touched here.
     */
    private void cleanupAndCreateBotOpponent() {
        if (roomId != null) {
            dbRef.child("gameRooms").child(roomId).removeValue((error, ref) -> {
                if (error != null) {
                    Log.e(TAG, "Error cleaning up game room: " + error.getMessage());
                } else {
                    Log.d(TAG, "Game room cleaned up: " + roomId);
                }
            });
            // roomId is cleared right away, before the delete's callback runs.
            roomId = null;
        }
        if (matchId != null) {
            cleanupMatchmakingEntry(matchId);
        }
        createBotOpponent();
    }

    /**
     * Sets isOpponentFound first so that pending searches, claim events and transactions stop
     * acting. It then creates a room with the bot as player2 and goes straight to the countdown,
     * skipping verifyGameRoom.
     */
    private void createBotOpponent() {
        isOpponentFound = true;
        // The "bot_" prefix is what loadOpponentData checks, and the random UUID keeps each bot id
        // distinct.
        opponentPhoneNumber = "bot_" + UUID.randomUUID().toString();
        opponentName = getRandomPlayerName();
        opponentProfileUrl = "";
        tvOpponentName.setText(opponentName);
        ivOpponentProfile.setImageResource(R.drawable.ic_profile_placeholder);

        createGameRoom(opponentPhoneNumber, () -> {
            Log.d(TAG, "Bot opponent created: " + opponentPhoneNumber);
            startCountdown(opponentPhoneNumber);
        });
    }

    /**
     * Creates a gameRooms record under a new random UUID with this device as player1. roomId is
     * assigned before the writes, so onSuccess and the callers' callbacks can read it.
     */
    private void createGameRoom(String opponentPhoneNumber, Runnable onSuccess) {
        roomId = UUID.randomUUID().toString();
        DatabaseReference roomRef = dbRef.child("gameRooms").child(roomId);
        roomRef.child("player1").setValue(phoneNumber);
        roomRef.child("player2").setValue(opponentPhoneNumber);
        roomRef.child("betAmount").setValue(betAmount);
        roomRef.child("gameType").setValue("Ludo");
        // The record is written field by field, and only the status write's result decides between
        // running onSuccess and falling back to a bot.
        roomRef.child("status").setValue("waiting")
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Game room created: roomId=" + roomId + ", opponentPhoneNumber=" + opponentPhoneNumber);
                    onSuccess.run();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to create game room: " + e.getMessage());
                    Toast.makeText(OpponentFetchingActivity.this, "Error creating game room", Toast.LENGTH_SHORT).show();
                    cleanupAndCreateBotOpponent();
                });
    }

    /**
     * Hides the loading views and runs a 10 second countdown with 1 second ticks. The shown number
     * uses integer division, so 9,500 ms left shows 9.
     */
    private void startCountdown(String opponentPhoneNumber) {
        progressBar.setVisibility(View.GONE);
        tvLoading.setVisibility(View.GONE);
        tvCountdown.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        tvCountdown.startAnimation(fadeIn);

        matchStartTimer = new CountDownTimer(10_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvCountdown.setText("Match starts in: " + (millisUntilFinished / 1_000));
            }

            @Override
            public void onFinish() {
                // The room is checked again at the end of the countdown, since it may have been
                // deleted or changed status meanwhile. Only a room still "waiting" leads into the
                // game.
                dbRef.child("gameRooms").child(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists() && "waiting".equals(snapshot.child("status").getValue(String.class))) {
                            // Hands the room, bet and opponent details to LudoActivity. finish()
                            // removes this screen from the back stack.
                            Intent intent = new Intent(OpponentFetchingActivity.this, LudoActivity.class);
                            intent.putExtra("roomId", roomId);
                            intent.putExtra("betAmount", betAmount);
                            intent.putExtra("opponentName", opponentName);
                            intent.putExtra("opponentProfileUrl", opponentProfileUrl);
                            intent.putExtra("opponentPhoneNumber", opponentPhoneNumber);
                            Log.d(TAG, "Starting GameLobbyActivity: roomId=" + roomId + ", betAmount=" + betAmount + ", opponentName=" + opponentName + ", opponentProfileUrl=" + opponentProfileUrl + ", opponentPhoneNumber=" + opponentPhoneNumber);
                            startActivity(intent);
                            finish();
                        } else {
                            Log.w(TAG, "Game room invalid before transition: " + roomId);
                            Toast.makeText(OpponentFetchingActivity.this, "Game room expired, starting with bot", Toast.LENGTH_SHORT).show();
                            // A room that has disappeared or changed status sends the player to a
                            // new bot room.
                            cleanupAndCreateBotOpponent();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(TAG, "Error verifying game room before transition: " + error.getMessage());
                        Toast.makeText(OpponentFetchingActivity.this, "Error starting game", Toast.LENGTH_SHORT).show();
                        cleanupAndCreateBotOpponent();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an unpaired entry is removed here; after pairing, the pairing flow removes the
        // entries itself.
        if (!isOpponentFound && matchId != null) {
            cleanupMatchmakingEntry(matchId);
        }
        if (gameRoomListener != null && opponentPhoneNumber != null && matchId != null) {
            dbRef.child("ludo_config").child("matches").child(matchId).removeEventListener(gameRoomListener);
            gameRoomListener = null;
        }
        // Cancelling the timers keeps their onFinish callbacks from starting bot fallbacks or
        // launching LudoActivity after the screen is destroyed.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        if (matchStartTimer != null) {
            matchStartTimer.cancel();
            matchStartTimer = null;
        }
        if (roomWaitTimer != null) {
            roomWaitTimer.cancel();
            roomWaitTimer = null;
        }
        Log.d(TAG, "OpponentFetchingActivity destroyed");
    }
}
