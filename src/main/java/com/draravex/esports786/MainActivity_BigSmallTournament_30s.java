/*
 * Runs a 30-second round betting screen on Firebase Realtime Database. It shows the user's deposit
 * and winning balances, and while betting is open it takes stakes on a colour, on Big/Small or on
 * a digit 0–9. initializeWithServerTime rebuilds the current round from the shared GameState node
 * and the server clock offset. startCombinedTimer then counts the round down, closes betting for
 * its last five seconds, and on finish calls updatePeriodAndHistory before restarting itself for
 * the next period. Settlement stores one drawn digit per period through a transaction, then
 * processBets rewrites the user's bets for that period and credits any winnings to winningBalance.
 * Stakes are taken from accountBalance in a transaction before the bet record is written.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.GameHistoryAdapter_30s;
import com.draravex.esports786.Adapters.MyHistoryAdapter_30s;
import com.draravex.esports786.Util.PendingBets;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The screen's own state is currentPeriod, the two phase flags and serverTimeOffset, shared by the
 * timer callbacks and the Firebase callbacks. Period ids are an eight-digit yyyyMMdd date followed
 * by a four-digit slot number, counted in the Asia/Kolkata time zone.
 */
public class MainActivity_BigSmallTournament_30s extends AppCompatActivity {

    /**
     * Preferences file that holds the logged-in "mobileNumber" used in every account path, plus
     * the id of the checked round-length radio button.
     */
    private static final String PREF_NAME = "accountPref";
    private static final String PREF_RADIO_SELECTION = "radio_selection";
    /**
     * Length of one period in milliseconds. It is used both for the elapsed-period arithmetic in
     * initializeWithServerTime and as the full countdown length in startCombinedTimer.
     */
    private static final long TOTAL_DURATION = 30000L; // 30 seconds
    /**
     * Once the remaining time reaches this many milliseconds, onTick closes betting and shows the
     * large countdown until the period ends.
     */
    private static final long RESULT_START = 5000L;    // 5 seconds for result
    private SharedPreferences accountPrefs;
    private DatabaseReference dbRef;
    private ImageButton backButton;
    private TextView balanceText, periodNumber, timerText, bigScreenTimer, withdrawBalanceText;
    private Button greenButton, violetButton, redButton, bigButton, smallButton, gameHistoryButton, myHistoryButton;
    /**
     * Index i of this array is the button that bets on digit i. The click-listener loop in
     * onCreate relies on that order.
     */
    private ImageView[] numberButtons;
    private RadioGroup timePeriodGroup;
    private RecyclerView historyRecyclerView;
    private CountDownTimer timer;
    /**
     * Stays null until the first game-state load finishes. placeBet refuses bets while it is null,
     * and initializeWithServerTime treats null as "first load" and settles leftover bets instead
     * of the previous period.
     */
    private String currentPeriod;
    private List<GameHistoryEntry> gameHistoryList;
    private GameHistoryAdapter_30s gameHistoryAdapter;
    private List<BetEntry> myHistoryList;
    private MyHistoryAdapter_30s myHistoryAdapter;
    private ValueEventListener gameStateListener;
    private ValueEventListener accountBalanceListener, winningBalanceListener, gameHistoryListener, myHistoryListener;
    private LinearLayout withdrawLayout;
    private ImageView withdrawIcon;
    /**
     * showBetDialog and its confirm button accept a bet only when isBettingOpen is true and
     * isResultPhase is false. startCombinedTimer reopens both at the start of each period, and
     * onTick flips them once RESULT_START is reached.
     */
    private boolean isBettingOpen = true; // Betting allowed during timer
    private boolean isResultPhase = false; // No result processing during timer
    /**
     * Milliseconds added to System.currentTimeMillis() to estimate server time. It stays 0 if the
     * .info/serverTimeOffset read fails or returns nothing.
     */
    private long serverTimeOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_big_small_tournament);

        // Initialize Firebase
        try {
            // If setup throws, the activity finishes and returns before any view is bound, so
            // nothing below runs.
            FirebaseApp.initializeApp(this);
            dbRef = FirebaseDatabase.getInstance().getReference();
        } catch (Exception e) {
            Log.e("MainActivity_30s", "Firebase initialization failed: ", e);
            Toast.makeText(this, "Failed to connect to server. Please try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize UI and SharedPreferences
        accountPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        backButton = findViewById(R.id.backButton);
        balanceText = findViewById(R.id.depositBalanceText);
        periodNumber = findViewById(R.id.periodNumber);
        timerText = findViewById(R.id.timerText);
        greenButton = findViewById(R.id.greenButton);
        violetButton = findViewById(R.id.violetButton);
        redButton = findViewById(R.id.redButton);
        bigButton = findViewById(R.id.bigButton);
        smallButton = findViewById(R.id.smallButton);
        gameHistoryButton = findViewById(R.id.gameHistoryButton);
        myHistoryButton = findViewById(R.id.myHistoryButton);
        historyRecyclerView = findViewById(R.id.historyRecyclerView);
        timePeriodGroup = findViewById(R.id.timePeriodGroup);
        bigScreenTimer = findViewById(R.id.countdownText);
        withdrawLayout = findViewById(R.id.withdrawLayout);
        withdrawIcon = findViewById(R.id.withdrawIcon);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);

        withdrawLayout.setOnClickListener(v -> {
            Toast.makeText(this, "Withdraw feature coming soon!", Toast.LENGTH_SHORT).show();
        });

        // The order of the array matters: position i must hold the view for digit i, because the
        // loop below bets String.valueOf(i) for it.
        numberButtons = new ImageView[]{
                findViewById(R.id.number0), findViewById(R.id.number1), findViewById(R.id.number2),
                findViewById(R.id.number3), findViewById(R.id.number4), findViewById(R.id.number5),
                findViewById(R.id.number6), findViewById(R.id.number7), findViewById(R.id.number8),
                findViewById(R.id.number9)
        };

        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        gameHistoryList = new ArrayList<>();
        myHistoryList = new ArrayList<>();
        gameHistoryAdapter = new GameHistoryAdapter_30s(gameHistoryList);
        myHistoryAdapter = new MyHistoryAdapter_30s(myHistoryList);
        historyRecyclerView.setAdapter(gameHistoryAdapter);
        // History is loaded straight away so that the list shows game results by default, before
        // either history button is pressed.
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }

        // Restore RadioGroup selection
        int savedRadioId = accountPrefs.getInt(PREF_RADIO_SELECTION, R.id.time30s);
        // The change listener is registered further down, so restoring the saved selection here
        // does not trigger the navigation in that listener.
        timePeriodGroup.check(savedRadioId);

        // Set up back button
        backButton.setOnClickListener(v -> {
            // The back button opens HomeActivity only when a mobile number is stored, and closes
            // this screen either way.
            String phoneNumber = accountPrefs.getString("mobileNumber", "");
            if (!phoneNumber.isEmpty()) {
                Intent intent = new Intent(MainActivity_BigSmallTournament_30s.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        });

        // Set up history buttons
        gameHistoryButton.setOnClickListener(v -> showGameHistory());
        myHistoryButton.setOnClickListener(v -> showMyHistory());

        // Set up game colour buttons
        greenButton.setOnClickListener(v -> showBetDialog("Green"));
        violetButton.setOnClickListener(v -> showBetDialog("Violet"));
        redButton.setOnClickListener(v -> showBetDialog("Red"));
        bigButton.setOnClickListener(v -> showBetDialog("Big"));
        smallButton.setOnClickListener(v -> showBetDialog("Small"));

        // Set up number buttons
        for (int i = 0; i < numberButtons.length; i++) {
            // The loop index is copied into a final local so that each lambda keeps its own digit.
            // The option string is that digit's text, which calculateWinnings parses in its
            // default branch.
            final int number = i;
            numberButtons[i].setOnClickListener(v -> showBetDialog(String.valueOf(number)));
        }

        // Set up RadioGroup listener
        timePeriodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // RadioGroup reports -1 when the selection is cleared. That case is ignored and not
            // saved.
            if (checkedId == -1) return;
            // The choice is saved before navigating, so the next onCreate restores the same radio
            // button.
            accountPrefs.edit().putInt(PREF_RADIO_SELECTION, checkedId).apply();

            if (checkedId == R.id.time30s) {
                // Do nothing, already in 30s activity
                return;
            }
            Intent intent = null;
            if (checkedId == R.id.time60s) {
                intent = new Intent(MainActivity_BigSmallTournament_30s.this, MainActivity_BigSmallTournament_1min.class);
            } else if (checkedId == R.id.time180s) {
                intent = new Intent(MainActivity_BigSmallTournament_30s.this, MainActivity_BigSmallTournament_3min.class);
            } else if (checkedId == R.id.time300s) {
                intent = new Intent(MainActivity_BigSmallTournament_30s.this, MainActivity_BigSmallTournament_5min.class);
            } else if (checkedId == R.id.time600s) {
                intent = new Intent(MainActivity_BigSmallTournament_30s.this, MainActivity_BigSmallTournament_10min.class);
            }

            // Finishing this screen after starting the new one cancels this screen's timer through
            // onPause and onDestroy, so only the new screen's round logic stays active.
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        });

        // Authentication runs last, so every view and listener above exists before balances and
        // the game state start arriving.
        checkAuthentication();
    }

    /**
     * With no stored mobile number, the user is sent to LoginActivity and this screen closes.
     * Otherwise the two live balance listeners are attached and the game state is loaded. The
     * offset read must finish first because initializeWithServerTime uses serverTimeOffset.
     * onResume runs the same offset-then-load chain, so on first launch the state is loaded twice;
     * startCombinedTimer cancels any earlier timer, so only one countdown runs.
     */
    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            fetchUserBalance();
            fetchWithdrawBalance();
            // Calculate server time offset and initialize timer
            calculateServerTimeOffset(this::initializeWithServerTime);
        }
    }

    /**
     * Attaches a live listener on Accounts/<mobile>/winningBalance and redraws the withdraw text
     * on each change, with two decimals (12.5 shows as ₹12.50). The listener is kept in a field so
     * that onDestroy can detach it.
     */
    private void fetchWithdrawBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            withdrawBalanceText.setText("₹0");
            return;
        }
        DatabaseReference accountRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        // On cancellation this listener resets only the withdraw text. The deposit balance uses
        // handleFirebaseError instead.
        winningBalanceListener = accountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                double balance = parseBalance(snapshot, "winning balance");
                withdrawBalanceText.setText(String.format("₹%.2f", balance));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching winning balance: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_30s.this, "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                withdrawBalanceText.setText("₹0");
            }
        });
    }

    /**
     * Same pattern for Accounts/<mobile>/accountBalance, the balance that placeBet debits. Each
     * change fires this listener again, so the displayed balance follows every debit and refund.
     */
    private void fetchUserBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference accountRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = accountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                double balance = parseBalance(snapshot, "account balance");
                balanceText.setText(String.format("₹%.2f", balance));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                handleFirebaseError("fetching account balance", error);
            }
        });
    }

    /**
     * Accepts a stored balance as Long, Double or numeric String, so "150" and 150 both give
     * 150.0. For a missing node, any other type, or an unparseable string, it shows a "not found"
     * toast and returns 0.0. A parse failure therefore shows both the error toast and the "not
     * found" toast.
     */
    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object value = snapshot.getValue();
                if (value instanceof Long) return ((Long) value).doubleValue();
                if (value instanceof Double) return (Double) value;
                if (value instanceof String) return Double.parseDouble((String) value);
            } catch (Exception e) {
                Log.e("MainActivity_30s", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error loading " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0.0;
    }

    /**
     * Logs the error, shows a toast, and resets only the deposit balance text, so it suits the
     * accountBalance listener alone.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e("MainActivity_30s", "Error " + action + ": " + error.getMessage());
        Toast.makeText(this, "Server error: " + action, Toast.LENGTH_SHORT).show();
        balanceText.setText("₹0.00");
    }

    private void showBetDialog(String option) {
        // The phase is checked before the dialog is built, so no dialog opens during the result
        // phase.
        if (!isBettingOpen || isResultPhase) {
            Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_bet, null);
        builder.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.betTitle);
        TextView amountDisplay = dialogView.findViewById(R.id.betAmountDisplay);
        TextView quantityText = dialogView.findViewById(R.id.quantityText);
        Button preset1 = dialogView.findViewById(R.id.preset1);
        Button preset10 = dialogView.findViewById(R.id.preset10);
        Button preset100 = dialogView.findViewById(R.id.preset100);
        Button preset1000 = dialogView.findViewById(R.id.preset1000);
        Button increaseQuantity = dialogView.findViewById(R.id.increaseQuantity);
        Button decreaseQuantity = dialogView.findViewById(R.id.decreaseQuantity);
        int[] multiplierIds = {R.id.multiplier1, R.id.multiplier5, R.id.multiplier10, R.id.multiplier20, R.id.multiplier50, R.id.multiplier100};
        Button confirmButton = dialogView.findViewById(R.id.confirmBetButton);
        Button cancelButton = dialogView.findViewById(R.id.cancelBetButton);

        titleText.setText("Place Bet on " + option);
        // One-element arrays let the click lambdas below change these values. baseAmount starts at
        // 0, so the total stays 0 and confirm rejects the bet until a preset is chosen.
        final int[] baseAmount = {0};
        final int[] quantity = {1};
        final int[] multiplier = {1};

        // Total stake = base × quantity × multiplier. For example, preset 10, quantity 3 and x5
        // give ₹150.
        Runnable updateDisplay = () -> {
            int total = baseAmount[0] * quantity[0] * multiplier[0];
            amountDisplay.setText("₹" + total);
        };

        View.OnClickListener presetListener = v -> {
            int id = v.getId();
            if (id == R.id.preset1) baseAmount[0] = 1;
            else if (id == R.id.preset10) baseAmount[0] = 10;
            else if (id == R.id.preset100) baseAmount[0] = 100;
            else if (id == R.id.preset1000) baseAmount[0] = 1000;
            // Each preset replaces the base amount rather than adding to it. Pressing 10 and then
            // 100 leaves the base at 100.
            updateDisplay.run();
        };
        preset1.setOnClickListener(presetListener);
        preset10.setOnClickListener(presetListener);
        preset100.setOnClickListener(presetListener);
        preset1000.setOnClickListener(presetListener);

        increaseQuantity.setOnClickListener(v -> {
            quantity[0]++;
            quantityText.setText(String.valueOf(quantity[0]));
            updateDisplay.run();
        });
        decreaseQuantity.setOnClickListener(v -> {
            // Quantity never drops below 1, so the total is zero only while no preset has been
            // chosen.
            if (quantity[0] > 1) {
                quantity[0]--;
                quantityText.setText(String.valueOf(quantity[0]));
                updateDisplay.run();
            }
        });

        for (int id : multiplierIds) {
            Button multiplierButton = dialogView.findViewById(id);
            multiplierButton.setOnClickListener(v -> {
                String text = ((Button) v).getText().toString();
                try {
                    // The multiplier comes from the button label with "x" removed, so "x20"
                    // becomes 20. A label that does not parse leaves the previous multiplier in
                    // place.
                    multiplier[0] = Integer.parseInt(text.replace("x", ""));
                    updateDisplay.run();
                } catch (NumberFormatException ignored) {}
            });
        }

        AlertDialog dialog = builder.create();
        confirmButton.setOnClickListener(v -> {
            // The phase is checked again here because the timer can enter the result phase while
            // the dialog is open. In that case the dialog closes without betting.
            if (!isBettingOpen || isResultPhase) {
                Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
            int finalBet = baseAmount[0] * quantity[0] * multiplier[0];
            // A zero or negative total keeps the dialog open so the user can pick an amount.
            if (finalBet <= 0) {
                Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                return;
            }
            placeBet(option, finalBet);
            dialog.dismiss();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * First debits the stake from accountBalance in a transaction, and only after that commits
     * writes a BetEntry under Accounts/<mobile>/30SecBets/<period>/<push id>. processBets and
     * fetchMyHistory read bets from that same path layout.
     */
    private void placeBet(String option, double betAmount) {
        if (currentPeriod == null) {
            Toast.makeText(this, "Please wait for the game to load", Toast.LENGTH_SHORT).show();
            return;
        }
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        DatabaseReference accountRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        // The period is captured now, so a bet whose writes finish after the timer has moved on is
        // still filed under the period in which it was placed.
        final String betPeriod = currentPeriod;
        accountRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Double balance = mutableData.getValue(Double.class);
                // Aborts when the balance is missing or smaller than the stake. For example, a
                // balance of 50 and a stake of 100 end in the "Insufficient balance" toast and no
                // bet record.
                if (balance == null || balance < betAmount) {
                    return Transaction.abort();
                }
                mutableData.setValue(balance - betAmount);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error == null && committed) {
                    // A new bet starts with 0 winnings and status "Pending". processBets later
                    // replaces both.
                    BetEntry bet = new BetEntry(option, betAmount, betPeriod, 0.0, "Pending");
                    dbRef.child("Accounts").child(phoneNumber).child("30SecBets")
                            .child(betPeriod).push()
                            .setValue(bet)
                            .addOnSuccessListener(aVoid -> {
                                Toast.makeText(MainActivity_BigSmallTournament_30s.this,
                                        "Bet placed: ₹" + betAmount + " on " + option,
                                        Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                Log.e("MainActivity_30s", "Error saving bet: " + e.getMessage());
                                // If the bet record cannot be written, the debited stake is
                                // returned with a server-side increment.
                                accountRef.setValue(ServerValue.increment(betAmount));
                                Toast.makeText(MainActivity_BigSmallTournament_30s.this,
                                        "Error saving bet", Toast.LENGTH_SHORT).show();
                            });
                } else {
                    // Reached both when the transaction aborted and when it failed with an error.
                    Toast.makeText(MainActivity_BigSmallTournament_30s.this,
                            "Insufficient balance or transaction failed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads .info/serverTimeOffset once. The callback runs in both the data and the cancel branch,
     * so the game always loads, with offset 0 if the read fails.
     */
    private void calculateServerTimeOffset(Runnable callback) {
        DatabaseReference offsetRef = dbRef.child(".info/serverTimeOffset");
        offsetRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Long offset = snapshot.getValue(Long.class);
                if (offset != null) {
                    serverTimeOffset = offset;
                    Log.d("MainActivity_30s", "Server time offset: " + offset);
                }
                callback.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching server time offset: " + error.getMessage());
                callback.run();
            }
        });
    }

    /**
     * Reads GameState once and works out which period is running now and how much of it is left.
     * It then settles the period this screen last held if the period has changed, saves the state,
     * and starts the countdown.
     */
    private void initializeWithServerTime() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference gameStateRef = dbRef.child("BigSmallGame_30s").child("GameState");
        gameStateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long localTime = System.currentTimeMillis();
                // Local clock plus the offset gives the estimated server time that all period
                // arithmetic below uses.
                long serverTime = localTime + serverTimeOffset;
                if (snapshot.exists()) {
                    String savedPeriod = snapshot.child("currentPeriod").getValue(String.class);
                    Long savedServerTime = snapshot.child("serverTime").getValue(Long.class);
                    Boolean bettingState = snapshot.child("isBettingOpen").getValue(Boolean.class);
                    Boolean resultPhaseState = snapshot.child("isResultPhase").getValue(Boolean.class);
                    // Without a stored period or start time there is nothing to continue from, so
                    // a fresh period is derived from the clock.
                    if (savedPeriod == null || savedServerTime == null) {
                        // Initialize new period
                        initializeNewPeriod(serverTime);
                        return;
                    }

                    // savedServerTime is the start of the stored period. For example, timeDiff
                    // 75,000 ms gives periodsElapsed 2, so the id is stepped twice, with remainder
                    // 15,000 and timeLeft 15,000.
                    long timeDiff = serverTime - savedServerTime;
                    long periodsElapsed = timeDiff / TOTAL_DURATION;
                    String newPeriod = savedPeriod;
                    // The id is stepped one period at a time through incrementPeriod, so slot
                    // overflow rolls the date forward correctly.
                    for (long i = 0; i < periodsElapsed; i++) {
                        newPeriod = incrementPeriod(newPeriod);
                    }
                    long remainder = timeDiff % TOTAL_DURATION;
                    long timeLeft = TOTAL_DURATION - remainder;

                    if (timeLeft <= 0) {
                        newPeriod = incrementPeriod(newPeriod);
                        timeLeft = TOTAL_DURATION;
                    }

                    // If the period moved on while this screen held one, that old period is
                    // settled now. On the first load, leftover pending bets are settled instead.
                    if (currentPeriod != null && !currentPeriod.equals(newPeriod)) {
                        updatePeriodAndHistory(currentPeriod);
                    } else if (currentPeriod == null) {
                        settleEndedBets(newPeriod);
                    }
                    currentPeriod = newPeriod;
                    isBettingOpen = bettingState != null && bettingState;
                    isResultPhase = resultPhaseState != null && resultPhaseState;

                    // With 5 seconds or less left, the flags are forced into the result phase,
                    // whatever was stored.
                    if (timeLeft <= RESULT_START) {
                        isBettingOpen = false;
                        isResultPhase = true;
                    }

                    periodNumber.setText("#" + newPeriod);
                    // serverTime − remainder is the start of the current period, so later readers
                    // compute the same period boundary. The stored flags are written back
                    // unchanged.
                    savePeriodToFirebase(newPeriod, serverTime - remainder, bettingState != null && bettingState,
                            resultPhaseState != null && resultPhaseState);
                    // startCombinedTimer reopens betting, and its onTick closes it again once the
                    // remaining time is at or below RESULT_START.
                    startCombinedTimer(newPeriod, timeLeft);
                } else {
                    // Initialize new period
                    initializeNewPeriod(serverTime);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching game state: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_30s.this, "Error fetching game state", Toast.LENGTH_SHORT).show();
                // If the read is cancelled, the screen falls back to a fresh period from the
                // estimated server clock, so play can still continue.
                long serverTime = System.currentTimeMillis() + serverTimeOffset;
                initializeNewPeriod(serverTime);
            }
        });
    }

    /**
     * Takes the period id from the clock and runs a full 30-second countdown from now, saving now
     * as the period start.
     */
    private void initializeNewPeriod(long serverTime) {
        String newPeriod = generateCurrentPeriod(serverTime);
        // Only on the first load does this screen settle bets left pending from earlier periods.
        if (currentPeriod == null) settleEndedBets(newPeriod);
        currentPeriod = newPeriod;
        periodNumber.setText("#" + currentPeriod);
        isBettingOpen = true;
        isResultPhase = false;
        savePeriodToFirebase(currentPeriod, serverTime, isBettingOpen, isResultPhase);
        startCombinedTimer(currentPeriod, TOTAL_DURATION);
    }

    private String generateCurrentPeriod(long serverTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        calendar.setTimeInMillis(serverTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String datePart = dateFormat.format(calendar.getTime());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        int periodsPerHour = 120;
        // Each minute holds two slots: seconds 0–29 add 1 and seconds 30–59 add 2. For example,
        // 13:45:40 gives 13×120 + 45×2 + 2 = 1652.
        int periodNum = (hour * 60 * 2) + (minute * 2) + (second < 30 ? 1 : 2);
        if (periodNum > periodsPerHour * 24) {
            periodNum = 1;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            datePart = dateFormat.format(calendar.getTime());
        }
        // The slot is zero-padded to four digits (7 becomes "0007"). This keeps every id the same
        // length, so string order matches time order in the history sorts.
        return String.format("%s%04d", datePart, periodNum);
    }

    /**
     * Steps a period id to the next slot by parsing the part after the 8-character date. After
     * slot 2880 it wraps to 0001 on the following calendar day.
     */
    private String incrementPeriod(String currentPeriod) {
        try {
            String datePart = currentPeriod.substring(0, 8);
            int periodNum = Integer.parseInt(currentPeriod.substring(8)) + 1;
            int periodsPerDay = 120 * 24;
            if (periodNum > periodsPerDay) {
                periodNum = 1;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                int year = Integer.parseInt(datePart.substring(0, 4));
                int month = Integer.parseInt(datePart.substring(4, 6));
                int day = Integer.parseInt(datePart.substring(6, 8));
                // Calendar months are zero-based, so the parsed month is reduced by one before the
                // day is added.
                calendar.set(year, month - 1, day);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                datePart = dateFormat.format(calendar.getTime());
            }
            return String.format("%s%04d", datePart, periodNum);
        } catch (Exception e) {
            Log.e("MainActivity_30s", "Error incrementing period", e);
            Toast.makeText(this, "Error incrementing period", Toast.LENGTH_SHORT).show();
            return generateCurrentPeriod(System.currentTimeMillis() + serverTimeOffset);
        }
    }

    private void startCombinedTimer(String period, long timeLeft) {
        // The previous countdown is cancelled first, so repeated calls from onResume and
        // initializeWithServerTime never leave two timers running.
        if (timer != null) {
            timer.cancel();
        }

        // Activate betting during timer
        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        currentPeriod = period;
        periodNumber.setText("#" + currentPeriod);
        bigScreenTimer.setVisibility(View.GONE);
        // Start time of this period, estimated backwards from the remaining time. For example,
        // timeLeft 12,000 ms puts the start 18 seconds ago. It is saved when the result phase
        // begins.
        long periodStart = System.currentTimeMillis() + serverTimeOffset + timeLeft - TOTAL_DURATION;

        timer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds, so 4,001 ms shows 00:05 and the display never reads
                // 00:00 before onFinish.
                long seconds = (millisUntilFinished + 999) / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;
                timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                // Switch to result phase at 5 seconds
                if (millisUntilFinished <= RESULT_START) {
                    // The guard makes the phase switch, the button disabling and the GameState
                    // write happen once per period rather than on every tick.
                    if (!isResultPhase) {
                        isBettingOpen = false;
                        isResultPhase = true;
                        disableBettingButtons();
                        bigScreenTimer.setVisibility(View.VISIBLE);
                        savePeriodToFirebase(period, periodStart, false, true);
                    }
                    // Continue timing for result
                    bigScreenTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("00:00");
                bigScreenTimer.setText("00:00");
                bigScreenTimer.setVisibility(View.GONE);
                Log.d("MainActivity_30s", "Timer finished for period: " + period);
                // Results for the ending period are requested before the next period starts, and
                // they use the period captured by this timer.
                updatePeriodAndHistory(period); // Process results after timer ends
                String nextPeriod = incrementPeriod(period);
                long newServerTime = System.currentTimeMillis() + serverTimeOffset;
                // The next period is saved as open, with the current estimated server time as its
                // start.
                savePeriodToFirebase(nextPeriod, newServerTime, true, false);
                startCombinedTimer(nextPeriod, TOTAL_DURATION); // Start next period
            }
        }.start();
    }

    /**
     * Overwrites the whole GameState node with exactly these four fields. initializeWithServerTime
     * reads back the same four fields.
     */
    private void savePeriodToFirebase(String period, long serverTime, boolean bettingOpen, boolean resultPhase) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference gameStateRef = dbRef.child("BigSmallGame_30s").child("GameState");
        HashMap<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", serverTime);
        gameState.put("isBettingOpen", bettingOpen);
        gameState.put("isResultPhase", resultPhase);
        gameStateRef.setValue(gameState).addOnFailureListener(e -> {
            Log.e("MainActivity_30s", "Error saving period: " + e.getMessage());
            Toast.makeText(this, "Error saving period", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Disabling is visual only. showBetDialog and its confirm button check the phase flags
     * themselves.
     */
    private void disableBettingButtons() {
        greenButton.setEnabled(false);
        violetButton.setEnabled(false);
        redButton.setEnabled(false);
        bigButton.setEnabled(false);
        smallButton.setEnabled(false);
        for (ImageView number : numberButtons) {
            number.setEnabled(false);
        }
    }

    private void enableBettingButtons() {
        greenButton.setEnabled(true);
        violetButton.setEnabled(true);
        redButton.setEnabled(true);
        bigButton.setEnabled(true);
        smallButton.setEnabled(true);
        for (ImageView number : numberButtons) {
            number.setEnabled(true);
        }
    }

    /**
     * Draws a digit from 0 to 9 and stores it under History/<period> in a transaction that writes
     * only when the node is empty. The first writer's digit stands, and every later call for the
     * same period reads that stored digit.
     */
    private void updatePeriodAndHistory(String currentPeriod) {
        int randomNumber = new Random().nextInt(10); // 0-9
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference historyRef = dbRef.child("BigSmallGame_30s").child("History").child(currentPeriod);
        historyRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("periodNumber", currentPeriod);
                    entry.put("randomNumber", randomNumber);
                    mutableData.setValue(entry);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // The result is taken from the committed snapshot, so it is the stored digit and
                // not necessarily the one drawn in this call.
                Integer result = (error == null && committed && snapshot != null)
                        ? snapshot.child("randomNumber").getValue(Integer.class) : null;
                if (result == null) {
                    Log.e("MainActivity_30s", "Error resolving result for period: " + currentPeriod);
                    return;
                }
                // The history entry is written again with the same two fields before the user's
                // bets for the period are settled with that digit.
                saveGameHistory(currentPeriod, result);
                processBets(currentPeriod, result);
            }
        });
    }

    // Settles this user's bets still Pending under periods before openPeriod, which ended while the screen was closed
    private void settleEndedBets(String openPeriod) {
        // Uses the same Accounts/<mobile>/30SecBets node that placeBet writes and processBets
        // reads.
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        PendingBets.settleEnded(dbRef.child("Accounts").child(phoneNumber).child("30SecBets"), openPeriod, this::updatePeriodAndHistory);
    }

    /**
     * Reads every bet of this user for the period once, rewrites each bet with its winnings and
     * status, and credits the total of all wins in one balance update.
     */
    private void processBets(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        DatabaseReference betsRef = dbRef.child("Accounts").child(phoneNumber).child("30SecBets").child(period);

        betsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                double totalWinnings = 0;
                for (DataSnapshot betSnapshot : snapshot.getChildren()) {
                    BetEntry bet = betSnapshot.getValue(BetEntry.class);
                    // Children that do not map to a BetEntry are skipped.
                    if (bet == null) continue;

                    // Payouts are computed on 98% of the stake. For example, 100 on Big with
                    // result 7 gives 98 × 2 = 196 and status Win.
                    double contractAmount = bet.amount * 0.98;
                    double winnings = calculateWinnings(bet.option, randomNumber, contractAmount);
                    String status = winnings > 0 ? "Win" : "Loss";
                    bet.winnings = winnings;
                    bet.status = status;
                    dbRef.child("Accounts").child(phoneNumber).child("30SecBets")
                            .child(period).child(betSnapshot.getKey()).setValue(bet);
                    if (winnings > 0) {
                        totalWinnings += winnings;
                    }
                }
                // The winning balance is touched only when at least one bet won.
                if (totalWinnings > 0) {
                    updateWithdrawalBalance(phoneNumber, totalWinnings);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error processing bets: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_30s.this, "Error processing bets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps a bet option and the drawn digit to a payout. Green pays ×2 on 1, 3, 7, 9 and ×1.5 on
     * 5. Violet pays ×4.5 on 0 or 5. Red pays ×2 on 2, 4, 6, 8 and ×1.5 on 0. Big pays ×2 on 5–9,
     * Small ×2 on 0–4, and an exact digit ×9. Every other case returns 0.
     */
    private double calculateWinnings(String option, int randomNumber, double contractAmount) {
        // The option is lowercased, so the labels "Green", "Big" and so on match these cases.
        switch (option.toLowerCase()) {
            case "green":
                if (randomNumber == 1 || randomNumber == 3 || randomNumber == 7 || randomNumber == 9) return contractAmount * 2;
                if (randomNumber == 5) return contractAmount * 1.5;
                break;
            case "violet":
                if (randomNumber == 0 || randomNumber == 5) return contractAmount * 4.5;
                break;
            case "red":
                if (randomNumber == 2 || randomNumber == 4 || randomNumber == 6 || randomNumber == 8) return contractAmount * 2;
                if (randomNumber == 0) return contractAmount * 1.5;
                break;
            case "big":
                if (randomNumber >= 5) return contractAmount * 2;
                break;
            case "small":
                if (randomNumber <= 4) return contractAmount * 2;
                break;
            default:
                try {
                    // Any other option is treated as a digit bet. For example, "3" with result 3
                    // and a contract amount of 9.8 pays 88.2. A non-numeric option is logged and
                    // pays 0.
                    int betNumber = Integer.parseInt(option);
                    if (betNumber == randomNumber) return contractAmount * 9;
                } catch (NumberFormatException e) {
                    Log.e("MainActivity_30s", "Invalid number option: " + option, e);
                }
                break;
        }
        return 0;
    }

    /**
     * Adds the winnings to winningBalance in a transaction and treats a missing balance as 0. The
     * live listener from fetchWithdrawBalance then redraws the value on screen.
     */
    private void updateWithdrawalBalance(String phoneNumber, double betWinnings) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseReference balanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        balanceRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Double currentBalance = mutableData.getValue(Double.class);
                if (currentBalance == null) {
                    currentBalance = 0.0;
                }
                mutableData.setValue(currentBalance + betWinnings);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error != null || !committed) {
                    Log.e("MainActivity_30s", "Error updating withdrawal balance: " + error.getMessage());
                    Toast.makeText(MainActivity_BigSmallTournament_30s.this,
                            "Error updating winnings balance", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity_BigSmallTournament_30s.this,
                            "Winnings added: ₹" + String.format("%.2f", betWinnings),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Overwrites History/<period> with the settled period and digit, the same two keys the
     * transaction in updatePeriodAndHistory wrote.
     */
    private void saveGameHistory(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference historyRef = dbRef.child("BigSmallGame_30s").child("History").child(period);
        GameHistoryEntry entry = new GameHistoryEntry(period, randomNumber);
        historyRef.setValue(entry)
                .addOnSuccessListener(aVoid -> Log.d("MainActivity_30s", "Game history saved for period: " + period))
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_30s", "Error saving game history: " + e.getMessage());
                    Toast.makeText(this, "Error saving game history", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Switches the shared RecyclerView to the game-history adapter and re-attaches its listener.
     */
    private void showGameHistory() {
        historyRecyclerView.setAdapter(gameHistoryAdapter);
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    private void showMyHistory() {
        historyRecyclerView.setAdapter(myHistoryAdapter);
        if (dbRef != null) {
            fetchMyHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchGameHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference historyRef = dbRef.child("BigSmallGame_30s").child("History");
        // The previous listener is removed first, so repeated taps do not stack several listeners
        // on History.
        if (gameHistoryListener != null) {
            historyRef.removeEventListener(gameHistoryListener);
        }
        gameHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                gameHistoryList.clear();
                for (DataSnapshot historySnapshot : snapshot.getChildren()) {
                    GameHistoryEntry entry = historySnapshot.getValue(GameHistoryEntry.class);
                    if (entry != null) {
                        gameHistoryList.add(entry);
                    }
                }
                // Sorts by descending period id. Ids are fixed-width dates plus four-digit slots,
                // so the newest period comes first.
                Collections.sort(gameHistoryList, (e1, e2) -> e2.periodNumber.compareTo(e1.periodNumber));
                gameHistoryAdapter.notifyDataSetChanged();
                if (gameHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_30s.this, "No game history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching game history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_30s.this, "Error fetching game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Flattens every bet from every period under 30SecBets into one list, newest period first, and
     * refreshes it live.
     */
    private void fetchMyHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        DatabaseReference betsRef = dbRef.child("Accounts").child(phoneNumber).child("30SecBets");
        // The previous listener is removed first, so repeated taps keep only one listener on
        // 30SecBets.
        if (myHistoryListener != null) {
            betsRef.removeEventListener(myHistoryListener);
        }
        myHistoryListener = betsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                myHistoryList.clear();
                // Bets are nested as period, then push id. Both levels are walked to reach each
                // BetEntry.
                for (DataSnapshot periodSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot betSnapshot : periodSnapshot.getChildren()) {
                        BetEntry bet = betSnapshot.getValue(BetEntry.class);
                        if (bet != null) {
                            myHistoryList.add(bet);
                        }
                    }
                }
                Collections.sort(myHistoryList, (b1, b2) -> b2.periodNumber.compareTo(b1.periodNumber));
                myHistoryAdapter.notifyDataSetChanged();
                if (myHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_30s.this, "No betting history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching betting history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_30s.this, "Error fetching betting history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens LoginActivity when no mobile number is stored and HomeActivity otherwise, clearing the
     * screens above it, then closes this screen.
     */
    @Override
    public void onBackPressed() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Intent intent = new Intent(MainActivity_BigSmallTournament_30s.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(MainActivity_BigSmallTournament_30s.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is cancelled in onPause, so each return to the screen reloads the offset and
        // the game state to restart the countdown at the right point.
        calculateServerTimeOffset(this::initializeWithServerTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops results from being processed while the screen is hidden. On
        // return, initializeWithServerTime settles the period this screen last held if the period
        // has moved on.
        if (timer != null) {
            timer.cancel();
        }
        if (dbRef != null && gameStateListener != null) {
            dbRef.child("BigSmallGame_30s").child("GameState").removeEventListener(gameStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed from the same path it was added on, built from the stored
        // mobile number.
        if (accountBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("accountBalance").removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("winningBalance").removeEventListener(winningBalanceListener);
        }
        if (gameHistoryListener != null) {
            dbRef.child("BigSmallGame_30s").child("History").removeEventListener(gameHistoryListener);
        }
        if (myHistoryListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("30SecBets").removeEventListener(myHistoryListener);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (dbRef != null && gameStateListener != null) {
            dbRef.child("BigSmallGame_30s").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Plain holder mapped to and from History/<period>. It needs the public fields and the
     * no-argument constructor for Firebase mapping, and its field names are the stored keys.
     */
    public static class GameHistoryEntry {
        public String periodNumber;
        public int randomNumber;

        public GameHistoryEntry() {}
        public GameHistoryEntry(String periodNumber, int randomNumber) {
            this.periodNumber = periodNumber;
            this.randomNumber = randomNumber;
        }
    }

    /**
     * Plain holder for one stake under 30SecBets/<period>/<push id>. status starts as "Pending"
     * and processBets changes it to "Win" or "Loss", setting winnings to 0 on a loss.
     */
    public static class BetEntry {
        public String option;
        public double amount;
        public String periodNumber;
        public double winnings;
        public String status;

        public BetEntry() {}
        public BetEntry(String option, double amount, String periodNumber, double winnings, String status) {
            this.option = option;
            this.amount = amount;
            this.periodNumber = periodNumber;
            this.winnings = winnings;
            this.status = status;
        }
    }
}
