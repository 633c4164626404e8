/*
 * Runs a three-minute betting round on a result digit, where the user backs a colour, Big/Small or
 * one digit, and the round id and countdown come from the Asia/Kolkata clock. Once
 * checkAuthentication finds a saved phone number, it starts live balance listeners, the round
 * timer and settlement of earlier rounds. Betting locks in the last five seconds; when the timer
 * ends, one digit is stored per period under History, this user's bets for that period are settled
 * against it, and the next round starts. Stakes leave accountBalance and winnings reach
 * winningBalance through database transactions.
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

import com.draravex.esports786.Adapters.GameHistoryAdapter_3min;
import com.draravex.esports786.Adapters.MyHistoryAdapter_3min;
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
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

// BigSmallTournament game with a 3-minute cycle.
// Betting is open until the last 5 seconds; then betting is disabled and a result timer counts down to 00:00.
public class MainActivity_BigSmallTournament_3min extends AppCompatActivity {

    /**
     * Shared preference file holding the saved "mobileNumber" and the last chosen game-length
     * radio id; the phone number is the key under Accounts for every balance and bet path used
     * below.
     */
    private static final String PREF_NAME = "accountPref";
    private static final String PREF_RADIO_SELECTION = "radio_selection";
    private ImageButton backButton;
    private TextView balanceText, periodNumber, timerText;
    private Button greenButton, violetButton, redButton, bigButton, smallButton;
    private Button gameHistoryButton, myHistoryButton;
    private RadioGroup timePeriodGroup;
    private SharedPreferences accountPrefs;
    /**
     * The one running countdown; startCombinedTimer cancels it before replacing it, so the
     * onCreate-then-onResume start and each period rollover leave only one timer ticking.
     */
    private CountDownTimer timer;
    /**
     * Root database reference; it stays null only when Firebase setup throws, and then onCreate
     * finishes the activity, so the null checks below only show a toast and return.
     */
    private DatabaseReference dbRef;
    /**
     * Id of the round now open, an 8-digit date followed by a 4-digit slot such as "0283";
     * placeBet copies it when a bet starts, and onResume compares it with a freshly computed id to
     * find a round that ended while paused.
     */
    private String currentPeriod;
    private boolean isBettingOpen = true; // Indicates if betting is allowed
    private boolean isResultPhase = false; // Indicates if in result phase (0-5 seconds)
    private TextView bigScreenTimer; // Big screen countdown timer for results (e.g., 05 to 00)
    private static final long TOTAL_DURATION = 180000; // 3 minutes in milliseconds
    private static final long RESULT_START = 5000; // Result timer starts at 5 seconds remaining
    /**
     * Ten digit images indexed by the digit they bet on, so numberButtons[i] opens a bet whose
     * option is String.valueOf(i).
     */
    private ImageView[] numberButtons;
    private RecyclerView historyRecyclerView;
    /**
     * These lists are handed to the adapters by reference; the listeners clear and refill them in
     * place and then notify the adapter, so they must not be reassigned.
     */
    private List<GameHistoryEntry> gameHistoryList;
    private List<BetEntry> myHistoryList;
    private GameHistoryAdapter_3min gameHistoryAdapter;
    private MyHistoryAdapter_3min myHistoryAdapter;
    private TextView withdrawBalanceText;
    private ImageView withdrawIcon;
    private LinearLayout withdrawLayout;
    private ValueEventListener gameStateListener; // Listener to monitor game state
    /**
     * Listeners are kept so fetchGameHistory and fetchMyHistory can replace an older registration
     * and onDestroy can detach each one from the same path it was added on.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener, gameHistoryListener, myHistoryListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_big_small_tournament);

        // Initialize Firebase
        try {
            // Firebase setup runs before any view lookup; on failure the activity finishes and
            // returns early, so no listener or timer starts without a database.
            FirebaseApp.initializeApp(this);
            dbRef = FirebaseDatabase.getInstance().getReference();
        } catch (Exception e) {
            Log.e("MainActivity_3min", "Firebase initialization failed: ", e);
            Toast.makeText(this, "Failed to connect to server. Please try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize UI components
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

        // Initialize withdraw views
        withdrawLayout = findViewById(R.id.withdrawLayout);
        withdrawIcon = findViewById(R.id.withdrawIcon);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);

        // Set click listener for withdraw button
        withdrawLayout.setOnClickListener(v -> {
            Toast.makeText(this, "Withdraw feature coming soon!", Toast.LENGTH_SHORT).show();
        });

        // Initialize number buttons for betting
        numberButtons = new ImageView[10];
        // Slot i must hold the view for digit i, because the loop further down turns the index
        // into the bet option.
        numberButtons[0] = findViewById(R.id.number0);
        numberButtons[1] = findViewById(R.id.number1);
        numberButtons[2] = findViewById(R.id.number2);
        numberButtons[3] = findViewById(R.id.number3);
        numberButtons[4] = findViewById(R.id.number4);
        numberButtons[5] = findViewById(R.id.number5);
        numberButtons[6] = findViewById(R.id.number6);
        numberButtons[7] = findViewById(R.id.number7);
        numberButtons[8] = findViewById(R.id.number8);
        numberButtons[9] = findViewById(R.id.number9);

        // Initialize RecyclerView
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both lists start empty and game history is shown first; its listener is attached right
        // away, while the user's own bets load only when that tab is picked.
        gameHistoryList = new ArrayList<>();
        myHistoryList = new ArrayList<>();
        gameHistoryAdapter = new GameHistoryAdapter_3min(gameHistoryList);
        myHistoryAdapter = new MyHistoryAdapter_3min(myHistoryList);
        historyRecyclerView.setAdapter(gameHistoryAdapter); // Default to game history

        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }

        // Restore selected time period from SharedPreferences
        int savedRadioId = accountPrefs.getInt(PREF_RADIO_SELECTION, R.id.time180s);
        // The saved choice is applied before the change listener is attached further down, so
        // restoring it cannot trigger navigation away from this screen.
        timePeriodGroup.check(savedRadioId); // Default to 3-minute button

        // Set click listeners for buttons
        backButton.setOnClickListener(v -> {
            // Back goes to HomeActivity only when a phone number is saved, clearing activities
            // above it; this screen finishes in either case.
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            String phoneNumber = prefs.getString("mobileNumber", "");
            if (!phoneNumber.isEmpty()) {
                Intent intent = new Intent(MainActivity_BigSmallTournament_3min.this, HomeActivity.class);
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

        // Set click listeners for number buttons
        for (int i = 0; i < numberButtons.length; i++) {
            // Copying the index into a final local gives each lambda its own digit; the button at
            // index 7 opens a bet with option "7", which calculateWinnings later parses as a
            // number.
            final int number = i;
            numberButtons[i].setOnClickListener(v -> showBetDialog(String.valueOf(number)));
        }

        // Listen for time period selection changes with immediate navigation
        timePeriodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID arrives when the group is cleared and is ignored; any real choice is saved
            // before navigating so the next game screen can restore it.
            if (checkedId != RadioGroup.NO_ID) {
                // Save the selected radio button ID
                accountPrefs.edit().putInt(PREF_RADIO_SELECTION, checkedId).apply();

                Intent intent;
                // Choosing 3 minutes keeps this screen; each other known id opens its own game
                // screen and finishes this one, and an unknown id is saved but changes nothing.
                if (checkedId == R.id.time180s) {
                    // Already on MainActivity_BigSmallTournament_3min, do nothing
                    return;
                } else if (checkedId == R.id.time30s) {
                    intent = new Intent(this, MainActivity_BigSmallTournament_30s.class);
                } else if (checkedId == R.id.time60s) {
                    intent = new Intent(this, MainActivity_BigSmallTournament_1min.class);
                } else if (checkedId == R.id.time300s) {
                    intent = new Intent(this, MainActivity_BigSmallTournament_5min.class);
                } else if (checkedId == R.id.time600s) {
                    intent = new Intent(this, MainActivity_BigSmallTournament_10min.class);
                } else {
                    return;
                }
                startActivity(intent);
                finish();
            }
        });

        // Runs last so every view and click listener exists before balances, the timer and
        // settlement start.
        checkAuthentication();
    }

    /**
     * An empty "mobileNumber" sends the user to LoginActivity and finishes. Otherwise order
     * matters: initializeWithLocalTime must set currentPeriod before settleEndedBets receives it
     * as the open period.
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
            settleEndedBets(currentPeriod);
            fetchWithdrawBalance();
        }
    }

    /**
     * Keeps withdrawBalanceText in step with Accounts/<phone>/winningBalance through a persistent
     * listener, so credits made by updateWithdrawalBalance show up without a reload; a cancelled
     * read shows ₹0.
     */
    private void fetchWithdrawBalance() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String phoneNumber = prefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            withdrawBalanceText.setText("₹0");
            return;
        }
        DatabaseReference userRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        winningBalanceListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double winningBalance = parseBalance(snapshot, "winning balance");
                withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_30s", "Error fetching winning balance: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_3min.this, "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                withdrawBalanceText.setText("₹0");
            }
        });
    }

    /**
     * Same pattern for accountBalance, which placeBet debits; a cancelled read goes to
     * handleFirebaseError, which resets the shown balance to ₹0.00.
     */
    private void fetchUserBalance() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference userRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = userRef.addValueEventListener(new ValueEventListener() {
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
     * Accepts a stored balance as Long, Double or numeric String, so "250.5" becomes 250.5. A
     * missing node, any other type, or a parse failure falls through to the "not found" toast and
     * 0.0; a parse failure shows both the error toast and that one.
     */
    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object balanceObj = snapshot.getValue();
                if (balanceObj instanceof Long) {
                    return ((Long) balanceObj).doubleValue();
                } else if (balanceObj instanceof Double) {
                    return (Double) balanceObj;
                } else if (balanceObj instanceof String) {
                    return Double.parseDouble((String) balanceObj);
                }
            } catch (Exception e) {
                Log.e("MainActivity_3min", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error loading " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0.0;
    }

    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e("MainActivity_3min", "Error " + action + ": " + error.getMessage());
        Toast.makeText(this, "Server error: " + action, Toast.LENGTH_SHORT).show();
        balanceText.setText("₹0.00");
    }

    /**
     * The stake is base × quantity × multiplier, so preset 100, quantity 3 and multiplier 5 give
     * ₹1500. The closed check runs when opening and again on confirm, because the result phase can
     * begin while the dialog is still open.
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
        Button[] multiplierButtons = {
                dialogView.findViewById(R.id.multiplier1),
                dialogView.findViewById(R.id.multiplier5),
                dialogView.findViewById(R.id.multiplier10),
                dialogView.findViewById(R.id.multiplier20),
                dialogView.findViewById(R.id.multiplier50),
                dialogView.findViewById(R.id.multiplier100)
        };
        Button confirmButton = dialogView.findViewById(R.id.confirmBetButton);
        Button cancelButton = dialogView.findViewById(R.id.cancelBetButton);

        titleText.setText("Place Bet on " + option);

        // One-element arrays let the click lambdas change these values, since captured locals must
        // be effectively final. Base starts at 0, so confirming before picking a preset gives 0
        // and the "Invalid bet amount" toast.
        final int[] baseAmount = {0};
        final int[] quantity = {1};
        final int[] multiplier = {1};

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
            // Quantity stays at 1 or more; a press at 1 changes nothing.
            if (quantity[0] > 1) {
                quantity[0]--;
                quantityText.setText(String.valueOf(quantity[0]));
                updateDisplay.run();
            }
        });

        for (Button button : multiplierButtons) {
            button.setOnClickListener(v -> {
                // The multiplier comes from the button label with every "x" removed; a label that
                // still does not parse leaves the previous multiplier in place.
                String text = ((Button) v).getText().toString();
                try {
                    multiplier[0] = Integer.parseInt(text.replace("x", ""));
                    updateDisplay.run();
                } catch (NumberFormatException ignored) {}
            });
        }

        AlertDialog dialog = builder.create();
        confirmButton.setOnClickListener(v -> {
            if (!isBettingOpen || isResultPhase) {
                Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
            int finalBet = baseAmount[0] * quantity[0] * multiplier[0];
            if (finalBet > 0) {
                // The int total widens to placeBet's double; the dialog closes right after the
                // call, before the transaction has finished.
                placeBet(option, finalBet);
                dialog.dismiss();
            } else {
                Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
            }
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Debits accountBalance in a transaction, then records a Pending entry under
     * Accounts/<phone>/3MinBets/<period>/<push id>. The period is copied first so the bet stays
     * with the round open at click time even if the timer rolls over during the asynchronous work.
     */
    private void placeBet(String option, double betAmount) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String phoneNumber = prefs.getString("mobileNumber", "");
        DatabaseReference betRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        final String betPeriod = currentPeriod;

        betRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The handler works on the database's copy of the balance and may run more than
                // once; a missing balance or one below the stake aborts, so 50 against a 100 bet
                // changes nothing and shows the failure toast.
                Double currentBalance = mutableData.getValue(Double.class);
                if (currentBalance == null || currentBalance < betAmount) {
                    return Transaction.abort();
                }
                mutableData.setValue(currentBalance - betAmount);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error == null && committed) {
                    BetEntry bet = new BetEntry(option, betAmount, betPeriod, 0, "Pending");
                    // The bet is written only after the debit commits; if that write fails, the
                    // failure handler adds the stake back with a server-side increment.
                    DatabaseReference userBetsRef = dbRef.child("Accounts").child(phoneNumber).child("3MinBets");
                    userBetsRef.child(betPeriod).push().setValue(bet)
                            .addOnSuccessListener(aVoid -> {
                                Toast.makeText(MainActivity_BigSmallTournament_3min.this,
                                        "Bet placed: ₹" + betAmount + " on " + option,
                                        Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                Log.e("MainActivity_3min", "Error saving bet: " + e.getMessage());
                                betRef.setValue(ServerValue.increment(betAmount));
                                Toast.makeText(MainActivity_BigSmallTournament_3min.this,
                                        "Error saving bet", Toast.LENGTH_SHORT).show();
                            });
                } else {
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this,
                            "Insufficient balance or transaction failed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Derives the open period and time left from the Asia/Kolkata clock, so devices with correct
     * clocks agree on round boundaries without reading shared state. At 14:07:20.300 the cycle
     * offset is 7 % 3 = 1, leaving (3 − 1) × 60 − 20 = 100 s, minus 300 ms, so 99 700 ms in slot
     * 283.
     */
    private void initializeWithLocalTime() {
        TimeZone istTimeZone = TimeZone.getTimeZone("Asia/Kolkata");
        Calendar calendar = Calendar.getInstance(istTimeZone);

        String period = generateCurrentPeriod(calendar);
        currentPeriod = period;
        periodNumber.setText("#" + period);
        // Publishes the period as open in GameState; startCombinedTimer later writes the same node
        // again with the same fields.
        savePeriodToFirebase(period);

        // Enable betting at the start of a new period
        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        bigScreenTimer.setVisibility(View.GONE); // Hide result timer at start

        // Minute, second and millisecond come from the same Calendar instant used for the period
        // id, so the id and the time left describe one moment.
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);

        // Calculate time remaining in the current 3-minute period
        int timeInCycle = minute % 3;
        long remainingSeconds = (3 - timeInCycle) * 60 - second;
        long remainingTimeMillis = (remainingSeconds * 1000) - millis;
        // A remainder of zero or less falls back to a full 180 000 ms in the following period,
        // which is published in place of the computed one.
        if (remainingTimeMillis <= 0) {
            remainingTimeMillis = TOTAL_DURATION;
            period = incrementPeriod(period);
            currentPeriod = period;
            periodNumber.setText("#" + period);
            savePeriodToFirebase(period);
        }

        Log.d("MainActivity_3min", "Local Period: " + period + ", SecondsRemaining: " + remainingSeconds);
        startCombinedTimer(period, remainingTimeMillis);
    }

    /**
     * Counts 3-minute slots from midnight starting at 1: hour × 20 + minute / 3 + 1, zero-padded
     * to four digits after the yyyyMMdd date. At 14:07 that is 280 + 2 + 1 = 283, giving the date
     * then "0283"; 23:59 gives 480, the day's last slot. Fixed width keeps string order equal to
     * time order.
     */
    private String generateCurrentPeriod(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String datePart = dateFormat.format(calendar.getTime());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Integer division groups minutes 0–2, 3–5 and so on into one slot, so 14:06, 14:07 and
        // 14:08 all yield 283.
        int periodInDay = (hour * 20 + (minute / 3)) + 1; // 20 3-minute periods per hour
        if (periodInDay > 480) {
            periodInDay = 1;
            calendar.add(Calendar.DATE, 1);
            datePart = dateFormat.format(calendar.getTime());
        }
        return String.format("%s%04d", datePart, periodInDay);
    }

    /**
     * Resets the round to open, starts a countdown of durationMillis with one-second ticks, and
     * writes the open state to BigSmallGame_3min/GameState. When the countdown ends, it settles
     * the finished period and calls itself with the next id and a full three minutes, so rounds
     * chain without rereading the clock.
     */
    private void startCombinedTimer(String period, long durationMillis) {
        if (timer != null) {
            timer.cancel();
        }

        // Enable betting at the start of a new period
        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        currentPeriod = period;
        periodNumber.setText("#" + period);
        bigScreenTimer.setVisibility(View.GONE); // Hide result timer at start

        timer = new CountDownTimer(durationMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Update main timer with rounded seconds
                long totalSeconds = (millisUntilFinished + 999) / 1000; // Round up to nearest second
                long minutes = (totalSeconds / 60) ;
                long secs = totalSeconds % 60;
                timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, secs));

                // Handle betting closure and result phase during last 5 seconds
                if (millisUntilFinished <= RESULT_START) {
                    // Flags and buttons switch only on the first tick at or under 5 000 ms; later
                    // ticks just copy the main timer's text to the large one.
                    if (!isResultPhase) {
                        isBettingOpen = false;
                        isResultPhase = true;
                        disableBettingButtons();
                        bigScreenTimer.setVisibility(View.VISIBLE); // Show big screen timer
                        Log.d("MainActivity_3min", "Entering result phase for period: " + period);
                    }
                    // Update big screen timer with rounded seconds
                    bigScreenTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, secs));
                }
            }

            public void onFinish() {
                // The final tick may land above zero, so both displays are set to 00:00 here and
                // the large timer is hidden before the next round begins.
                timerText.setText("00:00");
                bigScreenTimer.setText("00:00");
                bigScreenTimer.setVisibility(View.GONE); // Hide result timer after phase ends
                Log.d("MainActivity_3min", "Timer finished for period: " + period);

                // The period comes from the enclosing call, so the round that just ended is the
                // one settled; settlement is asynchronous, so the next timer may already run while
                // it is in flight.
                updatePeriodAndHistory(period);
                String nextPeriod = incrementPeriod(period);
                startCombinedTimer(nextPeriod, TOTAL_DURATION);
            }
        }.start();

        // The countdown runs even without a database; only the GameState write is skipped.
        if (dbRef == null) return;

        // Update global timer state in Firebase
        Map<String, Object> periodData = new HashMap<>();
        periodData.put("currentPeriod", period);
        periodData.put("serverTime", ServerValue.TIMESTAMP);
        periodData.put("isBettingOpen", true);
        periodData.put("isResultPhase", false);
        dbRef.child("BigSmallGame_3min").child("GameState").setValue(periodData)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_3min", "Error saving game state: " + e.getMessage());
                    Toast.makeText(this, "Error saving game state", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Adds one to the 4-digit slot; past 480 it resets to 1 and moves the date one calendar day
     * forward, so a day's "0480" becomes the next date's "0001". A malformed id, shorter than 8
     * characters or with a non-numeric tail, falls back to the period of the current clock.
     */
    private String incrementPeriod(String currentPeriod) {
        try {
            String datePart = currentPeriod.substring(0, 8);
            int periodInDay = Integer.parseInt(currentPeriod.substring(8)) + 1;

            if (periodInDay > 480) {
                periodInDay = 1;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                // Calendar months are zero-based, hence the − 1; the time of day left over from
                // getInstance does not matter because only the date part is formatted.
                cal.set(Integer.parseInt(datePart.substring(0, 4)), Integer.parseInt(datePart.substring(4, 6)) - 1, Integer.parseInt(datePart.substring(6, 8)));
                cal.add(Calendar.DATE, 1);
                datePart = dateFormat.format(cal.getTime());
            }

            return String.format("%s%04d", datePart, periodInDay);
        } catch (Exception e) {
            Log.e("MainActivity_3min", "Error incrementing period", e);
            Toast.makeText(this, "Error incrementing period", Toast.LENGTH_SHORT).show();
            TimeZone istTimeZone = TimeZone.getTimeZone("Asia/Kolkata");
            Calendar calendar = Calendar.getInstance(istTimeZone);
            return generateCurrentPeriod(calendar);
        }
    }

    /**
     * Disables the five colour and size buttons and all ten digits; showBetDialog checks the flags
     * too, because a dialog may already be open.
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
     * Draws a digit from 0 to 9 with equal odds and passes it to saveGameHistory; the digit used
     * for settlement is whatever the History node holds once that transaction completes.
     */
    private void updatePeriodAndHistory(String period) {
        Random random = new Random();
        int randomNumber = random.nextInt(10);

        saveGameHistory(period, randomNumber);
    }

    // Settles this user's bets still Pending under periods before openPeriod, which ended while the screen was closed
    private void settleEndedBets(String openPeriod) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        PendingBets.settleEnded(dbRef.child("Accounts").child(phoneNumber).child("3MinBets"), openPeriod, this::updatePeriodAndHistory);
    }

    /**
     * Reads this user's bets for one period once, rewrites each with its winnings and a Win or
     * Loss status, then credits their total to winningBalance in a single transaction. With result
     * 7, bets of 100 on Big and 50 on "3" give 196 and 0, so 196 is credited.
     */
    private void processBets(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String phoneNumber = prefs.getString("mobileNumber", "");
        DatabaseReference userBetsRef = dbRef.child("Accounts").child(phoneNumber).child("3MinBets").child(period);

        userBetsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double totalWinnings = 0;
                for (DataSnapshot betSnapshot : snapshot.getChildren()) {
                    BetEntry bet = betSnapshot.getValue(BetEntry.class);
                    if (bet == null) continue;

                    // Payouts are based on 98% of the stake, so a 100 stake gives a contract
                    // amount of 98.
                    double contractAmount = bet.amount * 0.98;
                    double winnings = calculateWinnings(bet.option, randomNumber, contractAmount);
                    String status = winnings > 0 ? "Win" : "Loss";

                    bet.winnings = winnings;
                    bet.status = status;
                    // Writing back under the bet's own push key replaces it in place, so the
                    // my-history listener picks up the settled entry.
                    userBetsRef.child(betSnapshot.getKey()).setValue(bet);

                    if (winnings > 0) {
                        totalWinnings += winnings;
                    }
                }

                // Only a positive total triggers a credit, so a period of all losses makes no
                // write to winningBalance.
                if (totalWinnings > 0) {
                    updateWithdrawalBalance(phoneNumber, totalWinnings);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_3min", "Error processing bets: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_3min.this, "Error processing bets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Big wins on 5–9 and Small on 0–4 at 2×; Green pays 2× on 1, 3, 7, 9 and 1.5× on 5; Red pays
     * 2× on 2, 4, 6, 8 and 1.5× on 0; Violet pays 4.5× on 0 or 5; a digit pays 9× on a match. With
     * contract 98, Green on 5 pays 147, Violet on 0 pays 441 and "3" on 3 pays 882. Names match
     * case-insensitively; an unknown non-numeric option pays 0.
     */
    private double calculateWinnings(String option, int randomNumber, double contractAmount) {
        switch (option.toLowerCase()) {
            case "big":
                return randomNumber >= 5 ? contractAmount * 2 : 0;
            case "small":
                return randomNumber <= 4 ? contractAmount * 2 : 0;
            case "green":
                return (randomNumber == 1 || randomNumber == 3 || randomNumber == 7 || randomNumber == 9) ? contractAmount * 2 : (randomNumber == 5 ? contractAmount * 1.5 : 0);
            case "red":
                return (randomNumber == 2 || randomNumber == 4 || randomNumber == 6 || randomNumber == 8) ? contractAmount * 2 : (randomNumber == 0 ? contractAmount * 1.5 : 0);
            case "violet":
                return (randomNumber == 0 || randomNumber == 5) ? contractAmount * 4.5 : 0;
            default:
                try {
                    int betOnNumber = Integer.parseInt(option);
                    return betOnNumber == randomNumber ? contractAmount * 9 : 0;
                } catch (NumberFormatException e) {
                    Log.e("MainActivity_3min", "Invalid number option: " + option, e);
                    return 0;
                }
        }
    }

    /**
     * Adds winnings to winningBalance in a transaction, counting a missing balance as 0, so
     * credits from overlapping settlements add up instead of overwriting each other.
     */
    private void updateWithdrawalBalance(String phoneNumber, double betWinnings) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference withdrawRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        withdrawRef.runTransaction(new Transaction.Handler() {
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
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error == null && committed) {
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this,
                            "Winnings added: ₹" + String.format("%.2f", betWinnings),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("MainActivity_3min", "Error updating withdrawal balance: " + error.getMessage());
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this,
                            "Error updating winnings balance",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the whole GameState node with the period marked open and a server-side timestamp.
     */
    private void savePeriodToFirebase(String period) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> periodData = new HashMap<>();
        periodData.put("currentPeriod", period);
        periodData.put("serverTime", ServerValue.TIMESTAMP);
        periodData.put("isBettingOpen", true);
        periodData.put("isResultPhase", false);
        dbRef.child("BigSmallGame_3min").child("GameState").setValue(periodData)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_3min", "Error saving period: " + e.getMessage());
                    Toast.makeText(this, "Error saving period", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Stores one result per period: the transaction writes the entry only when the node is empty,
     * so if a result is already there, that digit stands and this call's random digit is dropped.
     */
    private void saveGameHistory(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference historyRef = dbRef.child("BigSmallGame_3min").child("History").child(period);
        GameHistoryEntry entry = new GameHistoryEntry(period, randomNumber);
        historyRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(entry);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // Settlement reads the digit back from the committed snapshot instead of using the
                // local draw, so every caller settling this period uses the same result.
                GameHistoryEntry saved = snapshot != null ? snapshot.getValue(GameHistoryEntry.class) : null;
                if (error == null && committed && saved != null) {
                    Log.d("MainActivity_3min", "Game history saved for period: " + period);
                    processBets(period, saved.randomNumber);
                } else {
                    Log.e("MainActivity_3min", "Error saving game history: " + (error != null ? error.getMessage() : "not committed"));
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this, "Error saving game history", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Swaps the list adapter and reattaches the listener, which refills the list from History.
     */
    private void showGameHistory() {
        historyRecyclerView.setAdapter(gameHistoryAdapter);
        if (dbRef != null) fetchGameHistory();
        else Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps to the bet adapter and reattaches the listener for this user's 3MinBets node.
     */
    private void showMyHistory() {
        historyRecyclerView.setAdapter(myHistoryAdapter);
        if (dbRef != null) fetchMyHistory();
        else Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes any earlier History listener before adding a new one, so switching tabs repeatedly
     * does not stack listeners that each rebuild the list.
     */
    private void fetchGameHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference historyRef = dbRef.child("BigSmallGame_3min").child("History");
        if (gameHistoryListener != null) {
            historyRef.removeEventListener(gameHistoryListener);
        }
        gameHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                gameHistoryList.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    GameHistoryEntry entry = child.getValue(GameHistoryEntry.class);
                    if (entry != null) gameHistoryList.add(entry);
                }
                // Newest first by period string, which matches time order because the slot is
                // zero-padded: "0099" sorts before "0100".
                Collections.sort(gameHistoryList, (e1, e2) -> e2.periodNumber.compareTo(e1.periodNumber));
                gameHistoryAdapter.notifyDataSetChanged();
                if (gameHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this, "No game history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_3min", "Error fetching game history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_3min.this, "Error fetching game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Flattens 3MinBets/<period>/<push id> into one list covering all periods, replacing any
     * earlier listener the same way as fetchGameHistory.
     */
    private void fetchMyHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String phoneNumber = prefs.getString("mobileNumber", "");
        DatabaseReference historyRef = dbRef.child("Accounts").child(phoneNumber).child("3MinBets");
        if (myHistoryListener != null) {
            historyRef.removeEventListener(myHistoryListener);
        }
        myHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                myHistoryList.clear();
                for (DataSnapshot periodSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot betSnapshot : periodSnapshot.getChildren()) {
                        BetEntry entry = betSnapshot.getValue(BetEntry.class);
                        if (entry != null) myHistoryList.add(entry);
                    }
                }
                // Newest period first; Collections.sort is stable, so bets within one period keep
                // the order the database returned them in.
                Collections.sort(myHistoryList, (b1, b2) -> b2.periodNumber.compareTo(b1.periodNumber));
                myHistoryAdapter.notifyDataSetChanged();
                if (myHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_3min.this, "No betting history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_3min", "Error fetching betting history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_3min.this, "Error fetching betting history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always leaves the game: to LoginActivity when no phone number is stored, otherwise to
     * HomeActivity, clearing activities above the target.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String phoneNumber = prefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Intent intent = new Intent(MainActivity_BigSmallTournament_3min.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(MainActivity_BigSmallTournament_3min.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Captured before the clock is reread, so a change of id shows that the paused round's
        // timer was cancelled in onPause before its onFinish ran; that round is settled here
        // instead.
        String pausedPeriod = currentPeriod;
        initializeWithLocalTime();
        if (pausedPeriod != null && !pausedPeriod.equals(currentPeriod)) {
            updatePeriodAndHistory(pausedPeriod);
        }
    }

    /**
     * Stops the countdown while the screen is hidden; onResume restarts it from the clock.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) timer.cancel();
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_3min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Detaches each stored listener from the same path it was added on, rebuilding the path from
     * the saved phone number, then cancels the timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("accountBalance").removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("winningBalance").removeEventListener(winningBalanceListener);
        }
        if (gameHistoryListener != null) {
            dbRef.child("BigSmallGame_3min").child("History").removeEventListener(gameHistoryListener);
        }
        if (myHistoryListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("3MinBets").removeEventListener(myHistoryListener);
        }
        if (timer != null) timer.cancel();
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_3min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Result record stored at BigSmallGame_3min/History/<period>; the public fields and empty
     * constructor let Firebase map it to and from the database.
     */
    public static class GameHistoryEntry {
        public String periodNumber;
        public int randomNumber;

        public GameHistoryEntry() {
        }

        public GameHistoryEntry(String periodNumber, int randomNumber) {
            this.periodNumber = periodNumber;
            this.randomNumber = randomNumber;
        }
    }

    /**
     * One bet as stored under 3MinBets/<period>; it starts as "Pending" with winnings 0, and
     * processBets sets "Win" or "Loss" along with the computed payout.
     */
    public static class BetEntry {
        public String option;
        public double amount;
        public String periodNumber;
        public double winnings;
        public String status;

        public BetEntry() {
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
