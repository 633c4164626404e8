/*
 * Runs a coin-flip wager screen backed by Firebase Realtime Database. A typed bet is checked
 * against the live deposit balance and deducted with a server-side increment. After that, each tap
 * on the chosen side plays a 1.5-second flip whose random outcome either ends the round as a loss
 * or raises the streak and the payout multiplier. Cashing out credits bet times the current
 * multiplier to the winning balance and writes a history entry, and finishGame then resetGame
 * restore the pre-bet state. The flags isGameActive and isProcessingBet gate the button handlers,
 * and the multiplier table is loaded once per onCreate with computed fallbacks.
 */
package com.draravex.esports786;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FlipCoinActivity extends AppCompatActivity {

    private static final String TAG = "FlipCoin";
    /**
     * Used only by defaultMultiplier, which scales each power of two by this factor when the
     * database supplies no value.
     */
    private static final double HOUSE_EDGE_FACTOR = 0.98; // Stake-inspired 98% RTP
    /**
     * Length of the multiplier table and the streak at which further flips are blocked, leaving
     * cash-out as the only action.
     */
    private static final int MAX_STREAK = 20; // Maximum streak cap
    /**
     * Same preferences file holds the logged-in mobileNumber, which every database write reads to
     * build its Accounts path, and the remembered bet amount.
     */
    private static final String PREF_NAME = "accountPref";
    private static final String PREF_BET_AMOUNT = "lastBetAmount";
    private SharedPreferences accountPrefs;
    private DatabaseReference dbRef;
    private DatabaseReference accountBalanceRef, winningBalanceRef;
    /**
     * Kept so onDestroy can detach the two persistent balance listeners registered in
     * fetchUserBalances.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener;

    // HUD Views
    private ImageButton backButton, navigationButton;
    private TextView depositBalanceText, withdrawBalanceText;
    private LinearLayout depositLayout, withdrawLayout;

    // Flip Coin Game Views (from activity_flip_coin.xml)
    private EditText betAmount;
    private Button betButton;
    private TextView payoutAmount;
    private TextView maxPayoutText;
    private AppCompatButton flipButton;
    private View mainContent;
    private View fragmentContainer;
    private NavController navController;
    private ImageView coinFront, coinBack, coinShadow;
    private AppCompatButton headsButton, tailsButton;
    private TextView streakText;
    private TextView multiplierText;

    // Game State
    private double accountBalance = 0.0;
    private double winningBalance = 0.0;
    /**
     * Zero outside a round; resetGame clears it, so the payout displays fall back to parsing the
     * bet field while no game runs.
     */
    private double currentBet = 0.0;
    /**
     * Multiplier earned so far in the round; 0 means no win yet, which disables the payout figure
     * and the cash-out amount.
     */
    private double currentMultiplier = 0.0;
    private int currentStreak = 0;
    private boolean isGameActive = false;
    /**
     * Busy flag raised while the bet deduction or a flip animation is in flight, so repeated taps
     * on bet, side or adjust buttons are ignored until it clears.
     */
    private boolean isProcessingBet = false;
    private boolean isGameEnded = false;
    private boolean isHeadsSelected = false;
    private boolean isTailsSelected = false;
    /**
     * False until the first side tap of an active round; after that only the same side may be
     * tapped again.
     */
    private boolean isSelectionMade = false; // Tracks if initial selection is made per game
    /**
     * In-memory copy of the stored bet text, restored into the field by resetGame and after a
     * failed adjust.
     */
    private String lastBetInput = "";
    private Random random = new Random();
    /**
     * Entry i is the multiplier paid after i+1 consecutive wins. The list stays empty until
     * fetchFlipMultipliers gets its first answer, and then holds exactly MAX_STREAK values.
     */
    private List<Double> multipliers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flip_coin);

        dbRef = FirebaseDatabase.getInstance().getReference();
        accountPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        initializeViews();
        // The multiplier fetch is asynchronous, so resetGame below runs against an empty list and
        // the flip button reads "MAX REACHED" until onDataChange or onCancelled fills the list and
        // refreshes the displays.
        fetchFlipMultipliers();
        // On a missing phone number this starts LoginActivity and calls finish, but onCreate still
        // continues into setupListeners and resetGame on the inflated views.
        checkAuthentication();
        setupListeners();
        resetGame();
    }

    private void initializeViews() {
        // HUD Section
        backButton = findViewById(R.id.backButton);
        navigationButton = findViewById(R.id.navigationButton);
        depositBalanceText = findViewById(R.id.depositBalanceText);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);
        depositLayout = findViewById(R.id.depositLayout);
        withdrawLayout = findViewById(R.id.withdrawLayout);

        // Betting Section
        betAmount = findViewById(R.id.betAmount);
        betButton = findViewById(R.id.betButton);
        payoutAmount = findViewById(R.id.payoutAmount);
        maxPayoutText = findViewById(R.id.maxPayoutText);
        flipButton = findViewById(R.id.flipButton);
        mainContent = findViewById(R.id.mainContent);
        fragmentContainer = findViewById(R.id.fragmentContainer);

        // Coin Animation Section
        coinFront = findViewById(R.id.coinFront);
        coinBack = findViewById(R.id.coinBack);
        coinShadow = findViewById(R.id.coinShadow);

        // Selection and Stats
        headsButton = findViewById(R.id.headsButton);
        tailsButton = findViewById(R.id.tailsButton);
        streakText = findViewById(R.id.streakText);
        multiplierText = findViewById(R.id.multiplierText);

        // Initialize bet input
        betAmount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Falls back to "10", the minimum bet placeBet accepts, when no amount has been saved.
        lastBetInput = accountPrefs.getString(PREF_BET_AMOUNT, "10");
        betAmount.setText(lastBetInput);

        // Hide fragmentContainer initially to prevent it from covering the screen
        fragmentContainer.setVisibility(View.GONE);

        // Hide back button
        backButton.setVisibility(View.GONE);

        // Disable Flip button initially
        flipButton.setEnabled(false);

        // Initialize NavController with error handling
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            try {
                navController = Navigation.findNavController(this, R.id.fragmentContainer);
                Log.d(TAG, "NavController initialized successfully");
            } catch (IllegalStateException e) {
                Toast.makeText(this, "Navigation setup failed", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Failed to initialize NavController", e);
                navController = null;
            }
        });
    }

    /**
     * Computes 2^(i+1) times HOUSE_EDGE_FACTOR. For example, i=1 gives 4 × 0.98 = 3.92 and i=18
     * gives 524,288 × 0.98 = 513,802.24. Only i=19 passes one million: 1,048,576 × 0.98 =
     * 1,027,604.48, which equals the cap value assigned below.
     */
    private double defaultMultiplier(int i) {
        double mult = Math.pow(2, i + 1) * HOUSE_EDGE_FACTOR;
        if (i == 0) mult = 1.96; // Safe start: 1.96x after first flip
        if (mult > 1_000_000) mult = 1_027_604.48; // Cap very large multipliers
        return mult;
    }

    /**
     * Reads multipliers/flip once. Child keys "0" to "19" override the computed default for that
     * index when present and positive; missing, null, zero or negative entries keep the default.
     * Either callback rebuilds the whole list and then refreshes the four dependent displays.
     */
    private void fetchFlipMultipliers() {
        DatabaseReference multiplierRef = dbRef.child("multipliers").child("flip");
        multiplierRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so a repeated delivery replaces the table instead of appending a
                // second set of 20.
                multipliers.clear();
                // When the whole node is absent, every index uses defaultMultiplier and a toast
                // reports it.
                boolean useDefault = !dataSnapshot.exists();
                for (int i = 0; i < MAX_STREAK; i++) {
                    double mult = defaultMultiplier(i);
                    if (!useDefault && dataSnapshot.child(String.valueOf(i)).exists()) {
                        Double val = dataSnapshot.child(String.valueOf(i)).getValue(Double.class);
                        mult = val != null && val > 0 ? val : mult;
                    }
                    multipliers.add(mult);
                }
                updateFlipButtonText();
                updateMultiplierDisplay();
                updatePayout();
                updateMaxPayout();
                if (useDefault) {
                    Toast.makeText(FlipCoinActivity.this, "Using Stake-inspired multipliers (98% RTP)", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase error fetching multipliers", databaseError.toException());
                multipliers.clear();
                for (int i = 0; i < MAX_STREAK; i++) multipliers.add(defaultMultiplier(i));
                updateFlipButtonText();
                updateMultiplierDisplay();
                updatePayout();
                updateMaxPayout();
                Toast.makeText(FlipCoinActivity.this, "Using default multipliers", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            fetchUserBalances();
        }
    }

    private void setupListeners() {
        // HUD Listeners
        navigationButton.setOnClickListener(v -> showNavigationMenu(v));
        depositLayout.setOnClickListener(v -> {
            if (navController != null) {
                navController.navigate(R.id.navigation_deposit);
                showOverlay();
            }
        });
        withdrawLayout.setOnClickListener(v -> {
            if (navController != null) {
                navController.navigate(R.id.navigation_withdraw);
                showOverlay();
            }
        });

        // Selection Listeners
        headsButton.setOnClickListener(v -> handleSideSelection(true));
        tailsButton.setOnClickListener(v -> handleSideSelection(false));

        // Bet Button (Place Bet or Cash Out)
        betButton.setOnClickListener(v -> {
            if (isProcessingBet) {
                Log.d(TAG, "Bet button click ignored due to processing");
                return;
            }
            if (!isGameActive) {
                placeBet();
            } else {
                cashOut();
            }
        });

        // Adjust Bet Buttons
        findViewById(R.id.halfBetButton).setOnClickListener(v -> adjustBet(0.5));
        findViewById(R.id.doubleBetButton).setOnClickListener(v -> adjustBet(2.0));
        findViewById(R.id.maxBetButton).setOnClickListener(v -> setMaxBet());

        // Back Button (exit only if no active game)
        backButton.setOnClickListener(v -> {
            if (isGameActive) {
                Toast.makeText(this, "Cannot exit during active game", Toast.LENGTH_SHORT).show();
            } else {
                navigateToHome();
            }
        });
    }

    /**
     * Before a round, a tap only previews the side and shows the first-win payout using
     * multipliers[0]; that choice is cleared when deductBet succeeds. During a round, the first
     * tap locks the side and flips. Later taps flip again only if they match, so after choosing
     * heads, a tails tap just shows a toast.
     */
    private void handleSideSelection(boolean isHeads) {
        if (!isGameActive) {
            // Pre-game selection
            isHeadsSelected = isHeads;
            isTailsSelected = !isHeads;
            // Guarded because the multiplier list may still be empty when the player taps before
            // the fetch completes.
            currentMultiplier = multipliers.isEmpty() ? 0 : multipliers.get(0); // Reset to initial multiplier
            updateButtonSelection();
            updatePayout();
            updateMaxPayout();
            return;
        }

        if (isProcessingBet) {
            return; // Ignore selection during animation
        }

        if (!isSelectionMade) {
            isHeadsSelected = isHeads;
            isTailsSelected = !isHeads;
            isSelectionMade = true;
            updateButtonSelection();
            performFlip();
        } else {
            if ((isHeads && isHeadsSelected) || (!isHeads && isTailsSelected)) {
                performFlip();
            } else {
                Toast.makeText(this, "Cannot change selection during game", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks run in order: empty text, parse, minimum of 10, then the locally cached
     * accountBalance. Only if all pass is the input remembered and the button locked before the
     * asynchronous deduction.
     */
    private void placeBet() {
        try {
            String betInput = betAmount.getText().toString().trim();
            if (betInput.isEmpty()) {
                Toast.makeText(this, "Please enter a bet amount", Toast.LENGTH_SHORT).show();
                return;
            }
            currentBet = Double.parseDouble(betInput);
            if (currentBet < 10) {
                Toast.makeText(this, "Minimum bet is ₹10", Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentBet > accountBalance) {
                Toast.makeText(this, "Insufficient deposit balance", Toast.LENGTH_SHORT).show();
                return;
            }

            lastBetInput = betInput;
            // apply writes the preference in the background, so the next launch pre-fills this
            // amount.
            accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
            // Raised before deductBet so a second tap cannot start another deduction while the
            // first is pending.
            isProcessingBet = true;
            betButton.setText("Processing...");
            betButton.setEnabled(false);
            deductBet();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Invalid bet amount input", e);
        }
    }

    /**
     * The bet button is disabled until the first win, so currentMultiplier is normally positive
     * here. For example, a ₹10 bet after two wins uses multipliers[1], which defaults to 3.92, and
     * pays ₹39.20. The dialog and the history are handled before finishGame because finishGame and
     * resetGame zero currentBet, currentMultiplier and the selected side that saveGameHistory
     * reads.
     */
    private void cashOut() {
        isProcessingBet = true;
        double payout = currentBet * currentMultiplier;
        if (payout > 0) {
            // Credits go to winningBalance, while bets are taken from accountBalance.
            creditPayout(payout);
            showCustomWinDialog(payout, currentStreak);
            saveGameHistory(true, currentStreak);
        }
        finishGame(true);
    }

    /**
     * Half never drops below the minimum of 10, and "%.0f" rounds to a whole number. For example,
     * 25 halved is 12.5, shown as "13"; 15 halved is 7.5, raised to "10"; 10 doubled is "20".
     * Non-numeric text restores the last accepted amount.
     */
    private void adjustBet(double factor) {
        if (isGameActive || isProcessingBet) return;
        try {
            double bet = Double.parseDouble(betAmount.getText().toString().trim());
            bet *= factor;
            if (factor == 0.5) bet = Math.max(bet, 10);
            String newBet = String.format(Locale.getDefault(), "%.0f", bet);
            betAmount.setText(newBet);
            lastBetInput = newBet;
            accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
            updatePayout();
            updateMaxPayout();
        } catch (NumberFormatException e) {
            betAmount.setText(lastBetInput);
            Log.e(TAG, "Invalid bet amount for adjust", e);
        }
    }

    /**
     * Copies the cached deposit balance rounded to a whole number, such as 250.4 becoming "250",
     * and saves it as the remembered bet.
     */
    private void setMaxBet() {
        if (isGameActive || isProcessingBet) return;
        String newBet = String.format(Locale.getDefault(), "%.0f", accountBalance);
        betAmount.setText(newBet);
        lastBetInput = newBet;
        accountPrefs.edit().putString(PREF_BET_AMOUNT, lastBetInput).apply();
        updatePayout();
        updateMaxPayout();
    }

    private void updateButtonSelection() {
        int selectedColor = ContextCompat.getColor(this, android.R.color.holo_blue_dark);
        int unselectedColor = ContextCompat.getColor(this, android.R.color.darker_gray);
        headsButton.setBackgroundTintList(ColorStateList.valueOf(isHeadsSelected ? selectedColor : unselectedColor));
        tailsButton.setBackgroundTintList(ColorStateList.valueOf(isTailsSelected ? selectedColor : unselectedColor));
    }

    /**
     * Shows the multiplier the next win would pay, indexed by the current streak. Both an empty
     * table, before the fetch, and a streak of 20 fall into the "MAX REACHED" branch.
     */
    private void updateFlipButtonText() {
        if (!multipliers.isEmpty() && currentStreak < multipliers.size()) {
            double nextMult = multipliers.get(currentStreak);
            flipButton.setText(String.format("FLIP: %.2fx", nextMult));
        } else {
            flipButton.setText("MAX REACHED");
        }
    }

    private void updateMultiplierDisplay() {
        if (multipliers.isEmpty()) return;
        double nextMult = getMultiplierForStreak(currentStreak);
        multiplierText.setText(String.format("Next: %.2fx", nextMult));
    }

    /**
     * Clamps streaks past the end to the last entry. The caller must ensure the list is non-empty:
     * with an empty list the clamp branch reads index -1 and throws.
     */
    private double getMultiplierForStreak(int streak) {
        if (streak >= multipliers.size()) {
            return multipliers.get(multipliers.size() - 1); // Cap at max
        }
        return multipliers.get(streak);
    }

    /**
     * Outside a round currentBet is 0, so the typed amount is parsed instead. For example, with
     * heads previewed at 1.96 and "50" typed, this shows ₹98.00. Unparseable text counts as 0 and
     * shows ₹0.00.
     */
    private void updatePayout() {
        double tempBet = currentBet;
        if (tempBet == 0 && !isGameActive) {
            try {
                tempBet = Double.parseDouble(betAmount.getText().toString().trim());
            } catch (Exception e) {
                tempBet = 0;
            }
        }
        if (currentMultiplier > 0 && tempBet > 0) {
            payoutAmount.setText(String.format("₹%.2f", currentMultiplier * tempBet));
        } else {
            payoutAmount.setText("₹0.00");
        }
    }

    /**
     * Multiplies the bet by the last table entry, the most a full 20-win streak can pay. With
     * default multipliers and a ₹10 bet that is ₹10,276,044.80.
     */
    private void updateMaxPayout() {
        if (multipliers.isEmpty()) {
            maxPayoutText.setText("Max: ₹0.00");
            return;
        }
        double maxMult = multipliers.get(multipliers.size() - 1);
        double tempBet = currentBet;
        if (tempBet == 0 && !isGameActive) {
            try {
                tempBet = Double.parseDouble(betAmount.getText().toString().trim());
            } catch (Exception e) {
                tempBet = 0;
            }
        }
        if (tempBet > 0) {
            maxPayoutText.setText(String.format("Max: ₹%.2f", tempBet * maxMult));
        } else {
            maxPayoutText.setText("Max: ₹0.00");
        }
    }

    private void showNavigationMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.flip_navigation, popupMenu.getMenu());
        // Returning false leaves the menu item unhandled. Any navigation exception is caught, so a
        // failed destination only shows a toast.
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            if (isGameActive) {
                Toast.makeText(this, "Cannot navigate during active game", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (navController == null) {
                Toast.makeText(this, "Navigation not available", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Navigation attempt failed: navController is null");
                return false;
            }
            int itemId = item.getItemId();
            try {
                if (itemId == R.id.navigation_fairness) {
                    navController.navigate(R.id.navigation_fairness);
                } else if (itemId == R.id.navigation_fliprules) {
                    navController.navigate(R.id.navigation_fliprules);
                } else if (itemId == R.id.navigation_fliphistory) {
                    navController.navigate(R.id.navigation_fliphistory);
                } else if (itemId == R.id.navigation_logout) {
                    // Clearing the whole file also drops mobileNumber and the remembered bet. The
                    // NEW_TASK and CLEAR_TASK flags start login with the previous activities
                    // removed from the back stack.
                    accountPrefs.edit().clear().apply();
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    // Returns before showOverlay because this activity is finishing.
                    return true;
                } else {
                    return false;
                }
                showOverlay();
                return true;
            } catch (Exception e) {
                Toast.makeText(this, "Navigation failed", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Navigation error: " + e.getMessage(), e);
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Dims the game to 30% opacity behind the fragment; onBackPressed restores full opacity.
     */
    private void showOverlay() {
        // Show fragmentContainer when fragment is navigated to
        fragmentContainer.setVisibility(View.VISIBLE);
        mainContent.setAlpha(0.3f);
    }

    private void navigateToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instance in the task instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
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
        // Detaching the persistent listeners stops balance callbacks from writing into views after
        // the activity is gone.
        super.onDestroy();
        if (accountBalanceRef != null && accountBalanceListener != null) {
            accountBalanceRef.removeEventListener(accountBalanceListener);
        }
        if (winningBalanceRef != null && winningBalanceListener != null) {
            winningBalanceRef.removeEventListener(winningBalanceListener);
        }
    }

    /**
     * Registers two persistent listeners. Each fires once on attach and again on every server
     * change, including the deduction from deductBet and the credit from creditPayout, so the
     * cached balances and the HUD follow the database.
     */
    private void fetchUserBalances() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }

        accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = accountBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        accountBalance = parseBalance(snapshot, "account balance");
                        // The deposit balance is shown in whole rupees and the winning balance
                        // with two decimals.
                        depositBalanceText.setText(String.format("₹%.0f", accountBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching account balance", error);
                    }
                });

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
     * Accepts the numeric types the database returns (Long for whole numbers, Double otherwise)
     * and numeric strings. For example, 150 gives 150.0 and "75.5" gives 75.5. Any other type
     * falls through to the "not found" toast and 0.0. A parse failure shows both the parsing toast
     * and the "not found" toast.
     */
    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object value = snapshot.getValue();
                if (value instanceof Long) {
                    return ((Long) value).doubleValue();
                } else if (value instanceof Double) {
                    return (Double) value;
                } else if (value instanceof String) {
                    return Double.parseDouble((String) value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing " + balanceType, e);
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

    private void handleFirebaseError(String action, DatabaseError error) {
        Toast.makeText(this, "Error " + action + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Firebase error: " + action, error.toException());
        // Both balance listeners pass an action containing "balance", so cancellation of either
        // one zeroes both cached balances and both labels.
        if (action.contains("balance")) {
            accountBalance = 0;
            winningBalance = 0;
            depositBalanceText.setText("₹0");
            withdrawBalanceText.setText("₹0.00");
        }
    }

    /**
     * ServerValue.increment applies the subtraction on the server, so it does not depend on the
     * locally cached balance. Only on success does the round become active, with streak,
     * multiplier and side selection cleared. Failure, whether reported to the listener or thrown
     * synchronously, restores the bet button and clears the busy flag, leaving the pre-bet state.
     */
    private void deductBet() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            resetBetButton();
            isProcessingBet = false;
            return;
        }
        try {
            DatabaseReference userRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
            userRef.setValue(ServerValue.increment(-currentBet)).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    isProcessingBet = false;
                    betButton.setText("Cash Out");
                    betButton.setBackgroundColor(Color.RED);
                    betButton.setEnabled(false); // Disabled until first flip
                    isGameActive = true;
                    betAmount.setEnabled(false);
                    headsButton.setEnabled(true);
                    tailsButton.setEnabled(true);
                    currentStreak = 0;
                    currentMultiplier = 0; // No payout shown until first win
                    isSelectionMade = false;
                    isHeadsSelected = false;
                    isTailsSelected = false;
                    updateButtonSelection();
                    updatePayout();
                    updateFlipButtonText();
                    updateMultiplierDisplay();
                    updateMaxPayout();
                    updateStreakDisplay();
                } else {
                    Toast.makeText(FlipCoinActivity.this, "Failed to deduct bet", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to deduct bet", task.getException());
                    resetBetButton();
                    isProcessingBet = false;
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Error deducting bet", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error deducting bet", e);
            resetBetButton();
            isProcessingBet = false;
        }
    }

    /**
     * The outcome is drawn before the animation so the back face can already show the result.
     * processFlipResult is posted for 1500 ms, the same length as the flip animation, and all
     * three buttons stay disabled until then.
     */
    private void performFlip() {
        if (isProcessingBet) {
            Log.d(TAG, "Flip ignored due to processing");
            return;
        }
        isProcessingBet = true;
        betButton.setEnabled(false);
        headsButton.setEnabled(false);
        tailsButton.setEnabled(false);

        boolean outcomeHeads = random.nextBoolean();
        int outcomeRes = outcomeHeads ? R.drawable.head_coin : R.drawable.tail_coin;
        // A larger camera distance flattens the perspective of the rotationY animation so the coin
        // does not appear to stretch toward the viewer.
        coinFront.setCameraDistance(8000f);
        coinBack.setCameraDistance(8000f);
        animateCoinFlip(outcomeHeads, outcomeRes);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            processFlipResult(outcomeHeads);
        }, 1500);
    }

    /**
     * The front view always starts as heads and the back view holds the drawn outcome. The update
     * listener swaps to the back view once rotation reaches 180 degrees, and nothing swaps back
     * during the animation, so the outcome face is what remains visible.
     */
    private void animateCoinFlip(boolean outcomeHeads, int outcomeRes) {
        coinFront.setVisibility(View.VISIBLE);
        coinBack.setVisibility(View.GONE);
        coinFront.setImageResource(R.drawable.head_coin);
        coinBack.setImageResource(outcomeRes);

        ObjectAnimator flipAnim = ObjectAnimator.ofFloat(coinFront, "rotationY", 0f, 720f);
        flipAnim.setDuration(1500);
        flipAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        flipAnim.addUpdateListener(animation -> {
            float rotation = (float) animation.getAnimatedValue();
            if (rotation >= 180f && rotation < 360f) {
                coinFront.setVisibility(View.GONE);
                coinBack.setVisibility(View.VISIBLE);
            }
        });

        // The shadow fades from 0.6 to 0.3 and back over the full 1.5 seconds of the flip.
        ObjectAnimator shadowPulse = ObjectAnimator.ofFloat(coinShadow, "alpha", 0.6f, 0.3f, 0.6f);
        shadowPulse.setDuration(1500);

        ObjectAnimator bounce = ObjectAnimator.ofFloat(coinFront, "scaleY", 1f, 0.95f, 1f);
        bounce.setDuration(300);
        bounce.setStartDelay(1200);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(flipAnim, shadowPulse, bounce); // bounce's start delay ends it with the flip
        animSet.start();
    }

    /**
     * Rotation is reset first so the next flip animates from 0. On a loss, the history is saved
     * before finishGame clears the bet and the side. On a win, the streak rises and indexes the
     * table one lower: the third win uses multipliers[2], which defaults to 8 × 0.98 = 7.84.
     */
    private void processFlipResult(boolean outcomeHeads) {
        coinFront.setRotationY(0f);
        coinBack.setRotationY(0f);

        boolean won = (outcomeHeads && isHeadsSelected) || (!outcomeHeads && isTailsSelected);
        if (!won) {
            // Attempt number is the streak plus one, so losing the very first flip reads "attempt
            // 1".
            showCustomLoseDialog(String.format("Lost on attempt %d! Better luck next time.", currentStreak + 1));
            saveGameHistory(false, currentStreak);
            finishGame(false);
        } else {
            currentStreak++;
            currentMultiplier = getMultiplierForStreak(currentStreak - 1); // First win: 1.96x
            updatePayout();
            updateFlipButtonText();
            updateMultiplierDisplay();
            updateMaxPayout();
            updateStreakDisplay();
            // Enabled only from the first win on, so the cash-out branch of the bet button never
            // runs with a zero multiplier.
            betButton.setEnabled(true);

            // At 20 wins the table has no further entry, so both sides stay disabled and cashing
            // out is the only way forward.
            if (currentStreak >= MAX_STREAK) {
                streakText.setText("Streak: " + currentStreak + " (MAX - Cash Out!)");
                headsButton.setEnabled(false);
                tailsButton.setEnabled(false);
                Toast.makeText(this, "Max streak reached! Cash out to win.", Toast.LENGTH_SHORT).show();
            } else {
                // Only the locked side is re-enabled, matching the rule in handleSideSelection
                // that the side cannot change mid-round.
                if (isHeadsSelected) {
                    headsButton.setEnabled(true);
                } else {
                    tailsButton.setEnabled(true);
                }
                // Overrides the plain streak text just written by updateStreakDisplay.
                streakText.setText("Streak: " + currentStreak + " - Continue?");
            }
        }
        isProcessingBet = false;
    }

    private void updateStreakDisplay() {
        streakText.setText(String.format("Streak: %d", currentStreak));
    }

    private void resetBetButton() {
        betButton.setText("Bet & Flip");
        betButton.setBackgroundColor(Color.parseColor("#00FF88"));
        betButton.setEnabled(true);
    }

    /**
     * Fire-and-forget: finishGame runs without waiting for this write, and a failure is only
     * reported by toast and log, so the winning balance label corrects itself only through its
     * listener.
     */
    private void creditPayout(double payout) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }
        try {
            DatabaseReference withdrawalRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
            withdrawalRef.setValue(ServerValue.increment(payout)).addOnCompleteListener(task1 -> {
                if (!task1.isSuccessful()) {
                    Toast.makeText(FlipCoinActivity.this, "Failed to credit payout", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to credit payout", task1.getException());
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Error processing payout", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error processing payout", e);
        }
    }

    private void showCustomWinDialog(double payout, int streak) {
        // Shared layout for both outcomes; only the title and message differ.
        Dialog dialog = createCustomDialog();
        TextView cashoutTitle = dialog.findViewById(R.id.cashout_title);
        TextView cashoutMessage = dialog.findViewById(R.id.cashout_message);
        cashoutTitle.setText("Win!");
        cashoutMessage.setText(String.format("Cashed out at streak %d! Payout: ₹%.2f", streak, payout));
        dialog.findViewById(R.id.ok_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showCustomLoseDialog(String message) {
        Dialog dialog = createCustomDialog();
        TextView cashoutTitle = dialog.findViewById(R.id.cashout_title);
        TextView cashoutMessage = dialog.findViewById(R.id.cashout_message);
        cashoutTitle.setText("Lost!");
        cashoutMessage.setText(message);
        dialog.findViewById(R.id.ok_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private Dialog createCustomDialog() {
        // The dialog cannot be dismissed by back or an outside tap, only by its OK button. It is
        // stretched to full width with a transparent window background so the inflated layout
        // supplies the visible frame.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_cashout, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Returns the controls and the coin views to the pre-bet layout, then resetGame clears the
     * bet, multiplier and streak. Any caller that needs those values must read them before calling
     * this.
     */
    private void finishGame(boolean won) {
        isGameActive = false;
        isProcessingBet = false;
        isGameEnded = true;
        isSelectionMade = false;
        resetBetButton();
        headsButton.setEnabled(true);
        tailsButton.setEnabled(true);
        betAmount.setEnabled(true);
        isHeadsSelected = false;
        isTailsSelected = false;
        updateButtonSelection();
        updateStreakDisplay();
        currentMultiplier = 0;
        updatePayout();
        updateMultiplierDisplay();
        coinFront.setVisibility(View.VISIBLE);
        coinBack.setVisibility(View.GONE);
        coinFront.setRotationY(0f);
        coinBack.setRotationY(0f);
        resetGame();
    }

    /**
     * Stores the entry under Accounts/<phone>/FlipHistory with a yyyyMMdd_HHmmss key, which sorts
     * chronologically as a string. Payout and side come from the current game fields, so this must
     * run before finishGame. For example, cashing out after three wins records result "Won streak
     * 3".
     */
    private void saveGameHistory(boolean won, int streak) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Log.e(TAG, "Cannot save game history: phone number not found");
            return;
        }
        double payout = won ? currentBet * currentMultiplier : 0.0;
        String result = won ? "Won" : "Lost";
        String timestampKey = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        DatabaseReference historyRef = dbRef.child("Accounts").child(phoneNumber).child("FlipHistory").child(timestampKey);
        FlipHistoryEntry entry = new FlipHistoryEntry(
                currentBet,
                payout,
                isHeadsSelected ? "Heads" : "Tails",
                result + " streak " + streak,
                new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date())
        );
        historyRef.setValue(entry).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Game history saved: " + result + ", Streak: " + streak + ", Payout: ₹" + payout);
            } else {
                Log.e(TAG, "Failed to save game history", task.getException());
                Toast.makeText(FlipCoinActivity.this, "Failed to save game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restores the remembered bet text and puts every flag and display into the pre-bet state. It
     * also runs at the end of onCreate, before the multiplier table has loaded.
     */
    private void resetGame() {
        currentBet = 0;
        currentMultiplier = 0;
        currentStreak = 0;
        isGameEnded = false;
        isHeadsSelected = false;
        isTailsSelected = false;
        isSelectionMade = false;
        betAmount.setText(lastBetInput);
        updatePayout();
        updateMaxPayout();
        resetBetButton();
        flipButton.setEnabled(false);
        headsButton.setEnabled(true);
        tailsButton.setEnabled(true);
        betAmount.setEnabled(true);
        updateButtonSelection();
        coinFront.setImageResource(R.drawable.head_coin);
        coinFront.setRotationY(0f);
        coinBack.setRotationY(0f);
        updateFlipButtonText();
        updateMultiplierDisplay();
        updateStreakDisplay();
        isProcessingBet = false;
        Log.d(TAG, "Game reset completed");
    }

    /**
     * Written to the database by saveGameHistory. The public fields and the public no-argument
     * constructor follow the shape Firebase's object mapping uses to serialize and rebuild a
     * record.
     */
    public static class FlipHistoryEntry {
        public double betAmount;
        public double payout;
        public String selectedSide;
        public String result;
        public String timestamp;

        public FlipHistoryEntry() {}

        public FlipHistoryEntry(double betAmount, double payout, String selectedSide, String result, String timestamp) {
            this.betAmount = betAmount;
            this.payout = payout;
            this.selectedSide = selectedSide;
            this.result = result;
            this.timestamp = timestamp;
        }
    }
}
