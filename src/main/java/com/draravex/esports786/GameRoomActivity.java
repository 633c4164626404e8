/*
 * Runs one online two-player tic-tac-toe match for a bet, keeping a nine-cell board in step with a
 * Firebase Realtime Database match node. A local tap writes the cell, the mover, a timestamp and
 * the move counter to that node. A value listener on the node reads the player slots to pick X or
 * O, copies the board and counter back, and then either applies a winner already stored on the
 * server or checks the board itself. A two-minute countdown ends the match if no result comes
 * first. endGame acts once per screen, guarded by gameActive: it credits the account on a win or
 * draw, records the winner and the history entry, removes the match node and shows a result sheet.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class GameRoomActivity extends AppCompatActivity {

    // Views
    private TextView tvGameStatus, tvTimer;
    private TextView myName, opponentName, tvMyWins, tvOpponentWins;
    private CircleImageView myAvatar, opponentAvatar;
    private LottieAnimationView lottieConfetti;

    // Firebase
    private DatabaseReference matchRef, accountRef;
    /**
     * Kept in a field so onDestroy can detach this same listener instance from matchRef.
     */
    private ValueEventListener equalListener;

    // Data
    private String myMobile, opponentMobile, matchId, mySymbol;
    /**
     * Read from the "bet" intent extra with a default of 100; every payout and the play-again
     * extra are derived from it.
     */
    private int betAmount;
    /**
     * Stays true until endGame runs; while true it allows taps, listener updates and timer expiry,
     * and it blocks leaving the screen.
     */
    private boolean gameActive = true;
    /**
     * After each server update this is recomputed from moveCounter parity, so an even count always
     * means X is to move.
     */
    private int activePlayer = 0; // 0=X, 1=O
    /**
     * Every cell is filled with "" in initializeViews, so later isEmpty and equals calls on
     * elements never see null.
     */
    private final String[] gameState = new String[9]; // "", "X", "O"
    /**
     * Count of moves made so far, mirrored to the "counter" child and overwritten by the server
     * value on each listener callback.
     */
    private int moveCounter = 0;
    /**
     * Set while a local move is being applied and cleared by checkWinner once the game continues;
     * while set, taps are ignored and the listener skips refreshing the status.
     */
    private boolean moveLocked = false;

    // Grid
    private ImageButton[] cells = new ImageButton[9];
    private CountDownTimer gameTimer;

    // Sound
    private SoundPool soundPool;
    private int clickSound, winSound;

    // Winning combos
    private final int[][] WIN_POSITIONS = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, // Rows
            {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, // Columns
            {0, 4, 8}, {2, 4, 6}             // Diagonals
    };

    /**
     * Views are bound first because the later steps attach listeners to them; if the session data
     * is missing, the method returns before anything touches matchRef or accountRef.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_room);

        initializeViews();
        if (!initializeFirebase()) {
            finish();
            return;
        }
        initializeSound();
        loadPlayerInfo();
        setupBoardClicks();
        startFirebaseListener();
        startMatchTimer();
    }

    private void initializeViews() {
        // Status & UI
        tvGameStatus = findViewById(R.id.tv_game_status);
        tvTimer = findViewById(R.id.tv_timer);
        myName = findViewById(R.id.myName);
        opponentName = findViewById(R.id.opponentName);
        tvMyWins = findViewById(R.id.tv_my_wins);
        tvOpponentWins = findViewById(R.id.tv_opponent_wins);
        myAvatar = findViewById(R.id.myAvatar);
        opponentAvatar = findViewById(R.id.opponentAvatar);
        lottieConfetti = findViewById(R.id.lottie_confetti);

        // Back button
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            // Leaving is refused for the whole match, the same rule onBackPressed applies to the
            // system back action.
            if (gameActive) {
                Toast.makeText(this, "Cannot leave during game!", Toast.LENGTH_SHORT).show();
            } else {
                onBackPressed();
            }
        });

        // Initialize cells
        int[] cellIds = {R.id.cell_0, R.id.cell_1, R.id.cell_2, R.id.cell_3,
                R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8};
        for (int i = 0; i < cellIds.length; i++) {
            cells[i] = findViewById(cellIds[i]);
        }

        tvGameStatus.setText("Game Starting...");

        // Initialize game state
        for (int i = 0; i < 9; i++) gameState[i] = "";
    }

    /**
     * All three strings are required because they become database path segments and values in the
     * winner field; if any is missing the user is sent to login and false stops onCreate.
     */
    private boolean initializeFirebase() {
        SharedPreferences prefs = getSharedPreferences("accountPref", MODE_PRIVATE);
        myMobile = prefs.getString("mobileNumber", null);
        matchId = getIntent().getStringExtra("matchId");
        betAmount = getIntent().getIntExtra("bet", 100);
        opponentMobile = getIntent().getStringExtra("opponentMobile");

        if (myMobile == null || matchId == null || opponentMobile == null) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return false;
        }

        // The match node holds the board, counter, player slots and winner; the account node holds
        // the profile, balances, wins and history.
        matchRef = FirebaseDatabase.getInstance().getReference("matches").child(matchId);
        accountRef = FirebaseDatabase.getInstance().getReference("Accounts").child(myMobile);
        return true;
    }

    private void initializeSound() {
        // At most five sounds can play at once; load returns ids straight away, and play uses them
        // later.
        soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        clickSound = soundPool.load(this, R.raw.click_sound, 1);
        winSound = soundPool.load(this, R.raw.win_sound, 1);
    }

    /**
     * Two one-shot reads fill in the names, win counts and avatars of both players; neither read
     * changes game state.
     */
    private void loadPlayerInfo() {
        // Load my info
        accountRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.child("userName").getValue(String.class);
                Long wins = snapshot.child("wins").getValue(Long.class);
                String pic = snapshot.child("profilePic").getValue(String.class);

                myName.setText(name != null ? name : "You");
                // A missing wins value is shown as "0 Wins" instead of "null Wins".
                tvMyWins.setText((wins != null ? wins : 0) + " Wins");

                if (pic != null && !pic.isEmpty()) {
                    Glide.with(GameRoomActivity.this).load(pic).circleCrop().into(myAvatar);
                }
            }

            // If reading your own profile fails, the views keep their layout defaults.
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });

        // Load opponent info
        DatabaseReference oppRef = FirebaseDatabase.getInstance().getReference("Accounts").child(opponentMobile);
        oppRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.child("userName").getValue(String.class);
                Long wins = snapshot.child("wins").getValue(Long.class);
                String pic = snapshot.child("profilePic").getValue(String.class);

                opponentName.setText(name != null ? name : "Opponent");
                tvOpponentWins.setText((wins != null ? wins : 0) + " Wins");

                if (pic != null && !pic.isEmpty()) {
                    Glide.with(GameRoomActivity.this).load(pic).circleCrop().into(opponentAvatar);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a failed read the opponent gets the same defaults used for a missing name or
                // wins value.
                opponentName.setText("Opponent");
                tvOpponentWins.setText("0 Wins");
            }
        });
    }

    /**
     * A tap counts only when the game is active, the cell is empty, no local move is pending, a
     * symbol has been assigned and it is this player's turn. For example, after three moves
     * activePlayer is 1, so only the O player gets past the second check.
     */
    private void playerTap(final int pos) {
        if (!gameActive || !gameState[pos].isEmpty() || moveLocked) return;
        if (mySymbol == null || !mySymbol.equals(getSymbol(activePlayer))) return;

        // Incrementing before the write means the stored counter includes this move: a fourth move
        // writes 4, and the listener then computes 4 % 2 = 0, so X moves next.
        moveCounter++;
        moveLocked = true;
        soundPool.play(clickSound, 1, 1, 0, 0, 1);

        gameState[pos] = mySymbol;
        animateCell(pos);

        // Update Firebase
        Map<String, Object> update = new HashMap<>();
        // The "board/<pos>" key lets updateChildren change just this one cell together with the
        // other fields in a single multi-path update.
        update.put("board/" + pos, mySymbol);
        update.put("lastMove", myMobile);
        update.put("lastMoveAt", ServerValue.TIMESTAMP);
        update.put("counter", moveCounter);
        matchRef.updateChildren(update);

        // Flipping locally lets the status show the opponent's turn without waiting for the server
        // to echo the move back.
        activePlayer = 1 - activePlayer;
        checkWinner();
    }

    /**
     * Only moves made on this device are animated, which is why the icon comes from mySymbol;
     * moves arriving from the server go through updateCellUI and appear without motion.
     */
    private void animateCell(int pos) {
        cells[pos].setTranslationY(-1000F);
        cells[pos].setImageResource(mySymbol.equals("X") ? R.drawable.ic_x : R.drawable.ic_o);
        // The cell starts 1000 pixels above its place and slides back down over 300 ms.
        cells[pos].animate().translationYBy(1000F).setDuration(300);
    }

    private String getSymbol(int player) {
        return player == 0 ? "X" : "O";
    }

    /**
     * Below five moves no line can be complete, because X places its third mark at the fifth move
     * at the earliest; in that case the lock is released and play goes on.
     */
    private void checkWinner() {
        if (moveCounter < 5) {
            moveLocked = false;
            updateStatus();
            return;
        }

        // Check winning combinations
        for (int[] pos : WIN_POSITIONS) {
            if (!gameState[pos[0]].isEmpty() &&
                    gameState[pos[0]].equals(gameState[pos[1]]) &&
                    gameState[pos[1]].equals(gameState[pos[2]])) {
                // The result follows from whose symbol fills the line, so both devices reach
                // opposite outcomes from the same board.
                endGame(gameState[pos[0]].equals(mySymbol) ? "win" : "lose");
                return;
            }
        }

        // Nine moves with no complete line means the board is full, which is a draw.
        if (moveCounter == 9) {
            endGame("draw");
        } else {
            moveLocked = false;
            updateStatus();
        }
    }

    private void setupBoardClicks() {
        for (int i = 0; i < 9; i++) {
            final int pos = i;
            cells[i].setOnClickListener(v -> playerTap(pos));
        }
    }

    private void updateStatus() {
        if (mySymbol == null) {
            tvGameStatus.setText("Loading game...");
            return;
        }
        boolean myTurn = mySymbol.equals(getSymbol(activePlayer));
        tvGameStatus.setText(myTurn ? "Your Turn" : "Opponent's Turn");
    }

    /**
     * Every change to the match node, including echoes of this device's own writes, arrives here;
     * cells already equal to the local board are not counted as changes.
     */
    private void startFirebaseListener() {
        equalListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Once endGame has run, or the node has been removed by deleteMatchFromServer,
                // further callbacks are ignored.
                if (!snapshot.exists() || !gameActive) return;

                // Get player symbols
                String p1 = snapshot.child("player1").getValue(String.class);
                String p2 = snapshot.child("player2").getValue(String.class);
                // The player1 slot plays X and player2 plays O; if neither slot holds this number,
                // mySymbol keeps its earlier value, and a null value blocks taps.
                if (p1 != null && p2 != null) {
                    if (p1.equals(myMobile)) {
                        mySymbol = "X";
                    } else if (p2.equals(myMobile)) {
                        mySymbol = "O";
                    }
                }

                // Get move counter
                Long counter = snapshot.child("counter").getValue(Long.class);
                if (counter != null) {
                    moveCounter = counter.intValue();
                }

                // Update board
                boolean changed = false;
                for (int i = 0; i < 9; i++) {
                    String val = snapshot.child("board").child(String.valueOf(i)).getValue(String.class);
                    if (val == null) val = "";
                    if (!gameState[i].equals(val)) {
                        gameState[i] = val;
                        updateCellUI(i);
                        changed = true;
                    }
                }

                // Check for winner
                String winner = snapshot.child("winner").getValue(String.class);
                // The winner field holds a phone number or "TIE", as written by
                // writeWinnerToServer on either device, and is turned into this device's own
                // result.
                if (winner != null) {
                    if ("TIE".equals(winner)) {
                        endGame("draw");
                    } else {
                        endGame(winner.equals(myMobile) ? "win" : "lose");
                    }
                    return;
                }

                // Update turn
                activePlayer = moveCounter % 2;
                // A changed board is checked for a finished game; if nothing changed, the status
                // is refreshed unless a local move is still pending.
                if (changed) checkWinner();
                else if (!moveLocked) updateStatus();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        };
        matchRef.addValueEventListener(equalListener);
    }

    /**
     * The drawable always comes from gameState, and an empty string clears the cell.
     */
    private void updateCellUI(int pos) {
        runOnUiThread(() -> {
            if ("X".equals(gameState[pos])) {
                cells[pos].setImageResource(R.drawable.ic_x);
            } else if ("O".equals(gameState[pos])) {
                cells[pos].setImageResource(R.drawable.ic_o);
            } else {
                cells[pos].setImageDrawable(null);
            }
        });
    }

    /**
     * The guard stops a second call, for example from the timer and the listener both firing, from
     * crediting or writing twice.
     */
    private void endGame(String result) {
        if (!gameActive) return;
        gameActive = false;
        if (gameTimer != null) gameTimer.cancel();

        // 0 = win, 1 = draw, 2 = lose
        int outcome;
        switch (result) {
            case "win": outcome = 0; break;
            case "draw": outcome = 1; break;
            case "lose": outcome = 2; break;
            // Any other string falls through to the default branch below and is shown as a loss.
            default: outcome = -1;
        }

        String title, msg;
        long winAmount = 0;

        switch (outcome) {
            case 0: // Win
                // A win pays 1.8 times the bet, truncated: a bet of 100 gives 180, and a bet of 55
                // gives 99.
                title = "You Win ₹" + (int) (betAmount * 1.8);
                msg = "Congratulations! You won the match.";
                winAmount = (long)(betAmount * 1.8);
                updateScoreAndBalance();
                break;

            case 1: // Draw
                title = "Match Draw!";
                msg = "Bet refunded (5% platform fee)";
                // A draw returns 95 percent of the bet, truncated: a bet of 100 gives 95, and a
                // bet of 50 gives 47.
                winAmount = (long)(betAmount * 0.95);
                // ServerValue.increment adds on the server, so other writes to the balance at the
                // same time are not overwritten.
                accountRef.child("accountBalance").setValue(ServerValue.increment(winAmount));
                break;

            // Reached for a loss and also for the unknown outcome -1.
            default: // Lose
                title = "You Lose!";
                msg = "Better luck next time!";
                break;
        }

        // The winner is written before the node is deleted, so the opponent's listener can read
        // the result if it gets that update before the removal.
        writeWinnerToServer(result);
        saveMatchHistory(result, winAmount);
        deleteMatchFromServer();
        showResultBottomSheet(title, msg, result.equals("win"));
    }

    private void writeWinnerToServer(String result) {
        Map<String, Object> update = new HashMap<>();
        update.put("status", "completed");
        update.put("winner", result.equals("draw") ? "TIE" :
                result.equals("win") ? myMobile : opponentMobile);
        matchRef.updateChildren(update);
    }

    /**
     * The entry is keyed by matchId, so writing the same match again replaces its entry instead of
     * adding a new one.
     */
    private void saveMatchHistory(String result, long amount) {
        Map<String, Object> data = new HashMap<>();
        data.put("matchId", matchId);
        data.put("betAmount", betAmount);
        data.put("winAmount", amount);
        data.put("result", result);
        data.put("dateTime", ServerValue.TIMESTAMP);
        accountRef.child("TicTacToeHistory").child(matchId).setValue(data);
    }

    /**
     * Removes the whole match node; the next listener callback then sees no data and returns at
     * once.
     */
    private void deleteMatchFromServer() {
        matchRef.removeValue();
    }

    /**
     * The sheet cannot be dismissed with back or an outside tap, so the player must pick one of
     * its two buttons.
     */
    private void showResultBottomSheet(String title, String msg, boolean isWin) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_result, null);

        TextView tvTitle = view.findViewById(R.id.tv_result_title);
        TextView tvMessage = view.findViewById(R.id.tv_result_message);
        LottieAnimationView lottie = view.findViewById(R.id.lottie_result);

        tvTitle.setText(title);
        tvMessage.setText(msg);

        if (isWin) {
            lottie.setAnimation(R.raw.winner);
            soundPool.play(winSound, 1, 1, 0, 0, 1);
            lottieConfetti.setVisibility(View.VISIBLE);
            lottieConfetti.playAnimation();
        } else {
            lottie.setAnimation(R.raw.crying);
        }
        lottie.playAnimation();

        view.findViewById(R.id.btn_play_again).setOnClickListener(x -> {
            dialog.dismiss();
            // Play again opens matchmaking with the same bet amount.
            startActivity(new Intent(this, MatchmakingActivity.class)
                    .putExtra("bet", betAmount));
            finish();
        });

        view.findViewById(R.id.btn_home).setOnClickListener(x -> {
            dialog.dismiss();
            // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity and closes the
            // screens above it, instead of stacking a new copy.
            startActivity(new Intent(this, HomeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Win payouts go to winningBalance, while draw refunds go to accountBalance in endGame.
     */
    private void updateScoreAndBalance() {
        accountRef.child("winningBalance").setValue(ServerValue.increment((long)(betAmount * 1.8)));
        accountRef.child("wins").setValue(ServerValue.increment(1));
    }

    private void startMatchTimer() {
        // Counts down 120000 ms in 1000 ms ticks.
        gameTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long ms) {
                // For example, 95000 ms remaining gives 95 seconds and shows "1:35".
                int sec = (int) (ms / 1000);
                tvTimer.setText(String.format("%d:%02d", sec / 60, sec % 60));
            }

            @Override
            public void onFinish() {
                // Timer expired - treat as loss for active player
                if (gameActive) {
                    // Without a symbol the player slots were never matched to this device, so
                    // expiry is treated as a draw.
                    if (mySymbol == null) {
                        endGame("draw");
                        return;
                    }
                    // Whoever is due to move when time runs out loses.
                    boolean isMyTurn = mySymbol.equals(getSymbol(activePlayer));
                    endGame(isMyTurn ? "lose" : "win");
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // While the match is active the back action only shows a toast.
        if (gameActive) {
            Toast.makeText(this, "Game in progress!", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover onCreate finishing early, when the references, listener and timer
        // may never have been created.
        if (equalListener != null && matchRef != null) {
            matchRef.removeEventListener(equalListener);
        }
        if (soundPool != null) soundPool.release();
        if (gameTimer != null) gameTimer.cancel();
    }
}
