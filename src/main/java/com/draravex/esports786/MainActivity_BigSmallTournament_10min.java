/*
 * Runs a ten-minute betting round in which the signed-in user stakes balance on a colour, on Big
 * or Small, or on one digit, and each round ends with a drawn digit from 0 to 9. Round timing
 * comes from the local clock in the Asia/Kolkata zone: initializeWithLocalTime works out the
 * period id and the time left, startCombinedTimer counts down and closes betting in the last five
 * seconds, and onFinish draws the result and starts the next round. Bets debit accountBalance in a
 * transaction and are stored under the user's 10MinBets node by period. The draw is written once
 * per period to History, then processBets settles that period's bets and credits winningBalance,
 * while live listeners keep both balances and both history lists current.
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

import com.draravex.esports786.Adapters.GameHistoryAdapter_10min;
import com.draravex.esports786.Adapters.MyHistoryAdapter_10min;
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

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the period id, the two phase flags and the listener handles as state shared by the
 * countdown callbacks, the bet dialog handlers and the database callbacks.
 */
public class MainActivity_BigSmallTournament_10min extends AppCompatActivity {
    private TextView periodNumber, countdownText, timerText, balanceText, withdrawBalanceText;
    private Button greenButton, violetButton, redButton, bigButton, smallButton, gameHistoryButton, myHistoryButton;
    private ImageButton backButton;
    private ImageView[] numberButtons;
    private RecyclerView historyRecyclerView;
    private CountDownTimer timer;
    private DatabaseReference dbRef;
    private SharedPreferences accountPrefs;
    private GameHistoryAdapter_10min gameHistoryAdapter;
    private MyHistoryAdapter_10min myHistoryAdapter;
    private List<GameHistoryEntry> gameHistoryList;
    private List<BetEntry> myHistoryList;
    /**
     * Period id made of an eight-digit yyyyMMdd date and a four-digit slot number from 0001 to
     * 0144, so the slot starting at 14:30 gives the date part followed by 0088. placeBet records
     * it with each bet, and onResume compares it before and after re-initialising to detect a
     * round that ended while paused.
     */
    private String currentPeriod;
    private RadioGroup timePeriodGroup;
    private LinearLayout withdrawLayout;
    private ImageView withdrawIcon;
    /**
     * The two flags are always set as a pair: open and not in result phase while counting down,
     * then closed and in result phase for the final RESULT_START milliseconds. showBetDialog
     * checks both when the dialog opens and again on confirm.
     */
    private boolean isBettingOpen = true;
    private boolean isResultPhase = false;
    private ValueEventListener gameStateListener;
    private ValueEventListener gameHistoryListener;
    private ValueEventListener myHistoryListener;
    /**
     * These handles are kept so onDestroy can detach each listener from the same database path it
     * was attached to.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener;
    private static final long TOTAL_DURATION = 600000; // 10 minutes in milliseconds
    private static final long RESULT_START = 5000;    // 5 seconds in milliseconds
    /**
     * Preference key holding the id of the checked interval radio button; onCreate restores it and
     * the change listener rewrites it on every selection.
     */
    private static final String PREF_RADIO_SELECTION = "radio_selection";
    private static final String PREF_NAME = "accountPref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_big_small_tournament);

        // If Firebase cannot be set up, the screen closes before any view lookup or listener
        // setup, so no timer or database work starts.
        try {
            FirebaseApp.initializeApp(this);
            dbRef = FirebaseDatabase.getInstance().getReference();
        } catch (Exception e) {
            Log.e("MainActivity_10min", "Firebase initialization failed: ", e);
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
        countdownText = findViewById(R.id.countdownText);
        withdrawLayout = findViewById(R.id.withdrawLayout);
        withdrawIcon = findViewById(R.id.withdrawIcon);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);

        withdrawLayout.setOnClickListener(v -> Toast.makeText(MainActivity_BigSmallTournament_10min.this, "Withdraw feature coming soon!", Toast.LENGTH_SHORT).show());

        numberButtons = new ImageView[]{
                findViewById(R.id.number0), findViewById(R.id.number1), findViewById(R.id.number2),
                findViewById(R.id.number3), findViewById(R.id.number4), findViewById(R.id.number5),
                findViewById(R.id.number6), findViewById(R.id.number7), findViewById(R.id.number8),
                findViewById(R.id.number9)
        };

        // Each adapter is built once over a list that the fetch listeners clear and refill in
        // place, so a refresh only needs notifyDataSetChanged rather than a new adapter.
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        gameHistoryList = new ArrayList<>();
        myHistoryList = new ArrayList<>();
        gameHistoryAdapter = new GameHistoryAdapter_10min(gameHistoryList);
        myHistoryAdapter = new MyHistoryAdapter_10min(myHistoryList);
        historyRecyclerView.setAdapter(gameHistoryAdapter);

        // Game history is the tab shown first, so its live listener starts immediately.
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }

        // Restore the saved time period selection
        int savedRadioId = accountPrefs.getInt(PREF_RADIO_SELECTION, R.id.time600s);
        // This runs before the change listener below is attached, so re-checking the saved id here
        // does not start navigation to another interval screen.
        timePeriodGroup.check(savedRadioId);

        backButton.setOnClickListener(v -> {
            // Home is opened only when a phone number is stored; the screen finishes either way.
            String phoneNumber = accountPrefs.getString("mobileNumber", "");
            if (!phoneNumber.isEmpty()) {
                Intent intent = new Intent(MainActivity_BigSmallTournament_10min.this, HomeActivity.class);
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

        // Each digit view bets on its index as a string, "0" to "9", which calculateWinnings
        // handles in its default branch by parsing it back to a number.
        for (int i = 0; i < numberButtons.length; i++) {
            final int number = i;
            numberButtons[i].setOnClickListener(v -> showBetDialog(String.valueOf(number)));
        }

        // Set up radio button listener
        timePeriodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID arrives when the group is cleared, and there is then nothing to save or open.
            if (checkedId == View.NO_ID) return;

            // Save radio selection
            accountPrefs.edit().putInt(PREF_RADIO_SELECTION, checkedId).apply();

            // If R.id.time600s is selected, do nothing
            if (checkedId == R.id.time600s) {
                return;
            }

            // Navigate to respective activity
            Intent intent;
            if (checkedId == R.id.time30s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_30s.class);
            } else if (checkedId == R.id.time60s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_1min.class);
            } else if (checkedId == R.id.time180s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_3min.class);
            } else if (checkedId == R.id.time300s) {
                intent = new Intent(this, MainActivity_BigSmallTournament_5min.class);
            } else {
                return;
            }
            // This screen finishes after starting the chosen interval screen, so only one interval
            // screen stays in the back stack.
            startActivity(intent);
            finish();
        });

        // Runs last, after every view and listener is wired, because it may start the timer and
        // the balance listeners, which write to those views.
        checkAuthentication();
    }

    /**
     * Without a stored phone number it sends the user to login and finishes; otherwise it starts
     * the balance listeners, the round timer and settlement of earlier rounds.
     */
    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            fetchUserBalance();
            // Must run before settleEndedBets, because it sets currentPeriod, which is otherwise
            // still null on first launch.
            initializeWithLocalTime();
            settleEndedBets(currentPeriod);
            fetchWithdrawBalance();
        }
    }

    private void fetchWithdrawBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            withdrawBalanceText.setText("₹0");
            return;
        }

        // Live listener: the withdraw balance label updates on every change to winningBalance
        // until onDestroy removes it through the saved handle.
        dbRef.child("Accounts").child(phoneNumber).child("winningBalance")
                .addValueEventListener(winningBalanceListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        double winningBalance = parseBalance(snapshot, "winning balance");
                        withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_30s", "Error fetching winning balance: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_10min.this, "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                        withdrawBalanceText.setText("₹0");
                    }
                });
    }

    private void fetchUserBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        // Live listener on accountBalance, so the label reflects debits from placeBet and refunds
        // as soon as the database changes.
        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                .addValueEventListener(accountBalanceListener = new ValueEventListener() {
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
     * Accepts a balance stored as a Long, a Double or a numeric String, so a stored "250.5" gives
     * 250.5. A missing snapshot, a value of any other type, or a string that fails to parse falls
     * through to the "not found" toast and returns 0.0; a parse failure also shows the
     * loading-error toast first.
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
                Log.e("MainActivity_10min", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error loading " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0.0;
    }

    /**
     * Shared error path for the account balance listener: it logs, tells the user and resets the
     * balance label to ₹0.00.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e("MainActivity_10min", "Error " + action + ": " + error.getMessage());
        Toast.makeText(this, "Server error: " + action, Toast.LENGTH_SHORT).show();
        balanceText.setText("₹0.00");
    }

    /**
     * Builds a stake picker in which the total is base amount × quantity × multiplier; placeBet is
     * reached only when betting is still open at confirm time and the total is above zero.
     */
    private void showBetDialog(String option) {
        if (!isBettingOpen || isResultPhase) {
            Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_custom_bet, null);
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

        // One-element arrays let the click lambdas below change these values, since lambdas can
        // only capture effectively final locals. The base starts at 0, so the total stays ₹0 and
        // confirm is rejected until a preset is tapped.
        final int[] baseAmount = {0};
        final int[] quantity = {1};
        final int[] multiplier = {1};

        Runnable updateDisplay = () -> {
            // Example: preset 10, quantity 3 and multiplier x5 give 10 × 3 × 5 = 150, shown as
            // ₹150.
            int total = baseAmount[0] * quantity[0] * multiplier[0];
            amountDisplay.setText("₹" + total);
        };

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

        decreaseQuantity.setOnClickListener(v -> {
            // Quantity never drops below 1, so only the base amount can make the total zero.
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
                    // The multiplier comes from the button label, so a label of "x20" becomes 20
                    // once the x is removed.
                    multiplier[0] = Integer.parseInt(text.replace("x", ""));
                    updateDisplay.run();
                } catch (NumberFormatException e) {
                    // Non-numeric label: keep the current multiplier
                }
            });
        }

        AlertDialog betDialog = builder.create();

        confirmButton.setOnClickListener(v -> {
            // Checked again because the countdown may have entered the result phase while the
            // dialog was open.
            if (!isBettingOpen || isResultPhase) {
                Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
                betDialog.dismiss();
                return;
            }
            int finalBet = baseAmount[0] * quantity[0] * multiplier[0];
            if (finalBet <= 0) {
                Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                return;
            }
            placeBet(option, finalBet);
            betDialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> betDialog.dismiss());

        betDialog.show();
    }

    /**
     * Debits the stake from accountBalance in a transaction, and only after the debit commits
     * stores a Pending bet under 10MinBets for the period. If that write fails, the stake is added
     * back.
     */
    private void placeBet(String option, double betAmount) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        // The period is captured before the asynchronous transaction, so the bet stays filed under
        // the round in which it was placed even if the timer rolls over before onComplete runs.
        final String betPeriod = currentPeriod;
        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // A missing balance, or one below the stake, aborts the transaction, so
                        // onComplete sees committed as false and reports insufficient balance.
                        Double balance = mutableData.getValue(Double.class);
                        if (balance == null || balance < betAmount) {
                            return Transaction.abort();
                        }
                        mutableData.setValue(balance - betAmount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot dataSnapshot) {
                        if (error != null || !committed) {
                            Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                    "Insufficient balance or transaction failed", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Stored with winnings 0.0 and status Pending; processBets later rewrites
                        // the same push key with the result.
                        BetEntry bet = new BetEntry(option, betAmount, betPeriod, 0.0, "Pending");
                        dbRef.child("Accounts").child(phoneNumber).child("10MinBets")
                                .child(betPeriod).push()
                                .setValue(bet)
                                .addOnSuccessListener(aVoid -> Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                        "Bet placed: ₹" + betAmount + " on " + option, Toast.LENGTH_SHORT).show())
                                .addOnFailureListener(e -> {
                                    Log.e("MainActivity_10min", "Error saving bet: " + e.getMessage());
                                    // The refund uses a server-side increment, so it restores the
                                    // stake without reading the balance again and adds to any
                                    // change made in between.
                                    dbRef.child("Accounts").child(phoneNumber).child("accountBalance").setValue(ServerValue.increment(betAmount));
                                    Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                            "Error saving bet", Toast.LENGTH_SHORT).show();
                                });
                    }
                });
    }

    /**
     * Sets currentPeriod from the wall clock, reopens betting, publishes the period, and starts
     * the countdown for only the time left in the current ten-minute slot, so every device using
     * this clock switches rounds at the same minute marks.
     */
    private void initializeWithLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        String period = generateCurrentPeriod(calendar);
        currentPeriod = period;
        periodNumber.setText("#" + period);
        savePeriodToFirebase(period);

        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        countdownText.setVisibility(View.GONE);

        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        // Example: at 14:37:25.400 the slot has run 7 minutes and 25 seconds, which is 445
        // seconds. That leaves 600 − 445 = 155 seconds, and 155000 − 400 = 154600 milliseconds for
        // the timer.
        int minutesElapsed = minute % 10;
        long secondsElapsedInPeriod = (minutesElapsed * 60) + second;
        long secondsRemaining = (10 * 60) - secondsElapsedInPeriod;
        long millisecondsRemaining = (secondsRemaining * 1000) - millisecond;

        // A non-positive remainder is treated as the start of the next slot: a full TOTAL_DURATION
        // under the next period number, which is published again.
        if (millisecondsRemaining <= 0) {
            millisecondsRemaining = TOTAL_DURATION;
            period = incrementPeriod(period);
            currentPeriod = period;
            periodNumber.setText("#" + period);
            savePeriodToFirebase(period);
        }

        Log.d("MainActivity_10min", "Local Period: " + period + ", SecondsRemaining: " + secondsRemaining);
        startCombinedTimer(period, millisecondsRemaining);
    }

    /**
     * The slot number is the count of ten-minute blocks since midnight plus one. At 14:37 that is
     * 14 × 6 + 37 / 10 = 84 + 3 = 87, giving 0088 after the date part. Hours 0 to 23 keep the
     * result between 0001 and 0144.
     */
    private String generateCurrentPeriod(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String datePart = dateFormat.format(calendar.getTime());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int periodsPerHour = 6; // Hours * 6 (10-min slots) + (minute / 10)
        int slot = hour * periodsPerHour + (minute / 10);
        int periodNum = slot + 1;

        if (periodNum > (24 * 6)) {
            periodNum = 1;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            datePart = dateFormat.format(calendar.getTime());
        }

        return String.format("%s%04d", datePart, periodNum);
    }

    /**
     * Cancels any running countdown first, so only one timer drives the labels and phase flags. It
     * then reopens betting and publishes GameState for the given period.
     */
    private void startCombinedTimer(String period, long remainingTime) {
        if (timer != null) {
            timer.cancel();
        }

        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        currentPeriod = period;
        periodNumber.setText("#" + period);
        countdownText.setVisibility(View.GONE);

        timer = new CountDownTimer(remainingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before the integer division rounds up to whole seconds, so 154600 ms
                // shows as 02:35 rather than 02:34, and the last partial second shows as 00:01
                // rather than 00:00.
                long millis = millisUntilFinished + 999; // Round up to whole seconds
                long timeLeftInSeconds = (millis / 1000) % 60;
                long minutesLeft = (millis / 1000) / 60;
                timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutesLeft, timeLeftInSeconds));

                // The first tick at or below five seconds closes betting and shows the second
                // countdown; the isResultPhase guard makes that switch happen once per round,
                // while later ticks only update the text.
                if (millisUntilFinished <= RESULT_START) {
                    if (!isResultPhase) {
                        isBettingOpen = false;
                        isResultPhase = true;
                        disableBettingButtons();
                        countdownText.setVisibility(View.VISIBLE);
                        Log.d("MainActivity_10min", "Entering result phase for period: " + period);
                    }
                    countdownText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutesLeft, timeLeftInSeconds));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("00:00");
                countdownText.setText("00:00");
                countdownText.setVisibility(View.GONE);
                Log.d("MainActivity_10min", "Timer finished for period: " + period);
                // The ending round's result is drawn before the timer restarts with the next
                // period id and a full ten minutes, which reopens betting through the start of
                // this method.
                updatePeriodAndHistory(period);
                String newPeriod = incrementPeriod(period);
                startCombinedTimer(newPeriod, TOTAL_DURATION);
            }
        }.start();

        // Writes the same GameState map as savePeriodToFirebase, with a server timestamp for when
        // the round opened.
        if (dbRef == null) return;

        HashMap<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true);
        gameState.put("isResultPhase", false);

        dbRef.child("BigSmallGame_10min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_10min", "Error saving game state: " + e.getMessage());
                    Toast.makeText(this, "Error saving game state", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Expects the first eight characters to be the yyyyMMdd date. Example: slot 0144 becomes 145,
     * which is above 144, so it wraps to 0001 on the next day; Calendar.add carries across month
     * and year ends. Any parse failure falls back to the period for the current clock.
     */
    private String incrementPeriod(String currentPeriod) {
        try {
            String datePart = currentPeriod.substring(0, 8);
            int periodNum = Integer.parseInt(currentPeriod.substring(8)) + 1;

            if (periodNum > (24 * 6)) {
                periodNum = 1;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                // Calendar months are zero-based, hence the minus one on the month digits.
                cal.set(Integer.parseInt(datePart.substring(0, 4)),
                        Integer.parseInt(datePart.substring(4, 6)) - 1,
                        Integer.parseInt(datePart.substring(6, 8)));
                cal.add(Calendar.DAY_OF_MONTH, 1);
                datePart = sdf.format(cal.getTime());
            }

            return String.format("%s%04d", datePart, periodNum);
        } catch (Exception e) {
            Log.e("MainActivity_10min", "Error incrementing period", e);
            Toast.makeText(this, "Error incrementing period", Toast.LENGTH_SHORT).show();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            return generateCurrentPeriod(calendar);
        }
    }

    /**
     * Disables all fifteen bet controls, the five option buttons and the ten digits;
     * enableBettingButtons reverses exactly the same set.
     */
    private void disableBettingButtons() {
        greenButton.setEnabled(false);
        violetButton.setEnabled(false);
        redButton.setEnabled(false);
        bigButton.setEnabled(false);
        smallButton.setEnabled(false);
        for (ImageView num : numberButtons) {
            num.setEnabled(false);
        }
    }

    private void enableBettingButtons() {
        greenButton.setEnabled(true);
        violetButton.setEnabled(true);
        redButton.setEnabled(true);
        bigButton.setEnabled(true);
        smallButton.setEnabled(true);
        for (ImageView num : numberButtons) {
            num.setEnabled(true);
        }
    }

    /**
     * Draws a uniform digit from 0 to 9 for the given period. saveGameHistory may keep a result
     * already stored for that period instead of this one.
     */
    private void updatePeriodAndHistory(String currentPeriod) {
        int randomNumber = new SecureRandom().nextInt(10);
        saveGameHistory(currentPeriod, randomNumber);
    }

    // Settles this user's bets still Pending under periods before openPeriod, which ended while the screen was closed
    private void settleEndedBets(String openPeriod) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        PendingBets.settleEnded(dbRef.child("Accounts").child(phoneNumber).child("10MinBets"), openPeriod, this::updatePeriodAndHistory);
    }

    /**
     * Reads the period's bets once, settles each against the drawn digit, writes each bet back
     * with its winnings and Win or Loss status, and credits the summed winnings to winningBalance
     * in a single transaction.
     */
    private void processBets(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        dbRef.child("Accounts").child(phoneNumber).child("10MinBets").child(period)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        double totalWinnings = 0;
                        for (DataSnapshot betSnapshot : snapshot.getChildren()) {
                            BetEntry bet = betSnapshot.getValue(BetEntry.class);
                            if (bet == null) continue;

                            // Apply 2% deduction
                            double contractAmount = bet.amount * 0.98;

                            double winnings = calculateWinnings(bet.option, randomNumber, contractAmount);
                            String status = winnings > 0 ? "Win" : "Loss";
                            bet.winnings = winnings;
                            bet.status = status;

                            // Each bet is overwritten under its own push key, so its entry in My
                            // History shows the result in place of Pending.
                            dbRef.child("Accounts").child(phoneNumber)
                                    .child("10MinBets").child(period)
                                    .child(betSnapshot.getKey())
                                    .setValue(bet);

                            if (winnings > 0) {
                                totalWinnings += winnings;
                            }
                        }
                        // Winnings are summed first so the balance transaction runs at most once
                        // per period, and not at all when every bet lost.
                        if (totalWinnings > 0) {
                            updateWithdrawalBalance(phoneNumber, totalWinnings);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_10min", "Error processing bets: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                "Error processing bets", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns the payout on the contract amount, or 0.0 for a losing or unrecognised option. Draws
     * 0 and 5 pay Violet at 4.5× and also pay Red or Green at 1.5×. For example, a 100 stake on
     * Violet when 5 is drawn pays 98 × 4.5 = 441, and the same stake on Green pays 98 × 1.5 = 147.
     */
    private double calculateWinnings(String option, int randomNumber, double contractAmount) {
        double winnings = 0.0;
        // The colour and size names are matched in lower case, so "Green" from the buttons matches
        // "green"; any other text must be a digit string.
        switch (option.toLowerCase()) {
            case "green":
                if (randomNumber == 1 || randomNumber == 3 || randomNumber == 7 || randomNumber == 9) {
                    winnings = contractAmount * 2;
                } else if (randomNumber == 5) {
                    winnings = contractAmount * 1.5;
                }
                break;
            case "red":
                if (randomNumber == 2 || randomNumber == 4 || randomNumber == 6 || randomNumber == 8) {
                    winnings = contractAmount * 2;
                } else if (randomNumber == 0) {
                    winnings = contractAmount * 1.5;
                }
                break;
            case "violet":
                if (randomNumber == 0 || randomNumber == 5) {
                    winnings = contractAmount * 4.5;
                }
                break;
            case "big":
                if (randomNumber >= 5) {
                    winnings = contractAmount * 2;
                }
                break;
            case "small":
                if (randomNumber <= 4) {
                    winnings = contractAmount * 2;
                }
                break;
            default:
                try {
                    int selectedNumber = Integer.parseInt(option);
                    if (selectedNumber == randomNumber) {
                        winnings = contractAmount * 9;
                    }
                } catch (NumberFormatException e) {
                    Log.e("MainActivity_10min", "Invalid number option: " + option, e);
                }
                break;
        }
        return winnings;
    }

    /**
     * Adds the winnings to winningBalance in a transaction that treats a missing balance as 0, so
     * the doTransaction step does not abort.
     */
    private void updateWithdrawalBalance(String phoneNumber, double betWinnings) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_LONG).show();
            return;
        }

        dbRef.child("Accounts").child(phoneNumber).child("winningBalance")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Double currentBalance = mutableData.getValue(Double.class);
                        if (currentBalance == null) {
                            currentBalance = 0.0;
                        }
                        mutableData.setValue(currentBalance + betWinnings);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (databaseError == null && committed) {
                            Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                    "Winnings added: ₹" + String.format("%.2f", betWinnings),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e("MainActivity_10min", "Error updating withdrawal balance: " + databaseError.getMessage());
                            Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                    "Error updating winnings balance", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void savePeriodToFirebase(String period) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true);
        gameState.put("isResultPhase", false);

        dbRef.child("BigSmallGame_10min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_10min", "Error saving period: " + e.getMessage());
                    Toast.makeText(this, "Error saving period", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Records a period's result only if none is stored yet, so the first result written for a
     * period wins. Bets are then settled against whatever result the node ends up holding.
     */
    private void saveGameHistory(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference historyRef = dbRef.child("BigSmallGame_10min").child("History").child(period);
        GameHistoryEntry entry = new GameHistoryEntry(period, randomNumber);
        historyRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An existing entry is left untouched and the transaction still succeeds, so a
                // repeated or concurrent draw for the same period cannot change its result.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(entry);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                GameHistoryEntry saved = snapshot != null ? snapshot.getValue(GameHistoryEntry.class) : null;
                if (error == null && committed && saved != null) {
                    Log.d("MainActivity_10min", "Game history saved for period: " + period);
                    // The stored digit is used, not the one drawn here, so this user's bets are
                    // settled against the result recorded in History even when another draw got
                    // there first.
                    processBets(period, saved.randomNumber);
                } else {
                    Log.e("MainActivity_10min", "Error saving game history: " + (error != null ? error.getMessage() : "not committed"));
                    Toast.makeText(MainActivity_BigSmallTournament_10min.this, "Error saving game history", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Both history views share one RecyclerView, so switching tabs swaps the adapter and restarts
     * that tab's live listener.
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

        // The previous listener is removed before a new one is added, so repeated tab taps do not
        // stack listeners that each rebuild the list.
        if (gameHistoryListener != null) {
            dbRef.child("BigSmallGame_10min").child("History").removeEventListener(gameHistoryListener);
        }
        dbRef.child("BigSmallGame_10min").child("History")
                .addValueEventListener(gameHistoryListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        gameHistoryList.clear();
                        for (DataSnapshot historySnapshot : snapshot.getChildren()) {
                            GameHistoryEntry entry = historySnapshot.getValue(GameHistoryEntry.class);
                            if (entry != null) {
                                gameHistoryList.add(entry);
                            }
                        }
                        // Newest first. Period ids are fixed-width digit strings, date then slot,
                        // so descending string order is also descending time order.
                        Collections.sort(gameHistoryList, (e1, e2) -> e2.periodNumber.compareTo(e1.periodNumber));
                        gameHistoryAdapter.notifyDataSetChanged();
                        if (gameHistoryList.isEmpty()) {
                            Toast.makeText(MainActivity_BigSmallTournament_10min.this, "No game history available", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_10min", "Error fetching game history: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                "Error fetching game history", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void fetchMyHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (myHistoryListener != null) {
            dbRef.child("Accounts").child(phoneNumber).child("10MinBets").removeEventListener(myHistoryListener);
        }
        dbRef.child("Accounts").child(phoneNumber).child("10MinBets")
                .addValueEventListener(myHistoryListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        myHistoryList.clear();
                        // Bets are nested two levels deep, by period and then by push key, so
                        // every bet from every period is flattened into one list.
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
                            Toast.makeText(MainActivity_BigSmallTournament_10min.this, "No betting history available", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_10min", "Error fetching betting history: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_10min.this,
                                "Error fetching betting history", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Goes to login when no phone number is stored and home otherwise, clearing activities above
     * it in either case, then finishes this screen.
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
     * Re-syncs the round to the wall clock. If the period changed while the screen was paused, the
     * result for the period that was open at pause time is drawn and settled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Captured before re-initialising, because initializeWithLocalTime overwrites
        // currentPeriod with the current slot.
        String pausedPeriod = currentPeriod;
        initializeWithLocalTime();
        if (pausedPeriod != null && !pausedPeriod.equals(currentPeriod)) {
            updatePeriodAndHistory(pausedPeriod);
        }
    }

    /**
     * The countdown is stopped while the screen is not visible; onResume restarts it from the
     * clock, so no ticks are needed meanwhile.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_10min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Rebuilds each path from the stored phone number, so each removal only matches its listener
     * if that number is unchanged since the listener was added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gameHistoryListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_10min").child("History").removeEventListener(gameHistoryListener);
        }
        if (myHistoryListener != null && dbRef != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", ""))
                    .child("10MinBets").removeEventListener(myHistoryListener);
        }
        if (accountBalanceListener != null && dbRef != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", ""))
                    .child("accountBalance").removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null && dbRef != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", ""))
                    .child("winningBalance").removeEventListener(winningBalanceListener);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_10min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Field names are the keys stored under History/period; the public fields and no-argument
     * constructor let the database map snapshots to and from this class.
     */
    public static class GameHistoryEntry {
        public String periodNumber;
        public int randomNumber;

        public GameHistoryEntry() {
            // Default constructor required for calls to DataSnapshot.getValue(GameHistoryEntry.class)
        }

        public GameHistoryEntry(String periodNumber, int randomNumber) {
            this.periodNumber = periodNumber;
            this.randomNumber = randomNumber;
        }
    }

    /**
     * Field names are the keys stored for each bet under 10MinBets/period/pushKey. status moves
     * from Pending to Win or Loss when processBets settles the bet.
     */
    public static class BetEntry {
        public String option;
        public double amount;
        public String periodNumber;
        public double winnings;
        public String status;

        public BetEntry() {
            // Default constructor required for calls to DataSnapshot.getValue(BetEntry.class)
        }

        public BetEntry(String option, double amount, String periodNumber, double winnings, String status) {
            this.option = option;
            this.amount = amount;
            this.periodNumber = periodNumber;
            this.winnings = winnings;
            this.status = status;
        }
    }
}
