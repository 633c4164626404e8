/*
 * Runs a nine-row tower betting game on a 9×4 grid of cells, backed by Firebase Realtime Database
 * balances and a per-user history node. A round moves through startNewBet, which validates the
 * bet, then deductBet, which debits accountBalance in a transaction. It continues through
 * startGame and placeEggs, revealCell up one row at a time from the bottom, then cashOut or a
 * dragon hit, then revealAllTiles, endGame and resetGame. The flags isGameActive, isProcessingBet,
 * isCashoutInProgress, hasCashedOut and isGameEnded are shared by click handlers, auto-play and
 * async callbacks, and they gate which actions are accepted at each stage. Multipliers are loaded
 * per difficulty from the database, and a formula stands in for any level whose value is missing.
 */
package com.draravex.esports786;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity_DragonTower extends AppCompatActivity {

    private static final String PREF_NAME = "accountPref";
    private static final String PREF_BET_AMOUNT = "lastBetAmount";
    /**
     * Upper bound on any payout, also used as the ceiling for the double-bet button and for the
     * max-bet check in startNewBet.
     */
    private static final double MAX_PAYOUT_CAP = 49999.0;
    /**
     * Milliseconds a cell click blocks further cell clicks, via isProcessingClick.
     */
    private static final long DEBOUNCE_DELAY = 300;

    private Spinner difficultySpinner;
    private TextView maxPayoutAmount, maxPayoutText, depositBalanceText, withdrawBalanceText, multiplierDisplay;
    private EditText betAmount;
    private Button playButton;
    private CheckBox autoPlayCheckBox;
    private ImageButton navigationButton, backButton;
    /**
     * Cell views indexed [row][column]; row 8 is the bottom row where play starts and row 0 is the
     * top. Entries stay null when no matching layout id exists.
     */
    private ImageView[][] gridCells = new ImageView[9][4];
    private LinearLayout depositLayout, withdrawLayout;
    private NavController navController;
    private View mainContent, fragmentContainer;
    private boolean isNavControllerReady = false;

    private double accountBalance = 0, winningBalance = 0;
    private long currentBet = 0;
    private String difficulty = "Easy";
    private double currentMultiplier = 1.0;
    private boolean isGameActive = false;
    private boolean isCashoutInProgress = false;
    /**
     * True marks an egg (safe cell) and false marks a dragon; placeEggs fills it at the start of
     * each round.
     */
    private boolean[][] eggsGrid = new boolean[9][4];
    /**
     * Marks cells already flipped, so that a cell cannot be revealed twice and revealAllTiles only
     * animates the hidden ones.
     */
    private boolean[][] revealedGrid = new boolean[9][4];
    /**
     * Row currently open for picking; it counts down from 8 after each egg, and a value below 0
     * means every row was cleared.
     */
    private int currentLevel = 8;
    /**
     * Number of rows passed this round; it doubles as the index into multipliers, so 0 maps to the
     * 1.0 base entry.
     */
    private int safeTilesRevealed = 0;
    /**
     * Index 0 holds the 1.0 base value and indexes 1 to 9 hold the level multipliers once a fetch
     * completes. A list of size 1 means only the placeholder is present.
     */
    private List<Double> multipliers = new ArrayList<>();

    // Debouncing to prevent rapid clicks
    private boolean isProcessingClick = false;
    /**
     * Set while the debit transaction is in flight and after a loss until endGame; while it is
     * true the play button does nothing.
     */
    private boolean isProcessingBet = false;
    /**
     * True between endGame and the delayed resetGame, so the spinner and bet buttons ignore input
     * while the result is still shown.
     */
    private boolean isGameEnded = false;
    /**
     * Last accepted bet text, persisted under PREF_BET_AMOUNT and restored into the field on reset
     * or on bad input.
     */
    private String lastBetInput = "10";

    // Auto-play
    private Handler autoPlayHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops startAutoPlay from starting a second chain while one is running.
     */
    private boolean isAutoPlayRunning = false;

    private SharedPreferences accountPrefs;
    private DatabaseReference dbRef;
    /**
     * Set as soon as a cashout begins, and before the transaction returns, so cell clicks and
     * auto-play stop at once; a failed transaction clears it again.
     */
    private boolean hasCashedOut = false;

    // Firebase listeners to remove in onDestroy()
    private ValueEventListener balanceListener;
    private ValueEventListener winningListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dragon_tower);

        dbRef = FirebaseDatabase.getInstance().getReference();
        accountPrefs = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

        // Views must be bound before listeners are attached and before resetGame touches them.
        // checkAuthentication may call finish() but the remaining steps still run on this pass.
        initializeViews();
        checkAuthentication();
        setupListeners();
        resetGame();

        // Disable navigation initially
        navigationButton.setEnabled(false);
        navigationButton.setAlpha(0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove Firebase value listeners to prevent memory leaks
        detachFirebaseListeners();
    }

    /**
     * Rebuilds the same Accounts/<phone> references that fetchUserBalances attached to, using the
     * stored phone number; with no stored number there is nothing to detach.
     */
    private void detachFirebaseListeners() {
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) return;
        DatabaseReference userRef = dbRef.child("Accounts").child(phone);
        if (balanceListener != null) userRef.child("accountBalance").removeEventListener(balanceListener);
        if (winningListener != null) userRef.child("winningBalance").removeEventListener(winningListener);
    }

    /**
     * Binds every widget, restores the saved bet and schedules NavController setup. Must run
     * before setupListeners, which dereferences these fields.
     */
    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        navigationButton = findViewById(R.id.navigationButton);
        depositBalanceText = findViewById(R.id.depositBalanceText);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);
        depositLayout = findViewById(R.id.depositLayout);
        withdrawLayout = findViewById(R.id.withdrawLayout);
        betAmount = findViewById(R.id.betAmount);
        playButton = findViewById(R.id.playButton);
        difficultySpinner = findViewById(R.id.difficultySpinner);
        maxPayoutAmount = findViewById(R.id.maxPayoutAmount);
        maxPayoutText = findViewById(R.id.maxPayoutText);
        multiplierDisplay = findViewById(R.id.multiplierDisplay);
        autoPlayCheckBox = findViewById(R.id.autoPlayCheckBox);
        mainContent = findViewById(R.id.mainContent);
        fragmentContainer = findViewById(R.id.fragmentContainer);

        betAmount.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Restore last bet amount
        lastBetInput = accountPrefs.getString(PREF_BET_AMOUNT, "10");
        betAmount.setText(lastBetInput);

        // Grid initialization
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                String id = "cell_" + i + "_" + j;
                int resId = getResources().getIdentifier(id, "id", getPackageName());
                if (resId != 0) gridCells[i][j] = findViewById(resId);
            }
        }

        backButton.setVisibility(View.GONE);

        // Navigation setup with proper initialization check
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                navController = Navigation.findNavController(this, R.id.nav_host_fragment);
                Log.d("DragonTower", "NavController initialized successfully");
                isNavControllerReady = true;
                enableNavigationButton();
            } catch (Exception e) {
                Log.e("DragonTower", "Failed to initialize NavController", e);
                navController = null;
                isNavControllerReady = false;
            }
        });
    }

    private void enableNavigationButton() {
        // Wrapped in runOnUiThread so it can be called from any thread; on the main thread the
        // block runs immediately.
        runOnUiThread(() -> {
            navigationButton.setEnabled(true);
            navigationButton.setAlpha(1.0f);
        });
    }

    /**
     * A stored mobile number stands for a logged-in user; without one the activity opens
     * LoginActivity and closes itself, otherwise live balance listeners are attached.
     */
    private void checkAuthentication() {
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            Toast.makeText(this, "Please log in", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            fetchUserBalances();
        }
    }

    /**
     * Wires the navigation, spinner, play, grid, half, double and back controls; each handler
     * checks the game flags first so that it only acts in the right stage of a round.
     */
    private void setupListeners() {
        navigationButton.setOnClickListener(v -> {
            if (!isNavControllerReady) {
                Toast.makeText(this, "Please wait, loading...", Toast.LENGTH_SHORT).show();
                return;
            }
            showNavigationMenu(v);
        });

        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Difficulty can only change between rounds; otherwise the spinner is reset to the
                // current difficulty by matching its label against the string array.
                if (!isGameActive && !isGameEnded) {
                    difficulty = parent.getItemAtPosition(pos).toString();
                    updateGridVisibility();
                    resetGame();
                    fetchMultipliers();
                } else {
                    Toast.makeText(MainActivity_DragonTower.this, "Wait for game to end", Toast.LENGTH_SHORT).show();
                    difficultySpinner.setSelection(getDifficultyIndex(difficulty));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        playButton.setOnClickListener(v -> {
            // Ignores taps while a cashout or bet debit is pending, so one tap cannot debit twice
            // or pay out twice.
            if (isCashoutInProgress || isProcessingBet) return;

            if (isGameActive) {
                // During a round the same button acts as Cashout, and it needs at least one egg
                // because the index 0 multiplier is only the 1.0 base.
                if (safeTilesRevealed > 0 && !hasCashedOut) {
                    cashOut();
                } else {
                    Toast.makeText(this, "Reveal at least one egg to cash out", Toast.LENGTH_SHORT).show();
                }
            } else {
                startNewBet();
            }
        });

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                final int row = i;
                final int col = j;
                gridCells[i][j].setOnClickListener(v -> {
                    // A click counts only on the open row, on an unrevealed cell, while a round
                    // runs and no cashout has started. The debounce flag is cleared by a posted
                    // reset 300 ms later.
                    if (!isProcessingClick && isGameActive && !revealedGrid[row][col] && row == currentLevel && !hasCashedOut) {
                        isProcessingClick = true;
                        revealCell(row, col);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> isProcessingClick = false, DEBOUNCE_DELAY);
                    }
                });
            }
        }

        findViewById(R.id.halfBetButton).setOnClickListener(v -> {
            // Halves with a floor of 10; for example 15 becomes 7 and then 10. updateBetAmount
            // then also clamps the result to the balance.
            if (!isGameActive && !isGameEnded) updateBetAmount(b -> Math.max(10, b / 2));
        });

        findViewById(R.id.doubleBetButton).setOnClickListener(v -> {
            // Doubles up to the payout cap; for example with a bet of 30 and a balance of 50, 60
            // is later clamped to 50 by updateBetAmount.
            if (!isGameActive && !isGameEnded) updateBetAmount(b -> Math.min((long)MAX_PAYOUT_CAP, b * 2));
        });

        backButton.setOnClickListener(v -> {
            if (isGameActive) {
                Toast.makeText(this, "Cannot exit during game", Toast.LENGTH_SHORT).show();
            } else {
                navigateToHome();
            }
        });
    }

    /**
     * Returns the spinner position whose label equals diff, or 0 when no label matches.
     */
    private int getDifficultyIndex(String diff) {
        String[] items = getResources().getStringArray(R.array.difficulty_levels);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(diff)) return i;
        }
        return 0;
    }

    /**
     * Applies op to the typed bet and clamps the result to between 10 and the truncated account
     * balance, then persists it and refreshes both payout labels. The lower bound wins when the
     * balance is under 10. Non-numeric text restores lastBetInput.
     */
    private void updateBetAmount(LongUnaryOperator op) {
        try {
            String input = betAmount.getText().toString().trim();
            if (input.isEmpty()) return;
            long bet = Long.parseLong(input);
            bet = op.applyAsLong(bet);
            bet = Math.max(10, Math.min(bet, (long) accountBalance));
            String newBet = String.valueOf(bet);
            betAmount.setText(newBet);
            lastBetInput = newBet;
            accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
            updatePayout();
            updateMaxPayout();
        } catch (Exception e) {
            betAmount.setText(lastBetInput);
        }
    }

    /**
     * Validates the typed bet in three steps: it must not be empty, it must be at least 10, and it
     * must not exceed the cached balance. Then the bet times the top-level multiplier must stay
     * within the payout cap. Only then does it hand off to deductBet; the game itself starts from
     * the transaction callback.
     */
    private void startNewBet() {
        if (isProcessingBet || isGameActive) return;

        try {
            String betInput = betAmount.getText().toString().trim();
            if (betInput.isEmpty()) {
                Toast.makeText(this, "Enter bet amount", Toast.LENGTH_SHORT).show();
                return;
            }

            long bet = Long.parseLong(betInput);
            if (bet < 10) {
                Toast.makeText(this, "Minimum ₹10", Toast.LENGTH_SHORT).show();
                return;
            }

            if (bet > accountBalance) {
                Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
                return;
            }

            // Check max payout
            double maxMultiplier = multipliers.size() > 9 ? multipliers.get(9) : 1.0;
            if (maxMultiplier <= 0.0) maxMultiplier = 1.0;
            if (bet * maxMultiplier > MAX_PAYOUT_CAP) {
                long maxAllowedBet = (long) Math.floor(MAX_PAYOUT_CAP / maxMultiplier);
                maxAllowedBet = Math.max(10, maxAllowedBet);
                Toast.makeText(this, "Max bet: ₹" + maxAllowedBet, Toast.LENGTH_LONG).show();
                return;
            }

            currentBet = bet;
            lastBetInput = betInput;
            accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
            // Blocks the play button until the transaction callback clears this flag.
            isProcessingBet = true;
            deductBet();

        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show();
            isProcessingBet = false;
        }
    }

    /**
     * Debits currentBet from Accounts/<phone>/accountBalance inside a database transaction, so a
     * concurrent balance change cannot be overwritten. On commit it switches the button to Cashout
     * and calls startGame.
     */
    private void deductBet() {
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            handleAuthError();
            return;
        }

        DatabaseReference balanceRef = dbRef.child("Accounts").child(phone).child("accountBalance");
        playButton.setEnabled(false);

        balanceRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                // The transaction body can run more than once with fresh server data. A missing
                // balance counts as 0, which aborts for any bet of 10 or more; an abort arrives in
                // onComplete as committed == false.
                Double current = mutableData.getValue(Double.class);
                if (current == null) current = 0.0;

                if (current < currentBet) {
                    return Transaction.abort();
                }

                mutableData.setValue(current - currentBet);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // Database callbacks are routed to the main thread before views and the shared
                // game flags are touched.
                runOnUiThread(() -> {
                    if (error == null && committed) {
                        Double updatedBalance = currentData.getValue(Double.class);
                        if (updatedBalance != null) {
                            // Takes the committed server value as the new local balance rather
                            // than subtracting locally.
                            accountBalance = updatedBalance;
                        }
                        depositBalanceText.setText(String.format("₹%.0f", accountBalance));
                        playButton.setText("Cashout");
                        playButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity_DragonTower.this, R.color.orange_500)));
                        playButton.setEnabled(true);
                        playButton.setAlpha(0.8f);
                        startGame();
                        isProcessingBet = false;
                    } else {
                        Toast.makeText(MainActivity_DragonTower.this,
                                "Bet failed. Insufficient balance or try again.",
                                Toast.LENGTH_SHORT).show();
                        isProcessingBet = false;
                        playButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Resets per-round counters and locks bet inputs and the spinner. The grid is filled by
     * placeEggs after 300 ms, and a fresh multiplier fetch is started for the current difficulty.
     */
    private void startGame() {
        isGameActive = true;
        isGameEnded = false;
        isCashoutInProgress = false;
        hasCashedOut = false;
        difficultySpinner.setEnabled(false);
        betAmount.setEnabled(false);
        findViewById(R.id.halfBetButton).setEnabled(false);
        findViewById(R.id.doubleBetButton).setEnabled(false);
        currentLevel = 8;
        safeTilesRevealed = 0;
        updateGridVisibility();

        playButton.setText("Cashout");
        playButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.orange_500)));

        fetchMultipliers();
        new Handler(Looper.getMainLooper()).postDelayed(this::placeEggs, 300);

        if (autoPlayCheckBox.isChecked()) {
            // Both tasks are posted with the same 300 ms delay on the main looper, and placeEggs
            // is posted first, so its message is due no later and runs before auto-play reads the
            // grid.
            autoPlayHandler.postDelayed(this::startAutoPlay, 300); // after placeEggs
        }
    }

    /**
     * Flips one cell on the open row. On an egg it advances one row and refreshes the multiplier,
     * and after the ninth egg it cashes out automatically. On a dragon it reveals the board as a
     * loss.
     */
    private void revealCell(int row, int col) {
        if (!isGameActive || revealedGrid[row][col] || row != currentLevel || hasCashedOut) return;
        revealedGrid[row][col] = true;

        if (eggsGrid[row][col]) {
            gridCells[row][col].setBackgroundResource(R.drawable.egg);
            gridCells[row][col].animate().alpha(1f).setDuration(300).start();
            safeTilesRevealed++;
            // Moving from row 8 to row 0 takes nine eggs, which leaves safeTilesRevealed at 9, the
            // index of the top multiplier.
            currentLevel--;

            runOnUiThread(() -> {
                updateAllDisplays();
                if (!hasCashedOut) {
                    playButton.setEnabled(true);
                    playButton.setAlpha(1.0f);
                }
            });

            if (currentLevel < 0) {
                cashOut();
            } else {
                int nextRow = currentLevel;
                int cols = getVisibleColumns();
                // Enables the visible cells of the new row and disables all four cells of the row
                // just cleared, so only one row accepts clicks.
                for (int j = 0; j < 4; j++) {
                    if (j < cols) gridCells[nextRow][j].setEnabled(true);
                    gridCells[row][j].setEnabled(false);
                }

                if (autoPlayCheckBox.isChecked() && isGameActive && !hasCashedOut) {
                    // Keeps auto-play going after manual clicks while the checkbox is ticked;
                    // stopAutoPlay clears every callback pending on autoPlayHandler.
                    autoPlayHandler.postDelayed(this::autoPlayNext, 600);
                }
            }
        } else {
            gridCells[row][col].setBackgroundResource(R.drawable.dragon);
            gridCells[row][col].animate().alpha(1f).setDuration(300).start();
            isProcessingBet = true; // No cash-out for a lost game; endGame clears it
            revealAllTiles(false, 0);
        }
    }

    /**
     * Credits bet × multiplier, capped, to winningBalance in a transaction. The guard requires a
     * running round, at least one egg, and no cashout already started or running.
     */
    private void cashOut() {
        if (!isGameActive || safeTilesRevealed <= 0 || hasCashedOut || isCashoutInProgress) return;

        isCashoutInProgress = true;
        hasCashedOut = true;
        playButton.setEnabled(false);

        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            handleAuthError();
            return;
        }

        // Clamps the index to the list, so when only the placeholder is present the payout uses
        // 1.0. For example, a bet of 100 after three eggs at the formula defaults gives 100 ×
        // 1.584 = 158.40.
        int index = Math.min(safeTilesRevealed, multipliers.size() - 1);
        currentMultiplier = multipliers.get(index);
        double payout = Math.min(currentBet * currentMultiplier, MAX_PAYOUT_CAP);

        DatabaseReference winningRef = dbRef.child("Accounts").child(phone).child("winningBalance");
        winningRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Double current = mutableData.getValue(Double.class);
                if (current == null) current = 0.0;
                // Adds to whatever value the server holds, so concurrent credits from elsewhere
                // are kept; a missing node starts from 0.
                mutableData.setValue(current + payout);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                runOnUiThread(() -> {
                    isCashoutInProgress = false;
                    if (error == null && committed) {
                        revealAllTiles(true, payout);
                    } else {
                        Toast.makeText(MainActivity_DragonTower.this, "Cashout failed. Try again.", Toast.LENGTH_SHORT).show();
                        // A failed credit reopens the round so the player can press Cashout again.
                        isGameActive = true;
                        hasCashedOut = false;
                        playButton.setEnabled(true);
                    }
                });
            }
        });

        // Runs right after the transaction is queued and before it completes, so cell clicks and
        // auto-play stop while the credit is in flight.
        isGameActive = false;
    }

    /**
     * Shows every hidden cell with its real content, then after 1.2 seconds shows the result
     * dialog and calls endGame, so the player sees the board before the summary.
     */
    private void revealAllTiles(boolean win, double payout) {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                if (!revealedGrid[i][j]) {
                    revealedGrid[i][j] = true;
                    gridCells[i][j].setBackgroundResource(eggsGrid[i][j] ? R.drawable.egg : R.drawable.dragon);
                    gridCells[i][j].animate().alpha(1f).setDuration(300).start();
                }
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (win) {
                showCustomWinDialog(payout);
            } else {
                showCustomLossDialog();
            }
            endGame(win);
        }, 1200);
    }

    /**
     * Closes out a round by clearing the active and busy flags, stopping auto-play, re-enabling
     * bet inputs, and locking the grid. It then writes history and schedules resetGame 500 ms
     * later, while the dialog is still up.
     */
    private void endGame(boolean won) {
        isGameActive = false;
        isProcessingBet = false;
        isGameEnded = true;
        stopAutoPlay();

        betAmount.setEnabled(true);
        findViewById(R.id.halfBetButton).setEnabled(true);
        findViewById(R.id.doubleBetButton).setEnabled(true);

        playButton.setText("Bet");
        playButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_500)));
        playButton.setEnabled(true);
        playButton.setAlpha(1.0f);
        difficultySpinner.setEnabled(true);

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                gridCells[i][j].setEnabled(false);
            }
        }

        saveGameHistory(won);
        Log.d("DragonTower", "Game ended: " + (won ? "WIN" : "LOSS") +
                " | Bet: ₹" + currentBet + " | Payout: ₹" + (won ? Math.min(currentBet * currentMultiplier, MAX_PAYOUT_CAP) : 0));

        new Handler(Looper.getMainLooper()).postDelayed(this::resetGame, 500);
    }

    /**
     * Returns every round field, label and cell to its idle state. It unticks auto-play, so the
     * box has to be ticked again for each round, and it refetches multipliers for the current
     * difficulty.
     */
    private void resetGame() {
        currentBet = 0;
        currentMultiplier = 1.0;
        safeTilesRevealed = 0;
        currentLevel = 8;
        isGameEnded = false;
        isProcessingBet = false;
        isProcessingClick = false;
        isCashoutInProgress = false;
        hasCashedOut = false;
        betAmount.setText(lastBetInput);
        maxPayoutAmount.setText("₹0.00");
        maxPayoutText.setText("Max: ₹0.00");
        multiplierDisplay.setText("Multiplier: 0.00x");
        playButton.setText("Bet");
        playButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_500)));
        difficultySpinner.setEnabled(true);
        autoPlayCheckBox.setChecked(false);
        stopAutoPlay();

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                gridCells[i][j].setBackgroundResource(R.drawable.grid);
                gridCells[i][j].setAlpha(1f);
                gridCells[i][j].setEnabled(false);
                revealedGrid[i][j] = false;
                eggsGrid[i][j] = false;
            }
        }

        updateGridVisibility();
        fetchMultipliers();
    }

    /**
     * Loads level_1 to level_9 for the current difficulty into a new list headed by 1.0, then
     * swaps it into multipliers in a single clear-and-add. A placeholder is added first so that
     * lookups made before the callback still find index 0.
     */
    private void fetchMultipliers() {
        if (multipliers.isEmpty()) multipliers.add(1.0);
        List<Double> fetched = new ArrayList<>();
        fetched.add(1.0);
        dbRef.child("dragonTowerMultipliers").child(difficulty).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (int i = 1; i <= 9; i++) {
                    Double m = snapshot.child("level_" + i).getValue(Double.class);
                    // A missing or non-positive level falls back to 1.1 × 1.2^(i−1); for example
                    // level 1 gives 1.1 and level 9 gives about 4.73.
                    if (m == null || m <= 0) {
                        m = 1.1 * Math.pow(1.2, i - 1);
                    }
                    // Any value above this ceiling, whether fetched or computed, is clamped to it.
                    if (m > 156901.12) m = 156901.12;
                    fetched.add(m);
                }
                multipliers.clear();
                multipliers.addAll(fetched);
                runOnUiThread(() -> updateAllDisplays());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e) {
                // With no database data the whole table comes from the same formula, so a round
                // can still be priced.
                for (int i = 1; i <= 9; i++) {
                    double m = 1.1 * Math.pow(1.2, i - 1);
                    if (m > 156901.12) m = 156901.12;
                    fetched.add(m);
                }
                multipliers.clear();
                multipliers.addAll(fetched);
                runOnUiThread(() -> updateAllDisplays());
            }
        });
    }

    /**
     * Refreshes the current multiplier and both payout labels from safeTilesRevealed. It does
     * nothing until the fetched levels are present.
     */
    private void updateAllDisplays() {
        if (multipliers.size() <= 1) return;
        int index = Math.min(safeTilesRevealed, multipliers.size() - 1);
        currentMultiplier = multipliers.get(index);
        updatePayout();
        updateMaxPayout();
        multiplierDisplay.setText(String.format("Multiplier: %.2fx", currentMultiplier));
    }

    /**
     * Current win if cashed out now: bet × current multiplier, capped.
     */
    private void updatePayout() {
        double payout = Math.min(currentBet * currentMultiplier, MAX_PAYOUT_CAP);
        maxPayoutAmount.setText(String.format("₹%.2f", payout));
    }

    /**
     * Takes the last list entry, which is the top-level multiplier once fetched, times the bet,
     * capped.
     */
    private void updateMaxPayout() {
        if (multipliers.isEmpty()) return;
        double max = multipliers.get(multipliers.size() - 1);
        double maxPayout = Math.min(currentBet * max, MAX_PAYOUT_CAP);
        maxPayoutText.setText(String.format("Max: ₹%.2f", maxPayout));
    }

    /**
     * Hides the columns beyond the difficulty's width with GONE, so the remaining cells share the
     * row space.
     */
    private void updateGridVisibility() {
        int cols = getVisibleColumns();
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 4; c++) {
                gridCells[r][c].setVisibility(c < cols ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Columns per difficulty: Easy and Master use 4, Medium and Expert use 3, Hard uses 2, and any
     * other label uses 4.
     */
    private int getVisibleColumns() {
        return ("Easy".equals(difficulty) || "Master".equals(difficulty)) ? 4 :
                ("Medium".equals(difficulty) || "Expert".equals(difficulty)) ? 3 :
                        "Hard".equals(difficulty) ? 2 : 4;
    }

    /**
     * Dragons per row: 1 for Easy, Medium and Hard, 2 for Expert, and 3 for Master. Together with
     * the column count this leaves Master with one egg among four cells.
     */
    private int getDragonsPerRow() {
        return ("Easy".equals(difficulty) || "Medium".equals(difficulty) || "Hard".equals(difficulty)) ? 1 :
                ("Expert".equals(difficulty)) ? 2 :
                        ("Master".equals(difficulty)) ? 3 : 1;
    }

    /**
     * Clears the board, then for each row shuffles the visible column indexes and makes the first
     * dragonsPerRow of them dragons and the rest eggs. For example, Expert shuffles three columns
     * into something like [2,0,1], giving dragons at columns 2 and 0 and an egg at column 1. Only
     * the bottom row is left enabled.
     */
    private void placeEggs() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                eggsGrid[i][j] = revealedGrid[i][j] = false;
                gridCells[i][j].setBackgroundResource(R.drawable.grid);
                gridCells[i][j].setAlpha(1f);
                gridCells[i][j].setEnabled(false);
            }
        }

        int cols = getVisibleColumns();
        int dragonsPerRow = getDragonsPerRow();
        Random rand = new Random();
        for (int r = 0; r < 9; r++) {
            List<Integer> positions = new ArrayList<>();
            for (int c = 0; c < cols; c++) positions.add(c);
            Collections.shuffle(positions, rand);
            for (int i = 0; i < dragonsPerRow && i < cols; i++) {
                eggsGrid[r][positions.get(i)] = false;
            }
            for (int i = dragonsPerRow; i < cols; i++) {
                eggsGrid[r][positions.get(i)] = true;
            }
        }
        for (int j = 0; j < cols; j++) gridCells[8][j].setEnabled(true);
    }

    /**
     * Entry point for auto-play, guarded so that only one chain starts per round.
     */
    private void startAutoPlay() {
        if (!isGameActive || isAutoPlayRunning || hasCashedOut) return;
        isAutoPlayRunning = true;
        autoPlayNext();
    }

    /**
     * Picks a random unrevealed cell on the open row and reveals it, then reschedules itself every
     * 800 ms while the round runs and the box stays ticked. Any ending condition stops the chain.
     */
    private void autoPlayNext() {
        if (!isGameActive || !autoPlayCheckBox.isChecked() || currentLevel < 0 || isGameEnded || hasCashedOut) {
            stopAutoPlay();
            return;
        }

        List<Integer> available = new ArrayList<>();
        int cols = getVisibleColumns();
        for (int c = 0; c < cols; c++) {
            if (!revealedGrid[currentLevel][c]) available.add(c);
        }

        if (available.isEmpty()) {
            stopAutoPlay();
            return;
        }

        int col = available.get(new Random().nextInt(available.size()));
        revealCell(currentLevel, col);

        if (isGameActive && autoPlayCheckBox.isChecked() && !hasCashedOut) {
            autoPlayHandler.postDelayed(this::autoPlayNext, 800);
        }
    }

    /**
     * Removing every callback and message from autoPlayHandler cancels all pending auto-play
     * steps.
     */
    private void stopAutoPlay() {
        isAutoPlayRunning = false;
        autoPlayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows a non-cancelable full-screen result dialog that closes on its button or after 4
     * seconds. It reads currentMultiplier, which cashOut set.
     */
    private void showCustomWinDialog(double payout) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_win_loss, null);
        dialog.setContentView(view);

        dialog.setCancelable(false);
        view.setBackgroundResource(R.drawable.dialog_win_bg);
        ((TextView) view.findViewById(R.id.dialogTitle)).setText("YOU WON!");
        ((TextView) view.findViewById(R.id.dialogMessage)).setText(
                String.format("Cashed out ₹%.2f\nMultiplier: %.2fx", payout, currentMultiplier));
        Button ok = view.findViewById(R.id.okButton);
        ok.setText("Play Again");
        ok.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light)));
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, 4000);
    }

    /**
     * Same dialog layout as the win case, with loss styling and text; it also closes on its button
     * or after 4 seconds.
     */
    private void showCustomLossDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_win_loss, null);
        dialog.setContentView(view);

        dialog.setCancelable(false);
        view.setBackgroundResource(R.drawable.dialog_loss_bg);
        ((TextView) view.findViewById(R.id.dialogTitle)).setText("GAME OVER");
        ((TextView) view.findViewById(R.id.dialogMessage)).setText(
                "You hit a dragon!\nBetter luck next time!");
        Button ok = view.findViewById(R.id.okButton);
        ok.setText("Try Again");
        ok.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_light)));
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, 4000);
    }

    /**
     * Writes one round record under Accounts/<phone>/DragonTowerHistory. The payout is recomputed
     * the same way cashOut did, and a loss records 0.
     */
    private void saveGameHistory(boolean won) {
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            Log.e("DragonTower", "Cannot save game history: phone number not found");
            return;
        }

        double payout = won ? Math.min(currentBet * currentMultiplier, MAX_PAYOUT_CAP) : 0.0;

        // Create timestamp with second precision for unique key
        String timestampKey = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String displayTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());

        // Get the reference to DragonTowerHistory node with unique timestamp key
        DatabaseReference historyRef = dbRef.child("Accounts").child(phone)
                .child("DragonTowerHistory")
                .child(timestampKey);

        // Create history entry
        GameHistoryEntry entry = new GameHistoryEntry(
                currentBet,            // betAmount
                payout,                // payout
                difficulty,            // difficulty
                won ? "Won" : "Lost",  // result
                displayTime            // timestamp (display format)
        );

        // Write using setValue() to overwrite existing data if key exists
        historyRef.setValue(entry)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d("DragonTower", "History saved: " + (won ? "Won" : "Lost") +
                                " | Bet: ₹" + currentBet + " | Payout: ₹" + payout);
                    } else {
                        Log.e("DragonTower", "Failed to save DragonTower history", task.getException());
                        Toast.makeText(MainActivity_DragonTower.this,
                                "Failed to save game history",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Attaches persistent listeners to both balance nodes, so every server change updates the
     * cached balances and their labels. The listener objects are kept so that onDestroy can remove
     * them.
     */
    private void fetchUserBalances() {
        String phone = accountPrefs.getString("mobileNumber", "");
        if (phone.isEmpty()) {
            handleAuthError();
            return;
        }

        DatabaseReference userRef = dbRef.child("Accounts").child(phone);

        // Fetch account balance with listener stored for later removal
        balanceListener = userRef.child("accountBalance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // accountBalance is what startNewBet and updateBetAmount check bets against, so
                // this listener keeps those checks current.
                accountBalance = parseDouble(snapshot);
                depositBalanceText.setText(String.format("₹%.0f", accountBalance));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e) {
                handleFirebaseError("balance", e);
            }
        });

        // Fetch winning balance with listener stored for later removal
        winningListener = userRef.child("winningBalance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                winningBalance = parseDouble(snapshot);
                withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e) {
                handleFirebaseError("winning", e);
            }
        });
    }

    /**
     * Reads a balance that may be stored as a number or as numeric text. A missing node,
     * unparsable text or any other type reads as 0.
     */
    private double parseDouble(DataSnapshot snapshot) {
        if (!snapshot.exists()) return 0.0;
        Object value = snapshot.getValue();
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Exception e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Sends the user to LoginActivity and closes this screen when no stored phone number is found
     * mid-flow.
     */
    private void handleAuthError() {
        Toast.makeText(this, "Login required", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void handleFirebaseError(String action, DatabaseError e) {
        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        Log.e("DragonTower", "Firebase error: " + action, e.toException());
    }

    /**
     * Shows the overflow menu, refusing any choice during a round. Each destination is shown in
     * the nav host fragment over the dimmed game view. Logout clears the whole preferences file,
     * including the phone number and saved bet, and starts LoginActivity in a new cleared task.
     */
    private void showNavigationMenu(View view) {
        if (!isNavControllerReady || navController == null) {
            Toast.makeText(this, "Navigation loading...", Toast.LENGTH_SHORT).show();
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.dragon_tower_navigation, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            if (isGameActive) {
                Toast.makeText(this, "Cannot navigate during active game", Toast.LENGTH_SHORT).show();
                return false;
            }

            int itemId = item.getItemId();
            try {
                if (itemId == R.id.navigation_fairness) {
                    navController.navigate(R.id.navigation_fairness);
                } else if (itemId == R.id.navigation_dragontowerrules) {
                    navController.navigate(R.id.navigation_dragontowerrules);
                } else if (itemId == R.id.navigation_dragontowerhistory) {
                    navController.navigate(R.id.navigation_dragontowerhistory);
                } else if (itemId == R.id.navigation_deposit) {
                    navController.navigate(R.id.navigation_deposit);
                } else if (itemId == R.id.navigation_deposit_history) {
                    navController.navigate(R.id.navigation_deposit_history);
                } else if (itemId == R.id.navigation_withdraw) {
                    navController.navigate(R.id.navigation_withdraw);
                } else if (itemId == R.id.navigation_withdraw_history) {
                    navController.navigate(R.id.navigation_withdraw_history);
                } else if (itemId == R.id.navigation_balance) {
                    navController.navigate(R.id.navigation_balance);
                } else if (itemId == R.id.navigation_logout) {
                    SharedPreferences prefs = getSharedPreferences("accountPref", MODE_PRIVATE);
                    prefs.edit().clear().apply();
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return true;
                } else {
                    return false;
                }

                // Shows the fragment area and dims the game behind it; onBackPressed undoes both.
                findViewById(R.id.nav_host_fragment).setVisibility(View.VISIBLE);
                mainContent.setAlpha(0.3f);
                return true;

            } catch (Exception e) {
                Toast.makeText(this, "Navigation failed", Toast.LENGTH_SHORT).show();
                Log.e("DragonTower", "Navigation error", e);
                return false;
            }
        });

        popupMenu.show();
    }

    private void navigateToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // First undoes an open navigation overlay and pops its back stack. With no overlay it
        // leaves for home only when no round is running.
        View navHost = findViewById(R.id.nav_host_fragment);
        if (navHost.getVisibility() == View.VISIBLE) {
            navHost.setVisibility(View.INVISIBLE);
            mainContent.setAlpha(1f);
            if (navController != null) navController.popBackStack();
        } else if (!isGameActive) {
            navigateToHome();
        } else {
            Toast.makeText(this, "Cannot exit during active game", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Long-to-long function used to pass the half and double rules into updateBetAmount.
     */
    @FunctionalInterface
    interface LongUnaryOperator {
        long applyAsLong(long operand);
    }

    /**
     * Database record for one finished round. Public fields and the no-argument constructor let
     * Firebase map it to and from the history node.
     */
    public static class GameHistoryEntry {
        public double betAmount;
        public double payout;
        public String difficulty;
        public String result;
        public String timestamp;

        public GameHistoryEntry() {
            // Default constructor required for Firebase
        }

        public GameHistoryEntry(double betAmount, double payout, String difficulty, String result, String timestamp) {
            this.betAmount = betAmount;
            this.payout = payout;
            this.difficulty = difficulty;
            this.result = result;
            this.timestamp = timestamp;
        }
    }

}
