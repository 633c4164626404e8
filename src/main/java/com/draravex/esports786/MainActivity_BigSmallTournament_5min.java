/*
 * Runs the five-minute round of a colour and number betting game for one logged-in user,
 * identified by the "mobileNumber" stored in preferences. A local countdown aligned to five-minute
 * boundaries in the Asia/Kolkata zone names each period, shows the time left, and closes betting
 * in the last five seconds. When the countdown ends, a random digit is fixed for that period in
 * the Realtime Database, and the user's bets under it are scored. The round then restarts for the
 * next period. Balances, bets and draw history are read from and written to the "Accounts" and
 * "BigSmallGame_5min" nodes. Live listeners keep the balance labels and the history list current.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.GameHistoryAdapter_5min;
import com.draravex.esports786.Adapters.MyHistoryAdapter_5min;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Screen state lives in instance fields shared by the timer, the dialog and the database
 * callbacks, so all of them run on the main thread through Android and Firebase callbacks.
 */
public class MainActivity_BigSmallTournament_5min extends AppCompatActivity {
    private static final String PREF_NAME = "accountPref";
    private static final String PREF_RADIO_SELECTION = "radio_selection";
    /**
     * 5 × 60 × 1000 = 300000 ms, the length of every full period after the first one.
     */
    private static final long TOTAL_DURATION = 5 * 60 * 1000; // 5 minutes in milliseconds
    /**
     * Betting closes once 5000 ms or less remain, so the result phase is the final five ticks of
     * each period.
     */
    private static final long RESULT_START = 5 * 1000; // Start reduced timer 5 seconds before end

    private Button greenButton, violetButton, redButton, bigButton, smallButton;
    private TextView timerText, periodNumber, balanceText, bigScreenTimer, withdrawBalanceText;
    private RecyclerView historyRecyclerView;
    /**
     * Backing lists are cleared and refilled in place by the listeners, since the adapters were
     * built over these exact list objects.
     */
    private List<GameHistoryEntry> gameHistoryList;
    private List<BetEntry> myHistoryList;
    private GameHistoryAdapter_5min gameHistoryAdapter;
    private MyHistoryAdapter_5min myHistoryAdapter;
    /**
     * Index i holds the view for digit i; the loop in onCreate relies on this to pass
     * String.valueOf(i) as the bet option.
     */
    private ImageView[] numberButtons;
    /**
     * Only one countdown is meant to run at a time; startCombinedTimer cancels this before
     * replacing it.
     */
    private CountDownTimer timer;
    /**
     * Period id of the form yyyyMMdd followed by a four-digit slot index. It is read by placeBet
     * to tag new bets and by onResume to detect a missed period.
     */
    private String currentPeriod;
    private DatabaseReference dbRef;
    private RadioGroup timePeriodGroup;
    private SharedPreferences accountPrefs;
    private Button gameHistoryButton, myHistoryButton;
    private ImageButton backButton;
    /**
     * These two flags gate both opening the bet dialog and confirming it. Both are reset at the
     * start of each period and flipped together when the last five seconds begin.
     */
    private boolean isBettingOpen = true;
    private boolean isResultPhase = false;
    private ValueEventListener gameStateListener;
    /**
     * Listener handles are kept so onDestroy can detach them from the same references they were
     * added to.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener, gameHistoryListener, myHistoryListener;
    /**
     * myHistoryRef remembers which node the history listener was attached to, so it can be removed
     * before re-attaching.
     */
    private DatabaseReference accountBalanceRef, winningBalanceRef, myHistoryRef;
    private LinearLayout withdrawLayout;
    private ImageView withdrawIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_big_small_tournament);

        // Any failure to reach the database here ends the screen before any view or listener is
        // set up.
        try {
            FirebaseApp.initializeApp(this);
            dbRef = FirebaseDatabase.getInstance().getReference();
        } catch (Exception e) {
            Log.e("MainActivity_5min", "Firebase initialization failed: ", e);
            Toast.makeText(this, "Failed to connect to server. Please try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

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

        // Tapping the winnings area only shows a notice; no withdrawal is performed.
        withdrawLayout.setOnClickListener(v -> Toast.makeText(this, "Withdraw feature coming soon!", Toast.LENGTH_SHORT).show());

        // The order of these lookups defines which digit each view bets on.
        numberButtons = new ImageView[]{
                findViewById(R.id.number0), findViewById(R.id.number1), findViewById(R.id.number2),
                findViewById(R.id.number3), findViewById(R.id.number4), findViewById(R.id.number5),
                findViewById(R.id.number6), findViewById(R.id.number7), findViewById(R.id.number8),
                findViewById(R.id.number9)
        };

        // One RecyclerView is shared by both histories; showGameHistory and showMyHistory swap
        // adapters on it.
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        gameHistoryList = new ArrayList<>();
        myHistoryList = new ArrayList<>();
        gameHistoryAdapter = new GameHistoryAdapter_5min(gameHistoryList);
        myHistoryAdapter = new MyHistoryAdapter_5min(myHistoryList);
        historyRecyclerView.setAdapter(gameHistoryAdapter);

        // The draw history listener is attached immediately, so the default tab is populated on
        // launch.
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }

        // The saved choice is restored before the change listener is attached. Because of that,
        // checking the button here does not trigger navigation to another screen. The default is
        // the five-minute option.
        int savedRadioId = accountPrefs.getInt(PREF_RADIO_SELECTION, R.id.time300s);
        timePeriodGroup.check(savedRadioId);

        // Only a logged-in user is sent to HomeActivity with the task cleared; either way this
        // screen closes.
        backButton.setOnClickListener(v -> {
            if (!accountPrefs.getString("mobileNumber", "").isEmpty()) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        });

        gameHistoryButton.setOnClickListener(v -> showGameHistory());
        myHistoryButton.setOnClickListener(v -> showMyHistory());
        greenButton.setOnClickListener(v -> showBetDialog("Green"));
        violetButton.setOnClickListener(v -> showBetDialog("Violet"));
        redButton.setOnClickListener(v -> showBetDialog("Red"));
        bigButton.setOnClickListener(v -> showBetDialog("Big"));
        smallButton.setOnClickListener(v -> showBetDialog("Small"));

        // number is copied into a final local so each lambda captures its own digit instead of the
        // loop variable.
        for (int i = 0; i < numberButtons.length; i++) {
            final int number = i;
            numberButtons[i].setOnClickListener(v -> showBetDialog(String.valueOf(number)));
        }

        // Each selection is persisted before navigating, so the chosen screen restores the same
        // radio state on its own launch.
        timePeriodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == -1) return; // No selection

            accountPrefs.edit().putInt(PREF_RADIO_SELECTION, checkedId).apply();

            Intent intent = null;
            // Picking the five-minute option keeps this screen open; the other options start their
            // own screen and finish this one.
            if (checkedId == R.id.time300s) {
                // Current activity (300s / 5min)
                return; // Do nothing, already on this activity
            } else if (checkedId == R.id.time30s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_30s.class);
            } else if (checkedId == R.id.time60s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_1min.class);
            } else if (checkedId == R.id.time180s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_3min.class);
            } else if (checkedId == R.id.time600s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_10min.class);
            }

            // If an unrecognised id is checked, the choice is still saved but nothing is opened.
            if (intent != null) {
                startActivity(intent);
                finish(); // Close current activity to avoid stacking
            }
        });

        // Runs last so that every view and listener above exists before the timer or balance
        // callbacks can touch them.
        checkAuthentication();
    }

    /**
     * Without a stored phone number, the user is sent to login and none of the balance, timer or
     * settlement work starts.
     */
    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            fetchUserBalance();
            initializeWithLocalTime();
            // Must follow initializeWithLocalTime, which sets currentPeriod; that value marks
            // where settlement of older periods stops.
            settleEndedBets(currentPeriod);
            fetchWithdrawBalance();
        }
    }

    /**
     * Keeps the winnings label live. The listener fires once with the current value and again on
     * each change, and is removed in onDestroy.
     */
    private void fetchWithdrawBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            withdrawBalanceText.setText("₹0");
            return;
        }
        // Balances are stored per account under the phone number as the key, so an empty number
        // would address the bare "Accounts" node.
        winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        winningBalanceListener = winningBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // parseBalance turns a missing or unreadable value into 0.0, so the label
                        // then reads ₹0.00.
                        double winningBalance = parseBalance(snapshot, "winning balance");
                        withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_30s", "Error fetching winning balance: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                        withdrawBalanceText.setText("₹0");
                    }
                });
    }

    /**
     * Live listener for the spendable balance. It mirrors fetchWithdrawBalance but reports errors
     * through handleFirebaseError.
     */
    private void fetchUserBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = accountBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        double balance = parseBalance(snapshot, "account balance");
                        balanceText.setText(String.format("₹%.2f", balance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching account balance", error);
                    }
                });
    }

    /**
     * Accepts a number stored as a long, a double or a numeric string. For example, 150 gives
     * 150.0, 150.5 gives 150.5, and "150.5" gives 150.5.
     */
    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object value = snapshot.getValue();
                // The database returns whole numbers as Long and fractional ones as Double, so
                // both forms have to be handled.
                if (value instanceof Long) {
                    return ((Long) value).doubleValue();
                } else if (value instanceof Double) {
                    return (Double) value;
                } else if (value instanceof String) {
                    // A non-numeric string throws here, which logs the error, shows an error
                    // toast, and then falls through to the not-found toast and 0.0.
                    return Double.parseDouble((String) value);
                }
            } catch (Exception e) {
                Log.e("MainActivity_5min", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error loading " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for a missing node, for any other value type, and after a parse failure; in
        // every one of these cases the caller shows zero.
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0.0;
    }

    /**
     * Used only for the account balance listener, so only that label is reset to zero on error.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e("MainActivity_5min", "Error " + action + ": " + error.getMessage());
        Toast.makeText(this, "Server error: " + action, Toast.LENGTH_SHORT).show();
        balanceText.setText("₹0.00");
    }

    /**
     * Builds a dialog where the stake is base × quantity × multiplier. For example, preset 10,
     * quantity 3 and ×5 give ₹150.
     */
    private void showBetDialog(String option) {
        // Checked on opening as well as on confirm, because the period can enter its result phase
        // while the dialog is still open.
        if (!isBettingOpen || isResultPhase) {
            Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_custom_bet, null);
        builder.setView(view);

        TextView betTitle = view.findViewById(R.id.betTitle);
        TextView betAmountDisplay = view.findViewById(R.id.betAmountDisplay);
        TextView quantityText = view.findViewById(R.id.quantityText);
        Button preset1 = view.findViewById(R.id.preset1);
        Button preset10 = view.findViewById(R.id.preset10);
        Button preset100 = view.findViewById(R.id.preset100);
        Button preset1000 = view.findViewById(R.id.preset1000);
        Button increaseQuantity = view.findViewById(R.id.increaseQuantity);
        Button decreaseQuantity = view.findViewById(R.id.decreaseQuantity);
        Button multiplier1 = view.findViewById(R.id.multiplier1);
        Button multiplier5 = view.findViewById(R.id.multiplier5);
        Button multiplier10 = view.findViewById(R.id.multiplier10);
        Button multiplier20 = view.findViewById(R.id.multiplier20);
        Button multiplier50 = view.findViewById(R.id.multiplier50);
        Button multiplier100 = view.findViewById(R.id.multiplier100);
        Button confirmButton = view.findViewById(R.id.confirmBetButton);
        Button cancelButton = view.findViewById(R.id.cancelBetButton);

        betTitle.setText("Place Bet on " + option);

        // One-element arrays let the click lambdas below change these values, since lambdas can
        // only capture effectively final locals. The base starts at 0, so confirming before
        // picking a preset is rejected as an invalid amount.
        final int[] baseAmount = {0};
        final int[] quantity = {1};
        final int[] multiplier = {1};

        // Every control that changes a factor calls this, so the shown total always equals the
        // amount that confirm would submit.
        Runnable updateDisplay = () -> {
            int totalAmount = baseAmount[0] * quantity[0] * multiplier[0];
            betAmountDisplay.setText("₹" + totalAmount);
        };

        // A single listener serves all four presets and tells them apart by view id; the last
        // preset tapped replaces the base rather than adding to it.
        View.OnClickListener presetListener = v -> {
            int id = v.getId();
            if (id == R.id.preset1) baseAmount[0] = 1;
            else if (id == R.id.preset10) baseAmount[0] = 10;
            else if (id == R.id.preset100) baseAmount[0] = 100;
            else if (id == R.id.preset1000) baseAmount[0] = 1000;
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
        // Quantity never drops below 1, so the total can reach zero only through the base amount.
        decreaseQuantity.setOnClickListener(v -> {
            if (quantity[0] > 1) {
                quantity[0]--;
                quantityText.setText(String.valueOf(quantity[0]));
                updateDisplay.run();
            }
        });

        // The multiplier comes from the button's label with every "x" removed; for instance, "x20"
        // parses to 20. A label that does not parse leaves the previous multiplier in place.
        View.OnClickListener multiplierListener = v -> {
            Button clicked = (Button) v;
            String multText = clicked.getText().toString();
            try {
                multiplier[0] = Integer.parseInt(multText.replace("x", ""));
                updateDisplay.run();
            } catch (NumberFormatException ex) {
                // Ignore invalid multiplier
            }
        };
        multiplier1.setOnClickListener(multiplierListener);
        multiplier5.setOnClickListener(multiplierListener);
        multiplier10.setOnClickListener(multiplierListener);
        multiplier20.setOnClickListener(multiplierListener);
        multiplier50.setOnClickListener(multiplierListener);
        multiplier100.setOnClickListener(multiplierListener);

        // The dialog is created before the confirm listener is set, so that listener can dismiss
        // it.
        AlertDialog dialog = builder.create();

        // An invalid amount keeps the dialog open for correction, while a closed period or a
        // placed bet dismisses it.
        confirmButton.setOnClickListener(v -> {
            if (!isBettingOpen || isResultPhase) {
                Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
            // int arithmetic: the largest reachable stake here is 1000 × quantity × 100, which
            // stays in range until quantity exceeds roughly 21000.
            int betAmount = baseAmount[0] * quantity[0] * multiplier[0];
            if (betAmount <= 0) {
                Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                return;
            }
            placeBet(option, betAmount);
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Debits the stake in a transaction first, and records the bet only after the debit commits.
     * If writing the bet fails, the stake is credited back.
     */
    private void placeBet(String option, double betAmount) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        // Captured before the asynchronous work, so the bet stays with the period that was open
        // when confirm was tapped, even if the timer rolls over meanwhile.
        final String betPeriod = currentPeriod;
        // A transaction rather than a read-then-write, so concurrent changes to the balance are
        // retried instead of overwritten.
        dbRef.child("Accounts").child(phoneNumber).child("accountBalance").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Double currentBalance = currentData.getValue(Double.class);
                // Aborting leaves the stored balance untouched; with a balance of 80, a stake of
                // 100 aborts and 80 remains.
                if (currentBalance == null || currentBalance < betAmount) {
                    return Transaction.abort();
                }
                currentData.setValue(currentBalance - betAmount);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // Reached once the transaction finishes; an abort arrives here with committed
                // false and goes to the insufficient-balance branch.
                if (error == null && committed) {
                    // Winnings start at 0.0 with status "Pending"; processBets later replaces both
                    // fields.
                    BetEntry betEntry = new BetEntry(option, betAmount, betPeriod, 0.0, "Pending");
                    // push() gives each bet its own generated key, so several bets in one period
                    // are kept side by side under that period.
                    dbRef.child("Accounts").child(phoneNumber).child("5MinBets")
                            .child(betPeriod).push()
                            .setValue(betEntry)
                            .addOnSuccessListener(aVoid -> Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Bet placed: ₹" + betAmount + " on " + option, Toast.LENGTH_SHORT).show())
                            .addOnFailureListener(e -> {
                                Log.e("MainActivity_5min", "Error saving bet: " + e.getMessage());
                                // ServerValue.increment adds the stake back atomically on the
                                // server, without reading the balance first.
                                dbRef.child("Accounts").child(phoneNumber).child("accountBalance").setValue(ServerValue.increment(betAmount));
                                Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error saving bet", Toast.LENGTH_SHORT).show();
                            });
                } else {
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Insufficient balance or transaction failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Derives the current period and the milliseconds left in it from the wall clock, publishes
     * the period, and starts the countdown. Every device using the same clock therefore shows the
     * same period boundaries.
     */
    private void initializeWithLocalTime() {
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Kolkata");
        Calendar calendar = Calendar.getInstance(timeZone);
        String generatedPeriod = generateCurrentPeriod(calendar);
        currentPeriod = generatedPeriod;
        periodNumber.setText("#" + generatedPeriod);
        savePeriodToFirebase(generatedPeriod);

        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        bigScreenTimer.setVisibility(View.GONE);

        // The clock fields are read from the same Calendar that produced the period id, so the id
        // and the remaining time describe the same instant.
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        int minuteSlot = minutes % 5;
        // Minute 47, second 20 and millisecond 300 give slot 2. That leaves (5 − 2) × 60 − 20 =
        // 160 s, and 160000 − 300 = 159700 ms until the boundary at minute 50.
        long secondsRemaining = (5 - minuteSlot) * 60 - seconds;
        long remainingMillis = secondsRemaining * 1000L - millis;

        // If no time is left, the next period starts with a full five minutes.
        if (remainingMillis <= 0) {
            generatedPeriod = incrementPeriod(generatedPeriod);
            currentPeriod = generatedPeriod;
            remainingMillis = TOTAL_DURATION;
            periodNumber.setText("#" + generatedPeriod);
            savePeriodToFirebase(generatedPeriod);
        }

        Log.d("MainActivity_5min", "Local Period: " + generatedPeriod + ", SecondsRemaining: " + secondsRemaining);
        startCombinedTimer(generatedPeriod, remainingMillis);
    }

    /**
     * The slot is the count of whole five-minute blocks since midnight, plus one, so a day runs
     * from 0001 to 0288. At 13:47 that is 827 minutes, 827 / 5 = 165 blocks, giving index 0166.
     */
    private String generateCurrentPeriod(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String date = dateFormat.format(calendar.getTime());

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int totalMinutes = hours * 60 + minutes;
        int periodIndex = totalMinutes / 5 + 1;

        if (periodIndex > 288) {
            periodIndex = 1;
            calendar.add(Calendar.DATE, 1);
            date = dateFormat.format(calendar.getTime());
        }
        // Zero-padding to four digits keeps every id the same length, so string comparison orders
        // periods by time.
        return String.format("%s%04d", date, periodIndex);
    }

    /**
     * Each call cancels any running countdown, reopens betting, publishes the period, and counts
     * down duration ms. onFinish calls this again with the next period, so the rounds chain back
     * to back.
     */
    private void startCombinedTimer(String period, long duration) {
        if (timer != null) {
            timer.cancel();
        }

        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();

        currentPeriod = period;
        periodNumber.setText("#" + period);
        bigScreenTimer.setVisibility(View.GONE);

        // Ticks every second; CountDownTimer delivers onTick and onFinish on the thread that
        // created it, here the main thread.
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 4001 ms left shows 00:05 rather than 00:04, and the display
                // reaches 00:00 only in onFinish.
                long totalSeconds = (millisUntilFinished + 999) / 1000;
                long minutes = totalSeconds / 60;
                long seconds = totalSeconds % 60;
                timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                // The result phase is entered once per period; the inner check stops the buttons
                // and the overlay being set again on each remaining tick.
                if (millisUntilFinished <= RESULT_START) {
                    if (!isResultPhase) {
                        isBettingOpen = false;
                        isResultPhase = true;
                        disableBettingButtons();
                        bigScreenTimer.setVisibility(View.VISIBLE);
                        Log.d("MainActivity_5min", "Entering result phase for period: " + period);
                    }
                    bigScreenTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("00:00");
                bigScreenTimer.setText("00:00");
                bigScreenTimer.setVisibility(View.GONE);
                Log.d("MainActivity_5min", "Timer finished for period: " + period);

                updatePeriodAndHistory(period);
                String newPeriod = incrementPeriod(period);
                // The next period always gets the full duration; the remainder computed from the
                // clock is only used when the screen is opened or resumed.
                startCombinedTimer(newPeriod, TOTAL_DURATION);
            }
        }.start();

        // The same state map written by savePeriodToFirebase, published again whenever a period
        // starts.
        if (dbRef == null) return;
        Map<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true);
        gameState.put("isResultPhase", false);
        dbRef.child("BigSmallGame_5min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_5min", "Error saving game state: " + e.getMessage());
                    Toast.makeText(this, "Error saving game state", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Adds one to the four-digit slot and rolls over to slot 0001 of the next calendar day after
     * slot 0288. For example, slot 0166 becomes 0167.
     */
    private String incrementPeriod(String period) {
        try {
            // Assumes the yyyyMMdd + index layout; a shorter or non-numeric id throws and is
            // handled by the catch below.
            String datePart = period.substring(0, 8);
            int timePart = Integer.parseInt(period.substring(8));
            timePart++;

            if (timePart > 288) {
                timePart = 1;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                // Calendar months are zero-based, hence the − 1. The time of day is left as the
                // current one, which does not affect the date formatted after adding a day.
                calendar.set(Integer.parseInt(datePart.substring(0, 4)),
                        Integer.parseInt(datePart.substring(4, 6)) - 1,
                        Integer.parseInt(datePart.substring(6, 8)));
                calendar.add(Calendar.DATE, 1);
                datePart = dateFormat.format(calendar.getTime());
            }
            return String.format("%s%04d", datePart, timePart);
        } catch (Exception e) {
            Log.e("MainActivity_5min", "Error incrementing period", e);
            Toast.makeText(this, "Error incrementing period", Toast.LENGTH_SHORT).show();
            TimeZone timeZone = TimeZone.getTimeZone("Asia/Kolkata");
            Calendar calendar = Calendar.getInstance(timeZone);
            return generateCurrentPeriod(calendar);
        }
    }

    /**
     * Greys out every bet control; showBetDialog also checks the flags, so a tap on a stale view
     * still cannot open a bet.
     */
    private void disableBettingButtons() {
        greenButton.setEnabled(false);
        violetButton.setEnabled(false);
        redButton.setEnabled(false);
        bigButton.setEnabled(false);
        smallButton.setEnabled(false);
        for (ImageView button : numberButtons) {
            button.setEnabled(false);
        }
    }

    private void enableBettingButtons() {
        greenButton.setEnabled(true);
        violetButton.setEnabled(true);
        redButton.setEnabled(true);
        bigButton.setEnabled(true);
        smallButton.setEnabled(true);
        for (ImageView button : numberButtons) {
            button.setEnabled(true);
        }
    }

    /**
     * Draws a digit 0–9 for the period. If the database already holds a draw for that period, the
     * stored one wins. Bets are then scored against the stored digit, so every client settling the
     * same period uses the same result.
     */
    private void updatePeriodAndHistory(String period) {
        Random random = new Random();
        int gameResult = random.nextInt(10);
        // Without a database connection, both callees show a toast and return without writing
        // anything.
        if (dbRef == null) {
            saveGameHistory(period, gameResult);
            processBets(period, gameResult);
            return;
        }
        dbRef.child("BigSmallGame_5min").child("History").child(period).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // Only an empty node is filled, so the first client to commit fixes the result and
                // later transactions keep it unchanged.
                if (currentData.getValue() == null) {
                    currentData.setValue(new GameHistoryEntry(period, gameResult));
                }
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // After a commit the snapshot holds whatever is stored: this client's draw, or the
                // one another client wrote earlier.
                GameHistoryEntry entry = currentData != null ? currentData.getValue(GameHistoryEntry.class) : null;
                if (error != null || !committed || entry == null) {
                    Log.e("MainActivity_5min", "Error saving game history for period: " + period);
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error saving game history", Toast.LENGTH_LONG).show();
                    return;
                }
                // Scores with the stored number rather than the local gameResult, because the two
                // differ when another client drew first.
                processBets(period, entry.randomNumber);
            }
        });
    }

    // Settles this user's bets still Pending under periods before openPeriod, which ended while the screen was closed
    private void settleEndedBets(String openPeriod) {
        // updatePeriodAndHistory is handed over as the callback, so any period settled here gets
        // the same shared-draw-then-score treatment as a period that ends on screen.
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        PendingBets.settleEnded(dbRef.child("Accounts").child(phoneNumber).child("5MinBets"), openPeriod, this::updatePeriodAndHistory);
    }

    /**
     * Reads every bet this user placed in the period once, rewrites each with its winnings and Win
     * or Loss status, and credits the total winnings in a single balance update.
     */
    private void processBets(String period, int gameResult) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        DatabaseReference betsRef = dbRef.child("Accounts").child(phoneNumber).child("5MinBets").child(period);

        betsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double totalWinnings = 0.0;
                for (DataSnapshot betSnapshot : snapshot.getChildren()) {
                    BetEntry bet = betSnapshot.getValue(BetEntry.class);
                    if (bet == null) continue;

                    // Payouts are based on 98% of the stake: a stake of 100 is scored as 98.
                    double winningAmount = bet.amount * 0.98; // 2% deduction
                    double winnings = calculateWinnings(bet.option, gameResult, winningAmount);
                    // Any positive payout counts as a win; for example, a Green bet on result 5
                    // still pays 1.5 × and is marked Win.
                    String status = winnings > 0 ? "Win" : "Loss";

                    bet.winnings = winnings;
                    bet.status = status;
                    // Writes back to the bet's own push key, replacing the stored entry with the
                    // updated fields.
                    dbRef.child("Accounts").child(phoneNumber).child("5MinBets")
                            .child(period).child(betSnapshot.getKey()).setValue(bet);

                    if (winnings > 0) {
                        totalWinnings += winnings;
                    }
                }

                // Nothing is written to the winnings balance when every bet lost or there were no
                // bets.
                if (totalWinnings > 0) {
                    updateWithdrawalBalance(phoneNumber, totalWinnings);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_5min", "Error processing bets: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error processing bets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives the already reduced amount and returns the full payout, or 0.0 on a miss. For a
     * stake of 100, the scored amount is 98: Green on 3 pays 196, Green on 5 pays 147, Violet on 0
     * pays 441, and a matching digit pays 882.
     */
    private double calculateWinnings(String option, int gameResult, double betAmount) {
        double winnings = 0.0;
        // Options are lowercased because the buttons pass "Green", "Red", "Violet", "Big" and
        // "Small"; the digit options "0" to "9" fall through to default.
        switch (option.toLowerCase()) {
            case "green":
                if (gameResult == 1 || gameResult == 3 || gameResult == 7 || gameResult == 9) {
                    winnings = betAmount * 2;
                } else if (gameResult == 5) {
                    winnings = betAmount * 1.5;
                }
                break;
            case "red":
                if (gameResult == 2 || gameResult == 4 || gameResult == 6 || gameResult == 8) {
                    winnings = betAmount * 2;
                } else if (gameResult == 0) {
                    winnings = betAmount * 1.5;
                }
                break;
            // 0 and 5 pay on Violet as well as on Red or Green respectively, so one draw can make
            // both colour bets winners.
            case "violet":
                if (gameResult == 0 || gameResult == 5) {
                    winnings = betAmount * 4.5;
                }
                break;
            // Big covers 5–9 and Small covers 0–4, so exactly one of the two wins on every draw.
            case "big":
                if (gameResult >= 5) {
                    winnings = betAmount * 2;
                }
                break;
            case "small":
                if (gameResult <= 4) {
                    winnings = betAmount * 2;
                }
                break;
            // A digit option pays only on an exact match; text that is not a number is logged and
            // pays nothing.
            default:
                try {
                    int betNumber = Integer.parseInt(option);
                    if (betNumber == gameResult) {
                        winnings = betAmount * 9;
                    }
                } catch (NumberFormatException e) {
                    Log.e("MainActivity_5min", "Invalid number option: " + option, e);
                }
                break;
        }
        return winnings;
    }

    /**
     * Adds the winnings to the separate winning balance, not the account balance that stakes are
     * taken from.
     */
    private void updateWithdrawalBalance(String phoneNumber, double winnings) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseReference balanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");

        balanceRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Double currentBalance = currentData.getValue(Double.class);
                // A missing balance is treated as zero, so the first win creates the node with
                // just the winnings.
                if (currentBalance == null) currentBalance = 0.0;
                currentData.setValue(currentBalance + winnings);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error == null && committed) {
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Winnings added: ₹" + String.format("%.2f", winnings), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("MainActivity_5min", "Error updating withdrawal balance: " + error.getMessage());
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error updating winnings balance", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Overwrites the whole GameState node, so its four fields are always replaced together, with
     * the server filling in serverTime.
     */
    private void savePeriodToFirebase(String period) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true);
        gameState.put("isResultPhase", false);
        dbRef.child("BigSmallGame_5min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_5min", "Error saving period: " + e.getMessage());
                    Toast.makeText(this, "Error saving period", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Writes the draw without checking for an existing one, unlike the transaction in
     * updatePeriodAndHistory.
     */
    private void saveGameHistory(String period, int gameResult) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference historyRef = dbRef.child("BigSmallGame_5min").child("History").child(period);
        GameHistoryEntry entry = new GameHistoryEntry(period, gameResult);
        historyRef.setValue(entry)
                .addOnSuccessListener(aVoid -> Log.d("MainActivity_5min", "Game history saved for period: " + period))
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_5min", "Error saving game history: " + e.getMessage());
                    Toast.makeText(this, "Error saving game history", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Swaps the shared list back to the draw history and re-attaches its listener.
     */
    private void showGameHistory() {
        historyRecyclerView.setAdapter(gameHistoryAdapter);
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the shared list to this user's bets and re-attaches the listener.
     */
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
        DatabaseReference historyRef = dbRef.child("BigSmallGame_5min").child("History");
        // The previous listener is removed first, so repeated tab switches do not stack duplicate
        // listeners on the node.
        if (gameHistoryListener != null) {
            historyRef.removeEventListener(gameHistoryListener);
        }
        gameHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                gameHistoryList.clear();
                for (DataSnapshot historySnapshot : snapshot.getChildren()) {
                    GameHistoryEntry entry = historySnapshot.getValue(GameHistoryEntry.class);
                    if (entry != null) {
                        gameHistoryList.add(entry);
                    }
                }
                // Sorts descending by period id; the fixed-width id makes string order equal time
                // order, so the newest draw comes first.
                Collections.sort(gameHistoryList, new Comparator<GameHistoryEntry>() {
                    @Override
                    public int compare(GameHistoryEntry e1, GameHistoryEntry e2) {
                        return e2.periodNumber.compareTo(e1.periodNumber);
                    }
                });
                gameHistoryAdapter.notifyDataSetChanged();
                if (gameHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "No game history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_5min", "Error fetching game history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error fetching game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Listens to all of this user's bets across periods and lists them newest period first.
     */
    private void fetchMyHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        DatabaseReference historyRef = dbRef.child("Accounts").child(phoneNumber).child("5MinBets");
        // myHistoryRef is updated after removal, so the next call or onDestroy detaches the
        // listener from the node it was actually added to.
        if (myHistoryListener != null && myHistoryRef != null) {
            myHistoryRef.removeEventListener(myHistoryListener);
        }
        myHistoryRef = historyRef;

        myHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                myHistoryList.clear();
                // Bets are nested by period and then push key, so two loops flatten them into one
                // list.
                for (DataSnapshot periodSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot betSnapshot : periodSnapshot.getChildren()) {
                        BetEntry bet = betSnapshot.getValue(BetEntry.class);
                        if (bet != null) {
                            myHistoryList.add(bet);
                        }
                    }
                }
                // Bets in the same period compare equal, so their order among themselves is not
                // set by this sort.
                Collections.sort(myHistoryList, new Comparator<BetEntry>() {
                    @Override
                    public int compare(BetEntry b1, BetEntry b2) {
                        return b2.periodNumber.compareTo(b1.periodNumber);
                    }
                });
                myHistoryAdapter.notifyDataSetChanged();
                if (myHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_5min.this, "No betting history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_5min", "Error fetching betting history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_5min.this, "Error fetching betting history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Leaves for HomeActivity when logged in, or for LoginActivity otherwise, and clears the task
     * above it in both cases.
     */
    @Override
    public void onBackPressed() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * onPause cancels the countdown, so the timer is rebuilt from the clock on every return. If
     * the clock has moved into a new period, the one left open when pausing is drawn and settled
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Must be read before initializeWithLocalTime, which overwrites currentPeriod.
        String pausedPeriod = currentPeriod;
        initializeWithLocalTime();
        // On the first resume after onCreate the period was just set, so it normally matches and
        // nothing is settled.
        if (pausedPeriod != null && !pausedPeriod.equals(currentPeriod)) {
            updatePeriodAndHistory(pausedPeriod);
        }
    }

    /**
     * Stopping the timer means no draw or settlement runs while the screen is in the background;
     * onResume catches up on the most recent missed period.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_5min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Detaches each live listener from the reference it was added to, and stops the countdown so
     * no callback touches views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountBalanceListener != null && accountBalanceRef != null) {
            accountBalanceRef.removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null && winningBalanceRef != null) {
            winningBalanceRef.removeEventListener(winningBalanceListener);
        }
        if (gameHistoryListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_5min").child("History").removeEventListener(gameHistoryListener);
        }
        if (myHistoryListener != null && myHistoryRef != null) {
            myHistoryRef.removeEventListener(myHistoryListener);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_5min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Stored under BigSmallGame_5min/History/period. Public fields and the empty constructor let
     * the database map it to and from a snapshot, with the field names as keys.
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
     * Stored under Accounts/phone/5MinBets/period/push key. It is written with status Pending and
     * later rewritten by processBets with winnings and Win or Loss. The empty constructor is
     * needed for snapshot mapping.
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
