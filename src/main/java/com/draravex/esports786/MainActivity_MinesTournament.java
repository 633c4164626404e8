/*
 * Runs a five-by-five Mines betting game backed by Firebase Realtime Database. Balances and a
 * multiplier table for each mine count are read from the database, and bets and payouts are
 * written through transactions. onCreate loads the saved phone number, subscribes to the deposit
 * and winning balances, wires the listeners and calls resetGame, which loads the table for the
 * selected mine count. A bet flows from the Bet button through deductBet to startGame. Each grid
 * tap goes through revealCell, and a cashout goes through cashOut, revealAllTiles and endGame. The
 * flags isGameActive, isProcessingBet and isProcessingClick are shared by every handler and decide
 * which taps are accepted at each stage.
 */
package com.draravex.esports786;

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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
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

/**
 * Every callback here, including Firebase listeners and Handler posts, reads and writes the same
 * game-state fields. Check any change to a flag against every handler that tests it.
 */
public class MainActivity_MinesTournament extends AppCompatActivity {

    // UI Variables
    private ImageButton backButton, navigationButton;
    /**
     * depositBalanceText shows accountBalance with no decimals and withdrawBalanceText shows
     * winningBalance with two, matching the formats used in the balance listeners and in
     * handleFirebaseError.
     */
    private TextView depositBalanceText, withdrawBalanceText, payoutAmount, maxPayoutText;
    private EditText betAmount;
    private Button betButton;
    private AppCompatButton nextButton;
    /**
     * Indexed [row][col], both in 0..4, and filled by initializeViews from ids named cell_row_col.
     */
    private ImageView[][] gridCells = new ImageView[5][5];
    private Spinner minesSpinner;
    private NavController navController;

    // Game State
    private double accountBalance = 0.0;
    /**
     * accountBalance above and this field mirror values pushed by the listeners in
     * fetchUserBalances. The bet check compares against accountBalance, so it uses whatever value
     * the listener last delivered.
     */
    private double winningBalance = 0.0;
    /**
     * Whole-rupee stake of the running round, set from the input when Bet is pressed and zeroed by
     * resetGame. Payout, max payout and history all multiply it by a multiplier.
     */
    private long currentBet = 0;
    /**
     * The safe-tile count is always 25 minus this value, and that difference bounds the
     * multipliers table and the last reveal. The default of 8 gives 17 safe tiles.
     */
    private int numberOfMines = 8;
    private double currentMultiplier = 0.0;
    private boolean isGameActive = false;
    /**
     * minesGrid true marks a mine and revealedGrid true marks an opened cell. placeMines and
     * resetGame clear both, and revealAllTiles sets every revealedGrid cell at the end of a round.
     */
    private boolean[][] minesGrid = new boolean[5][5];
    private boolean[][] revealedGrid = new boolean[5][5];
    /**
     * Number of safe cells opened this round. It also serves as the index into multipliers for the
     * current payout.
     */
    private int safeTilesRevealed = 0;
    /**
     * Index n holds the multiplier after n safe tiles and index 0 holds 0.0. A filled list has 26
     * - numberOfMines entries, which is 18 for 8 mines.
     */
    private List<Double> multipliers = new ArrayList<>();
    /**
     * isProcessingClick debounces grid taps for DEBOUNCE_DELAY ms. isProcessingBet blocks bet,
     * cashout and grid taps while a transaction or the end-of-round delay is pending. endGame and
     * resetGame clear both.
     */
    private boolean isProcessingClick = false;
    private boolean isProcessingBet = false;
    /**
     * Set by endGame and cleared again by the resetGame call that endGame makes right afterwards.
     */
    private boolean isGameEnded = false;
    /**
     * Milliseconds during which a grid tap blocks further taps.
     */
    private static final long DEBOUNCE_DELAY = 300;
    private static final long BET_DEBOUNCE_DELAY = 1000;
    /**
     * Last accepted bet text, persisted under PREF_BET_AMOUNT. resetGame puts it back into the
     * input, so the field keeps its value across resets and restarts.
     */
    private String lastBetInput = "";
    private static final String PREF_BET_AMOUNT = "lastBetAmount";
    /**
     * The same preference file holds mobileNumber, which every database path below uses as the
     * account key. Logout clears the whole file.
     */
    private static final String PREF_NAME = "accountPref";

    // Firebase and SharedPreferences
    private DatabaseReference dbRef;
    private DatabaseReference accountBalanceRef, winningBalanceRef;
    /**
     * Kept so onDestroy can detach the two balance listeners from their references.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener;
    private SharedPreferences accountPrefs;

    // Navigation Views
    private View mainContent, fragmentContainer;

    // LinearLayouts for balances
    private LinearLayout depositLayout;
    private LinearLayout withdrawLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_mines_tournament);

        // Initialize Firebase and SharedPreferences
        dbRef = FirebaseDatabase.getInstance().getReference();
        // initializeViews reads the saved bet from accountPrefs, and the listeners started by
        // checkAuthentication write into views, so prefs come first, then views, then
        // authentication. If checkAuthentication finishes the activity, the rest of this method
        // still runs.
        accountPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Initialize UI
        initializeViews();

        // Check Authentication
        checkAuthentication();

        // Setup Listeners
        setupListeners();

        // Initial game state
        resetGame();
    }

    /**
     * Binds every view, restores the saved bet text and looks up the 25 grid cells by resource
     * name. accountPrefs must already be set.
     */
    private void initializeViews() {
        // Initialize UI components
        backButton = findViewById(R.id.backButton);
        navigationButton = findViewById(R.id.navigationButton);
        depositBalanceText = findViewById(R.id.depositBalanceText);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);
        depositLayout = findViewById(R.id.depositLayout);
        withdrawLayout = findViewById(R.id.withdrawLayout);
        betAmount = findViewById(R.id.betAmount);
        betButton = findViewById(R.id.betButton);
        minesSpinner = findViewById(R.id.minesSpinner);
        payoutAmount = findViewById(R.id.payoutAmount);
        maxPayoutText = findViewById(R.id.maxPayoutText);
        nextButton = findViewById(R.id.nextButton);
        mainContent = findViewById(R.id.mainContent);
        fragmentContainer = findViewById(R.id.fragmentContainer);

        // Ensure bet input is numeric
        betAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The empty default leaves the input blank on first launch.
        lastBetInput = accountPrefs.getString(PREF_BET_AMOUNT, "");
        betAmount.setText(lastBetInput);

        // Initialize grid cells
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                String cellId = "cell_" + i + "_" + j;
                // Resolved by name at runtime: i=2, j=3 looks up cell_2_3. getIdentifier returns 0
                // when no such id resource exists.
                int resID = getResources().getIdentifier(cellId, "id", getPackageName());
                gridCells[i][j] = findViewById(resID);
            }
        }

        // Initialize navigation
        fragmentContainer.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        // The NavController lookup is posted to run after onCreate returns rather than inline. If
        // it still fails, navController stays null, and showNavigationMenu and onBackPressed both
        // check for that.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                navController = Navigation.findNavController(this, R.id.fragmentContainer);
                Log.d("MinesTournament", "NavController initialized successfully");
            } catch (IllegalStateException e) {
                Toast.makeText(this, "Navigation setup failed", Toast.LENGTH_SHORT).show();
                Log.e("MinesTournament", "Failed to initialize NavController", e);
                navController = null;
            }
        });
    }

    /**
     * Treats an empty stored mobileNumber as logged out and sends the user to LoginActivity.
     * Otherwise it starts the live balance listeners.
     */
    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            fetchUserBalances();
        }
    }

    /**
     * Attaches every click and selection handler. It relies on initializeViews having filled all
     * the views and every gridCells entry.
     */
    private void setupListeners() {
        // Navigation button
        navigationButton.setOnClickListener(v -> showNavigationMenu(v));

        // Mines spinner
        minesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The mine count must stay fixed for a running round, because the multiplier table
                // and the safe-tile total both depend on it.
                if (isGameActive || isGameEnded) {
                    Toast.makeText(MainActivity_MinesTournament.this, "Cannot change mines during or after game", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Items are parsed as integers, so an item "5" gives 5 mines and 20 safe
                    // tiles. resetGame clears the board, and the table is reloaded for the new
                    // count.
                    numberOfMines = Integer.parseInt(parent.getItemAtPosition(position).toString());
                    resetGame();
                    fetchMultipliers();
                } catch (NumberFormatException e) {
                    Log.e("MinesTournament", "Invalid mines selection", e);
                    Toast.makeText(MainActivity_MinesTournament.this, "Invalid mines selection", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (!isGameActive && !isGameEnded) {
                    numberOfMines = 8; // Default to 8 mines
                    resetGame();
                    fetchMultipliers();
                }
            }
        });

        // Bet button - handle both betting and cashing out
        betButton.setOnClickListener(v -> {
            // Ignored while a transaction or the end-of-round delay is pending, so one tap cannot
            // deduct twice or credit twice.
            if (isProcessingBet) {
                Log.d("MinesTournament", "Bet button click ignored due to processing");
                return;
            }

            // The same button places a bet when idle and cashes out during a round. deductBet
            // relabels it Cashout, and endGame and resetGame set it back to Bet.
            if (isGameActive) {
                // Cashout
                if (safeTilesRevealed > 0) {
                    // With zero safe tiles the payout would be currentBet times 0.0, so cashout
                    // waits for at least one. The flag is set before cashOut so repeat taps are
                    // dropped until its transaction completes.
                    isProcessingBet = true;
                    cashOut();
                } else {
                    Toast.makeText(this, "Reveal at least one safe tile to cash out", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Bet
                try {
                    String input = betAmount.getText().toString().trim();
                    if (input.isEmpty()) {
                        Toast.makeText(this, "Please enter a bet amount", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Non-numeric text and numbers too large for a long both throw
                    // NumberFormatException and end in the catch below.
                    currentBet = Long.parseLong(input);
                    // A bet of 9 or less stops here; 10 is the smallest accepted stake.
                    if (currentBet < 10) {
                        Toast.makeText(this, "Minimum bet is ₹10", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Checked against the cached accountBalance, so a bet of 500 against a balance
                    // of 400 is refused here before any database write.
                    if (currentBet > accountBalance) {
                        Toast.makeText(this, "Insufficient deposit balance", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The input is saved only after it passes the checks. isProcessingBet is set
                    // before deductBet so taps stay blocked until its transaction completes.
                    lastBetInput = input;
                    accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
                    isProcessingBet = true;
                    deductBet();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Please enter a valid whole number", Toast.LENGTH_SHORT).show();
                    Log.e("MinesTournament", "Invalid bet amount input", e);
                }
            }
        });

        // Next button
        nextButton.setOnClickListener(v -> {
            if (isProcessingBet) {
                Log.d("MinesTournament", "Next button click ignored due to processing");
                return;
            }
            // Follows the same cashout rule as the Bet button: only during a round that has at
            // least one safe tile.
            if (isGameActive && safeTilesRevealed > 0) {
                isProcessingBet = true;
                cashOut();
            } else {
                Toast.makeText(this, "Reveal at least one safe tile to cash out", Toast.LENGTH_SHORT).show();
            }
        });

        // Grid cell listeners
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                final int row = i;
                final int col = j;
                gridCells[i][j].setOnClickListener(v -> {
                    // Drops the tap if a bet or cashout is pending, or if another tap came within
                    // the last 300 ms.
                    if (isProcessingClick || isProcessingBet) {
                        Log.d("MinesTournament", "Debounced click on cell (" + row + "," + col + ")");
                        return;
                    }
                    // Taps on opened cells or outside a round do nothing. The debounce flag is
                    // cleared after DEBOUNCE_DELAY whatever revealCell did.
                    if (isGameActive && !revealedGrid[row][col]) {
                        isProcessingClick = true;
                        revealCell(row, col);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> isProcessingClick = false, DEBOUNCE_DELAY);
                    }
                });
            }
        }

        // Half bet button
        findViewById(R.id.halfBetButton).setOnClickListener(v -> {
            try {
                long current = Long.parseLong(betAmount.getText().toString().trim());
                // Integer halving rounds down, so 25 becomes 12 and 1 becomes 0. An unparsable
                // field is restored from lastBetInput in the catch.
                String newValue = String.valueOf(Math.max(current / 2, 0));
                betAmount.setText(newValue);
                lastBetInput = newValue;
                accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
                updatePayout();
            } catch (NumberFormatException e) {
                betAmount.setText(lastBetInput);
                Log.e("MinesTournament", "Invalid bet amount for half bet", e);
            }
        });

        // Double bet button
        findViewById(R.id.doubleBetButton).setOnClickListener(v -> {
            try {
                long current = Long.parseLong(betAmount.getText().toString().trim());
                // 150 becomes 300. This only changes the input; the minimum and balance checks run
                // when Bet is pressed.
                String newValue = String.valueOf(current * 2);
                betAmount.setText(newValue);
                lastBetInput = newValue;
                accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
                updatePayout();
            } catch (NumberFormatException e) {
                betAmount.setText(lastBetInput);
                Log.e("MinesTournament", "Invalid bet amount for double bet", e);
            }
        });

        // Back button
        backButton.setOnClickListener(v -> {
            // Leaving mid-round is refused; the menu and system back follow the same rule.
            if (isGameActive) {
                Toast.makeText(this, "Cannot exit during active game", Toast.LENGTH_SHORT).show();
            } else {
                navigateToHome();
            }
        });
    }

    /**
     * Builds the overflow menu. Each destination except logout is shown in the fragment container
     * over the dimmed game, and every item is refused while a round is active.
     */
    private void showNavigationMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.mines_navigation, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            if (isGameActive) {
                Toast.makeText(this, "Cannot navigate during active game", Toast.LENGTH_SHORT).show();
                // Returning false reports the item as not handled.
                return false;
            }
            if (navController == null) {
                Toast.makeText(this, "Navigation not available", Toast.LENGTH_SHORT).show();
                Log.e("MinesTournament", "Navigation attempt failed: navController is null");
                return false;
            }
            int itemId = item.getItemId();
            try {
                if (itemId == R.id.navigation_fairness) {
                    navController.navigate(R.id.navigation_fairness);
                } else if (itemId == R.id.navigation_minesrules) {
                    navController.navigate(R.id.navigation_minesrules);
                } else if (itemId == R.id.navigation_mineshistory) {
                    navController.navigate(R.id.navigation_mineshistory);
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
                    // Logout wipes the whole accountPref file, including mobileNumber and the
                    // saved bet. The flags start LoginActivity in a fresh task and clear the old
                    // one.
                    SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    prefs.edit().clear().apply();
                    Intent intent = new Intent(MainActivity_MinesTournament.this, LoginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return true;
                } else {
                    return false;
                }
                // Reached only after a successful navigate. onBackPressed later hides the
                // container and restores full opacity.
                fragmentContainer.setVisibility(View.VISIBLE);
                mainContent.setAlpha(0.3f);
                return true;
            } catch (Exception e) {
                Toast.makeText(this, "Navigation failed", Toast.LENGTH_SHORT).show();
                Log.e("MinesTournament", "Navigation error: " + e.getMessage(), e);
                return false;
            }
        });
        popup.show();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity in the back stack instead of
     * stacking a new one, and then this activity closes.
     */
    private void navigateToHome() {
        startActivity(new Intent(this, HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu destination, popping its entry when a controller exists.
        // Only when no overlay is shown does it leave the screen, and never during a round.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            fragmentContainer.setVisibility(View.GONE);
            mainContent.setAlpha(1.0f);
            if (navController != null) {
                navController.popBackStack();
            }
        } else if (!isGameActive) {
            navigateToHome();
        } else {
            Toast.makeText(this, "Cannot exit during active game", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where checkAuthentication redirected to login before
        // fetchUserBalances ran.
        if (accountBalanceRef != null && accountBalanceListener != null) {
            accountBalanceRef.removeEventListener(accountBalanceListener);
        }
        if (winningBalanceRef != null && winningBalanceListener != null) {
            winningBalanceRef.removeEventListener(winningBalanceListener);
        }
    }

    /**
     * Subscribes to the two balance nodes under Accounts/<mobileNumber>. Each change rewrites the
     * cached field and its text, so both track the database for the activity's lifetime.
     */
    private void fetchUserBalances() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }

        // deductBet's transaction writes to this same node, so a committed bet comes back through
        // this listener and updates the display.
        accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = accountBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        accountBalance = parseBalance(snapshot, "account balance");
                        // %.0f rounds to whole rupees, so 1234.6 shows as ₹1235.
                        depositBalanceText.setText(String.format("₹%.0f", accountBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching account balance", error);
                    }
                });

        // cashOut credits this node, so a committed payout shows up here.
        winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        winningBalanceListener = winningBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        winningBalance = parseBalance(snapshot, "winning balance");
                        withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching winning balance", error);
                    }
                });
    }

    /**
     * Accepts Long, Double or numeric String values, so the string "250.5" yields 250.5. A missing
     * node, any other type or a parse failure falls through to the not-found toast and returns
     * 0.0.
     */
    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object value = snapshot.getValue();
                if (value instanceof Long) return ((Long) value).doubleValue();
                if (value instanceof Double) return (Double) value;
                if (value instanceof String) return Double.parseDouble((String) value);
            } catch (Exception e) {
                Log.e("MinesTournament", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error parsing " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0.0;
    }

    private void handleAuthError() {
        Toast.makeText(this, "Phone number not found", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Both current callers pass an action containing "balance", so any cancelled balance listener
     * zeroes both cached balances and their texts. With accountBalance at zero, every bet then
     * fails the balance check.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Toast.makeText(this, "Error " + action + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
        Log.e("MinesTournament", "Firebase error: " + action, error.toException());
        if (action.contains("balance")) {
            accountBalance = 0.0;
            winningBalance = 0.0;
            depositBalanceText.setText("₹0");
            withdrawBalanceText.setText("₹0.00");
        }
    }

    /**
     * Loads the table under multipliers/<numberOfMines> once. The callback fills multipliers, then
     * refreshes the NEXT label, the payout and the max payout in that order, because updatePayout
     * reads the currentMultiplier that updateMultiplierDisplay sets.
     */
    private void fetchMultipliers() {
        DatabaseReference multRef = dbRef.child("multipliers").child(String.valueOf(numberOfMines));
        multRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    multipliers.clear();
                    // The 0.0 placeholder keeps each list position equal to its safe-tile count.
                    multipliers.add(0.0); // Index 0: No multiplier
                    // Reads the keys "1" up to the safe-tile count, which is 1 to 17 for 8 mines;
                    // any other keys are ignored.
                    for (int i = 1; i <= 25 - numberOfMines; i++) {
                        DataSnapshot snapshot = dataSnapshot.child(String.valueOf(i));
                        // Missing or non-positive entries become 1.1. A table for 8 mines with
                        // only keys 1 to 10 therefore gets 1.1 for tiles 11 to 17.
                        double multiplier = snapshot.exists() ? snapshot.getValue(Double.class) : 1.1;
                        if (multiplier <= 0) multiplier = 1.1; // Ensure positive multiplier
                        multipliers.add(multiplier);
                    }
                    updateMultiplierDisplay();
                    updatePayout();
                    updateMaxPayout();
                } else {
                    // Fallback: Generate default multipliers
                    multipliers.clear();
                    multipliers.add(0.0);
                    for (int i = 1; i <= 25 - numberOfMines; i++) {
                        // The default curve is 1.1 × 1.15^(i-1), capped at 10. Tile 1 gives 1.1
                        // and tile 2 gives 1.265. With 8 mines, tile 16 gives about 8.95, while
                        // tile 17 would be about 10.29 and is capped to 10.0.
                        double prev = Math.pow(1.15, i - 1) * 1.1;
                        multipliers.add(Math.min(prev, 10.0));
                    }
                    updateMultiplierDisplay();
                    updatePayout();
                    updateMaxPayout();
                    Toast.makeText(MainActivity_MinesTournament.this, "Using default multipliers", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A read failure uses the same default curve as a missing table, so a round can
                // still start with a full list.
                multipliers.clear();
                multipliers.add(0.0);
                for (int i = 1; i <= 25 - numberOfMines; i++) {
                    double prev = Math.pow(1.15, i - 1) * 1.1;
                    multipliers.add(Math.min(prev, 10.0));
                }
                updateMultiplierDisplay();
                updatePayout();
                updateMaxPayout();
                Toast.makeText(MainActivity_MinesTournament.this, "Error fetching multipliers", Toast.LENGTH_SHORT).show();
                Log.e("MinesTournament", "Firebase error fetching multipliers", databaseError.toException());
            }
        });
    }

    /**
     * Takes currentMultiplier from index safeTilesRevealed, or 0.0 before the first safe tile, and
     * labels the next step. With 8 mines and 3 safe tiles it uses index 3 and shows index 4; after
     * all 17 it shows NEXT: -.
     */
    private void updateMultiplierDisplay() {
        int maxSafeTiles = 25 - numberOfMines;
        if (multipliers.isEmpty()) {
            currentMultiplier = 0.0;
            nextButton.setText("NEXT: -");
            return;
        }
        // The size test keeps the lookup inside the list whatever its length.
        currentMultiplier = (safeTilesRevealed > 0 && safeTilesRevealed <= maxSafeTiles && safeTilesRevealed < multipliers.size())
                ? multipliers.get(safeTilesRevealed) : 0.0;
        int nextIndex = safeTilesRevealed + 1;
        if (safeTilesRevealed < maxSafeTiles && nextIndex <= maxSafeTiles && nextIndex < multipliers.size()) {
            double nextMultiplier = multipliers.get(nextIndex);
            nextButton.setText(String.format("NEXT: %.2fx", nextMultiplier));
        } else {
            nextButton.setText("NEXT: -");
        }
    }

    /**
     * A bet of 100 at multiplier 1.265 shows 126.50. Before any reveal the multiplier is 0.0, so
     * it shows 0.00.
     */
    private void updatePayout() {
        double payout = currentBet * currentMultiplier;
        payoutAmount.setText(String.format("%.2f", payout));
    }

    /**
     * Uses the last entry, index 25 - numberOfMines, which is reached only by opening every safe
     * tile. A bet of 100 with 8 mines and the default table gives 100 × 10.0 = ₹1000.00.
     */
    private void updateMaxPayout() {
        if (multipliers.isEmpty() || multipliers.size() <= 25 - numberOfMines) {
            maxPayoutText.setText("Max: ₹0.00");
            return;
        }
        double maxMultiplier = multipliers.get(25 - numberOfMines);
        double maxPayout = currentBet * maxMultiplier;
        maxPayoutText.setText(String.format("Max: ₹%.2f", maxPayout));
    }

    /**
     * Subtracts the stake from Accounts/<mobileNumber>/accountBalance in a transaction and starts
     * the round only once the write commits. On any failure the round does not start and the Bet
     * button is unlocked again.
     */
    private void deductBet() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }

        try {
            DatabaseReference userRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
            // The stake is copied to a final local for the handler. The database may run
            // doTransaction more than once against newer values, and each run subtracts the same
            // stake from whatever is stored.
            final long bet = currentBet;
            userRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    // A missing or non-numeric stored value counts as 0.0. A stored String "1000"
                    // less a bet of 100 is written back as the number 900.0.
                    currentData.setValue(parseBalanceValue(currentData.getValue()) - bet);
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    if (error == null && committed) {
                        betButton.setText("Cashout");
                        betButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_orange_light)));
                        startGame();
                    } else {
                        Toast.makeText(MainActivity_MinesTournament.this, "Failed to deduct bet", Toast.LENGTH_SHORT).show();
                        Log.e("MinesTournament", "Failed to deduct bet", error != null ? error.toException() : null);
                    }
                    // Cleared on both outcomes so the buttons respond again.
                    isProcessingBet = false;
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Error deducting bet", Toast.LENGTH_SHORT).show();
            Log.e("MinesTournament", "Error deducting bet", e);
            isProcessingBet = false;
        }
    }

    /**
     * Marks the round active and locks the mine count. It then enables and spins the cells before
     * placeMines lays out fresh mines, and refreshes the payout texts for the new currentBet.
     */
    private void startGame() {
        isGameActive = true;
        minesSpinner.setEnabled(false);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                gridCells[i][j].setEnabled(true);
                // rotationBy adds 360 degrees to the current rotation, so each round spins every
                // cell one full turn.
                gridCells[i][j].animate().rotationBy(360).setDuration(500).start();
            }
        }
        placeMines();
        updatePayout();
        updateMaxPayout();
    }

    /**
     * Clears both grids and the counter, then shuffles the 25 positions and makes the first
     * numberOfMines of them mines, giving exactly that many distinct mines. Position p maps to row
     * p/5 and column p%5, so 13 is row 2, column 3.
     */
    private void placeMines() {
        // Reset grid state
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                minesGrid[i][j] = false;
                revealedGrid[i][j] = false;
                gridCells[i][j].setBackgroundResource(R.drawable.grid);
                gridCells[i][j].setAlpha(1.0f);
            }
        }
        safeTilesRevealed = 0;

        // Generate random mine positions
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 25; i++) positions.add(i);
        Collections.shuffle(positions, new Random());

        for (int i = 0; i < numberOfMines; i++) {
            int pos = positions.get(i);
            int r = pos / 5;
            int c = pos % 5;
            minesGrid[r][c] = true;
        }

        Log.d("MinesTournament", "Mines placed: " + numberOfMines);
    }

    /**
     * Opens one cell. A mine locks input and ends the round as a loss through revealAllTiles. A
     * safe cell raises the count and the payout, and opening the last safe cell cashes out
     * automatically.
     */
    private void revealCell(int row, int col) {
        // It clears the debounce flag itself, so a rejected tap does not have to wait for the
        // timer.
        if (!isGameActive || revealedGrid[row][col]) {
            Log.d("MinesTournament", "Invalid reveal attempt at (" + row + "," + col + ")");
            isProcessingClick = false;
            return;
        }

        // The cell is marked before the branch, so a second tap on it is rejected.
        revealedGrid[row][col] = true;
        if (minesGrid[row][col]) {
            gridCells[row][col].setBackgroundResource(R.drawable.ic_bomb);
            gridCells[row][col].setAlpha(0f);
            gridCells[row][col].animate().alpha(1f).setDuration(300).start();
            Log.d("MinesTournament", "Mine hit at (" + row + "," + col + ")");
            isProcessingBet = true; // No cash-out for a lost game; endGame clears it
            revealAllTiles(false, 0.0);
        } else {
            gridCells[row][col].setBackgroundResource(R.drawable.ic_diamond);
            gridCells[row][col].setAlpha(0f);
            gridCells[row][col].animate().alpha(1f).setDuration(300).start();
            safeTilesRevealed++;
            Log.d("MinesTournament", "Safe tile revealed at (" + row + "," + col + "), total safe tiles: " + safeTilesRevealed);
            updateMultiplierDisplay();
            updatePayout();
            // With 8 mines this fires on the 17th safe tile. currentMultiplier is set to the last
            // table entry again before cashOut, which reads it to compute the payout.
            if (safeTilesRevealed == 25 - numberOfMines) {
                currentMultiplier = multipliers.get(25 - numberOfMines);
                updatePayout();
                isProcessingBet = true;
                cashOut();
            }
        }
    }

    /**
     * Opens every unopened cell to show the full layout, then ends the round after a delay.
     * isProcessingBet stays set until then, so no tap is taken in between.
     */
    private void revealAllTiles(boolean isCashout, double payout) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                if (!revealedGrid[i][j]) {
                    revealedGrid[i][j] = true;
                    gridCells[i][j].setBackgroundResource(minesGrid[i][j] ? R.drawable.ic_bomb : R.drawable.ic_diamond);
                    gridCells[i][j].setAlpha(0f);
                    gridCells[i][j].animate().alpha(1f).setDuration(300).start();
                }
            }
        }
        // The 1000 ms delay keeps the revealed board visible, because endGame calls resetGame,
        // which redraws every cell blank. A win shows the dialog and ends as won; a loss toasts
        // and ends as lost.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isCashout) {
                showCustomCashoutDialog(payout);
                endGame(true);
            } else {
                Toast.makeText(this, "Game Over: Mine hit!", Toast.LENGTH_SHORT).show();
                endGame(false);
            }
        }, 1000);
    }

    /**
     * Credits currentBet × currentMultiplier to Accounts/<mobileNumber>/winningBalance in a
     * transaction and leaves the deposit balance alone. The board is revealed and the round ended
     * only after the credit commits.
     */
    private void cashOut() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }

        try {
            // Computed once before the transaction so the credit, the dialog and the log all use
            // the same value; a bet of 200 at 1.265 credits 253.0.
            double payout = currentBet * currentMultiplier;
            DatabaseReference winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
            winningBalanceRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    currentData.setValue(parseBalanceValue(currentData.getValue()) + payout);
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    boolean credited = error == null && committed;
                    // If the credit fails, the round stays active with its tiles unchanged, and
                    // clearing the flag below lets the player press cashout again.
                    if (credited) {
                        revealAllTiles(true, payout);
                    } else {
                        Toast.makeText(MainActivity_MinesTournament.this, "Failed to credit payout", Toast.LENGTH_SHORT).show();
                        Log.e("MinesTournament", "Failed to credit payout", error != null ? error.toException() : null);
                    }
                    isProcessingBet = credited; // No second cash-out of a won game; endGame clears it
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Error processing cashout", Toast.LENGTH_SHORT).show();
            Log.e("MinesTournament", "Error processing cashout", e);
            // An exception while setting up the transaction ends the round and records it as lost.
            endGame(false);
            isProcessingBet = false;
        }
    }

    /**
     * Converts a snapshot the same way as parseBalance but without a toast, returning 0.0 for
     * missing or unsupported values.
     */
    private double parseWithdrawalBalance(DataSnapshot snapshot) {
        try {
            Object value = snapshot.getValue();
            if (value instanceof Long) return ((Long) value).doubleValue();
            if (value instanceof Double) return (Double) value;
            if (value instanceof String) return Double.parseDouble((String) value);
        } catch (Exception e) {
            Log.e("MinesTournament", "Error parsing withdrawal balance", e);
        }
        return 0.0;
    }

    /**
     * Used inside both transactions. It accepts any Number or numeric String and returns 0.0 for
     * null, other types or unparsable text, so the arithmetic always has a value.
     */
    private double parseBalanceValue(Object value) {
        try {
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof String) return Double.parseDouble((String) value);
        } catch (NumberFormatException e) {
            Log.e("MinesTournament", "Error parsing balance value", e);
        }
        return 0.0;
    }

    /**
     * Shows a full-width dialog from dialog_cashout with the credited amount. Back cannot dismiss
     * it; only the OK button closes it.
     */
    private void showCustomCashoutDialog(double payout) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_cashout, null);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set up dialog views
        TextView title = view.findViewById(R.id.cashout_title);
        TextView message = view.findViewById(R.id.cashout_message);
        Button okButton = view.findViewById(R.id.ok_button);

        title.setText("Cashout Successful");
        message.setText(String.format("Congratulations! You have successfully cashed out ₹%.2f.", payout));
        okButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Clears every flag, restores the Bet button and disables the cells. isGameActive is cleared
     * first so resetGame reloads the table. History is saved before resetGame because
     * saveGameHistory reads currentBet and currentMultiplier, which resetGame zeroes.
     */
    private void endGame(boolean won) {
        isGameActive = false;
        isProcessingClick = false;
        isProcessingBet = false;
        isGameEnded = true;
        betButton.setText("Bet");
        betButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_500)));
        minesSpinner.setEnabled(true);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                gridCells[i][j].setEnabled(false);
            }
        }
        saveGameHistory(won);
        resetGame();
    }

    /**
     * Writes one record under Accounts/<mobileNumber>/MinesHistory keyed by a yyyyMMdd_HHmmss
     * time, so the keys sort in time order as strings.
     */
    private void saveGameHistory(boolean won) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Log.e("MinesTournament", "Cannot save game history: phone number not found");
            return;
        }

        // A won round with a bet of 100 at 1.52 records 152.0; a lost round records 0.0.
        double payout = won ? currentBet * currentMultiplier : 0.0;
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        DatabaseReference historyRef = dbRef.child("Accounts").child(phoneNumber).child("MinesHistory").child(timestamp);
        MainActivity_MinesTournament.GameHistoryEntry entry = new MainActivity_MinesTournament.GameHistoryEntry(
                currentBet,
                payout,
                numberOfMines,
                won ? "Won" : "Lost",
                new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date())
        );

        // Runs when the write finishes. A failure only logs and toasts; it changes no balance and
        // does not affect the next round.
        historyRef.setValue(entry).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("MinesTournament", "Game history saved: " + (won ? "Won" : "Lost") + ", Payout: ₹" + payout);
            } else {
                Log.e("MinesTournament", "Failed to save game history", task.getException());
                Toast.makeText(this, "Failed to save game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns to the idle state: zeroes the stake and multiplier, restores the saved bet text,
     * blanks and disables every cell, and reloads the table when no round is active. It runs from
     * onCreate, after every round and on each mine-count change.
     */
    private void resetGame() {
        currentBet = 0;
        currentMultiplier = 0.0;
        safeTilesRevealed = 0;
        isGameEnded = false;
        betAmount.setText(lastBetInput);
        payoutAmount.setText("0.00");
        maxPayoutText.setText("Max: ₹0.00");
        betButton.setText("Bet");
        betButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_500)));
        minesSpinner.setEnabled(true);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                gridCells[i][j].setBackgroundResource(R.drawable.grid);
                gridCells[i][j].setAlpha(1.0f);
                // Cells stay disabled between rounds; only startGame enables them.
                gridCells[i][j].setEnabled(false);
                revealedGrid[i][j] = false;
                minesGrid[i][j] = false;
            }
        }
        if (!isGameActive) {
            fetchMultipliers();
        }
        isProcessingClick = false;
        isProcessingBet = false;
        Log.d("MinesTournament", "Game reset completed");
    }

    /**
     * The record stored by saveGameHistory. Firebase maps the public fields to child keys and
     * needs the empty constructor to read records back into this class.
     */
    public static class GameHistoryEntry {
        public double betAmount;
        public double payout;
        public int mines;
        public String result;
        public String timestamp;

        public GameHistoryEntry() {}

        public GameHistoryEntry(double betAmount, double payout, int mines, String result, String timestamp) {
            this.betAmount = betAmount;
            this.payout = payout;
            this.mines = mines;
            this.result = result;
            this.timestamp = timestamp;
        }
    }
}
