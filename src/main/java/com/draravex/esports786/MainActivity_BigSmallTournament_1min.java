/*
 * Runs a one-minute betting round screen on top of Firebase Realtime Database. After a stored
 * mobile number is found, it subscribes to the user's deposit and winning balances and to the
 * shared History node, then derives the current period from the Asia/Kolkata clock and starts a
 * CountDownTimer that closes betting in the last five seconds. When a period ends, a random digit
 * is stored once per period under History through a transaction, and this user's bets for that
 * period are settled from the stored digit. The timer is then chained to the next period. Bets are
 * charged to accountBalance by transaction and kept under Accounts/<mobile>/1MinBets/<period>, and
 * wins are added to winningBalance. The isBettingOpen and isResultPhase flags are shared by the
 * timer and the bet dialog and decide whether a bet may be placed.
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

import com.draravex.esports786.Adapters.GameHistoryAdapter_1min;
import com.draravex.esports786.Adapters.MyHistoryAdapter_1min;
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
 * Activity for the 60-second game; the 30s, 3min, 5min and 10min screens are reached through the
 * radio group and replace this one.
 */
public class MainActivity_BigSmallTournament_1min extends AppCompatActivity {

    /**
     * SharedPreferences file holding "mobileNumber", which identifies the account node for every
     * database path, and the saved radio choice.
     */
    private static final String PREF_NAME = "accountPref";
    private static final String PREF_RADIO_SELECTION = "radio_selection";
    /**
     * Full length of a period in milliseconds; each timer after the first one runs for exactly
     * this long.
     */
    private static final long TOTAL_DURATION = 60000L; // 1 minute
    /**
     * Compared against millisUntilFinished: once 5000 ms or less remain, the period enters its
     * result phase and betting closes.
     */
    private static final long RESULT_START = 5000L; // last 5 seconds of the period

    private ImageButton backButton;
    private TextView balanceText, periodNumber, timerText, bigScreenTimer, withdrawBalanceText;
    private Button greenButton, violetButton, redButton, bigButton, smallButton;
    private Button gameHistoryButton, myHistoryButton;
    /**
     * Indexed by digit, so numberButtons[i] places a bet on the option String.valueOf(i).
     */
    private ImageView[] numberButtons;
    private RecyclerView historyRecyclerView;
    private RadioGroup timePeriodGroup;
    private LinearLayout withdrawLayout;
    private ImageView withdrawIcon;

    /**
     * Both lists are cleared and refilled in place by the history listeners, so the adapters built
     * on them in onCreate keep seeing current data.
     */
    private List<GameHistoryEntry> gameHistoryList;
    private List<BetEntry> myHistoryList;
    private GameHistoryAdapter_1min gameHistoryAdapter;
    private MyHistoryAdapter_1min myHistoryAdapter;

    /**
     * Root reference; it stays null only if initialisation threw, and in that case onCreate
     * finishes before anything else uses it.
     */
    private DatabaseReference dbRef; // Firebase Database reference
    private ValueEventListener gameStateListener;
    /**
     * Kept so onDestroy can detach each live listener from the same path it was attached to.
     */
    private ValueEventListener accountBalanceListener, winningBalanceListener, gameHistoryListener, myHistoryListener;

    /**
     * Only one timer runs at a time: startCombinedTimer cancels the previous one before creating
     * the next.
     */
    private CountDownTimer timer;
    /**
     * Written by the timer and read by showBetDialog and the confirm button; betting is allowed
     * only while this is true and isResultPhase is false.
     */
    private boolean isBettingOpen = true;
    private boolean isResultPhase = false;
    /**
     * Period id: eight date digits followed by a zero-padded four-digit minute counter from 0001
     * to 1440.
     */
    private String currentPeriod;
    private SharedPreferences accountPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_big_small_tournament);

        // Initialize Firebase safely
        try {
            // Firebase setup is wrapped in a try block. On failure the activity finishes and
            // returns, so no listener or timer is ever set up with a null dbRef.
            FirebaseApp.initializeApp(this); // Ensure Firebase is initialized
            dbRef = FirebaseDatabase.getInstance().getReference(); // Initialize dbRef at root
        } catch (Exception e) {
            Log.e("MainActivity_1min", "Firebase initialization failed: ", e);
            Toast.makeText(this, "Failed to connect to server. Please try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize SharedPreferences
        accountPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Initialize views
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
        bigScreenTimer = findViewById(R.id.countdownText); // Center timer
        withdrawLayout = findViewById(R.id.withdrawLayout);
        withdrawIcon = findViewById(R.id.withdrawIcon);
        withdrawBalanceText = findViewById(R.id.withdrawBalanceText);

        // Withdraw functionality (placeholder)
        withdrawLayout.setOnClickListener(v -> {
            Toast.makeText(this, "Withdraw feature coming soon!", Toast.LENGTH_SHORT).show();
        });

        // Number buttons array
        numberButtons = new ImageView[]{
                findViewById(R.id.number0),
                findViewById(R.id.number1),
                findViewById(R.id.number2),
                findViewById(R.id.number3),
                findViewById(R.id.number4),
                findViewById(R.id.number5),
                findViewById(R.id.number6),
                findViewById(R.id.number7),
                findViewById(R.id.number8),
                findViewById(R.id.number9)
        };

        // Initialize RecyclerView
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Lists and adapters are created once; the recycler starts on game history, and the two
        // toggle buttons swap adapters later.
        gameHistoryList = new ArrayList<>();
        myHistoryList = new ArrayList<>();
        gameHistoryAdapter = new GameHistoryAdapter_1min(gameHistoryList);
        myHistoryAdapter = new MyHistoryAdapter_1min(myHistoryList);
        historyRecyclerView.setAdapter(gameHistoryAdapter);

        // Fetch game history initially (only if dbRef is not null)
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }

        // Load saved radio selection
        int savedRadioId = accountPrefs.getInt(PREF_RADIO_SELECTION, R.id.time60s);
        timePeriodGroup.check(savedRadioId);

        // Back button
        backButton.setOnClickListener(v -> {
            // Only a logged-in user is sent to HomeActivity; the screen finishes either way.
            String mobile = accountPrefs.getString("mobileNumber", "");
            if (!mobile.isEmpty()) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        });

        // History toggle listeners
        gameHistoryButton.setOnClickListener(v -> showGameHistory());
        myHistoryButton.setOnClickListener(v -> showMyHistory());

        // Betting listeners
        greenButton.setOnClickListener(v -> showBetDialog("Green"));
        violetButton.setOnClickListener(v -> showBetDialog("Violet"));
        redButton.setOnClickListener(v -> showBetDialog("Red"));
        bigButton.setOnClickListener(v -> showBetDialog("Big"));
        smallButton.setOnClickListener(v -> showBetDialog("Small"));

        // Number button listeners
        for (int i = 0; i < numberButtons.length; i++) {
            // Copied into a final local so each lambda captures its own digit; the strings "0" to
            // "9" reach the numeric default branch of calculateWinnings.
            final int number = i;
            numberButtons[i].setOnClickListener(v -> showBetDialog(String.valueOf(number)));
        }

        // RadioGroup listener for time period navigation
        timePeriodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // A checkedId of -1 means the selection was cleared, so nothing is saved or opened.
            if (checkedId == -1) return;

            // Saved before the branch, so choosing 60s is also remembered even though it opens
            // nothing.
            accountPrefs.edit().putInt(PREF_RADIO_SELECTION, checkedId).apply();

            Intent newIntent = null;
            // 60 seconds is this screen, so selecting it keeps the current activity.
            if (checkedId == R.id.time60s) {
                return;
            } else if (checkedId == R.id.time30s) {
                newIntent = new Intent(this, MainActivity_BigSmallTournament_30s.class);
            } else if (checkedId == R.id.time180s) {
                newIntent = new Intent(this, MainActivity_BigSmallTournament_3min.class);
            } else if (checkedId == R.id.time300s) {
                newIntent = new Intent(this, MainActivity_BigSmallTournament_5min.class);
            } else if (checkedId == R.id.time600s) {
                newIntent = new Intent(this, MainActivity_BigSmallTournament_10min.class);
            }

            if (newIntent != null) {
                // The chosen screen is started and this one finishes, so the back stack does not
                // hold both game screens.
                startActivity(newIntent);
                finish();
            }
        });

        // Check authentication
        checkAuthentication();
    }

    /**
     * Without a stored mobile number the user is sent to LoginActivity. Otherwise the balance
     * listeners, the period timer and the settlement of older bets are started.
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
            // Runs after initializeWithLocalTime because that call sets currentPeriod; bets under
            // earlier periods still marked Pending are settled by PendingBets through
            // updatePeriodAndHistory.
            settleEndedBets(currentPeriod);

            // Fetch and display winning balance
            fetchWithdrawBalance();
        }
    }

    /**
     * Attaches a live listener to winningBalance, so the withdraw label refreshes on every change,
     * including credits from updateWithdrawalBalance.
     */
    private void fetchWithdrawBalance() {
        String mobile = accountPrefs.getString("mobileNumber", "");

        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            withdrawBalanceText.setText("\u20b90");
            return;
        }

        // The listener is stored so onDestroy can remove it from the same path.
        winningBalanceListener = dbRef.child("Accounts").child(mobile).child("winningBalance")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        double winningBalance = parseBalance(snapshot, "winning balance");
                        withdrawBalanceText.setText(String.format("\u20b9%.2f", winningBalance));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("MainActivity_30s", "Error fetching winning balance: " + error.getMessage());
                        Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                        withdrawBalanceText.setText("\u20b90");
                    }
                });
    }

    // Fetch user balance
    private void fetchUserBalance() {
        // Same pattern as fetchWithdrawBalance, but for the deposit balance shown in balanceText,
        // which placeBet's transaction lowers.
        String mobile = accountPrefs.getString("mobileNumber", "");

        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        accountBalanceListener = dbRef.child("Accounts").child(mobile).child("accountBalance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double balance = parseBalance(snapshot, "account balance");
                balanceText.setText(String.format("\u20b9%.2f", balance));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                handleFirebaseError("fetching account balance", error);
            }
        });
    }

    /**
     * Realtime Database returns whole numbers as Long and decimals as Double, so both are widened
     * here, and numeric strings are parsed. For example, a stored 150 arrives as Long 150 and
     * becomes 150.0. A missing node, another value type or an unparseable string falls through to
     * the "not found" toast and 0. A parse error shows both toasts.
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
                Log.e("MainActivity_1min", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error loading " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        Toast.makeText(this, balanceType + " not found", Toast.LENGTH_SHORT).show();
        return 0;
    }

    /**
     * Used for a cancelled balance read; the label is reset to zero so a stale amount is not left
     * on screen.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e("MainActivity_1min", "Error " + action + ": " + error.getMessage());
        Toast.makeText(this, "Server error: " + action, Toast.LENGTH_SHORT).show();
        balanceText.setText("\u20b90.00");
    }

    private void showBetDialog(String option) {
        // Checked before building the dialog so no dialog opens during the result phase.
        if (!isBettingOpen || isResultPhase) {
            Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_custom_bet, null);
        builder.setView(dialogView);

        TextView betTitle = dialogView.findViewById(R.id.betTitle);
        TextView betAmountDisplay = dialogView.findViewById(R.id.betAmountDisplay);
        TextView quantityText = dialogView.findViewById(R.id.quantityText);
        Button preset1 = dialogView.findViewById(R.id.preset1);
        Button preset10 = dialogView.findViewById(R.id.preset10);
        Button preset100 = dialogView.findViewById(R.id.preset100);
        Button preset1000 = dialogView.findViewById(R.id.preset1000);
        Button increaseQuantity = dialogView.findViewById(R.id.increaseQuantity);
        Button decreaseQuantity = dialogView.findViewById(R.id.decreaseQuantity);
        int[] multiplierIds = {
                R.id.multiplier1, R.id.multiplier5, R.id.multiplier10,
                R.id.multiplier20, R.id.multiplier50, R.id.multiplier100
        };
        Button confirmBetButton = dialogView.findViewById(R.id.confirmBetButton);
        Button cancelBetButton = dialogView.findViewById(R.id.cancelBetButton);

        betTitle.setText("Place Bet on " + option);

        // One-element arrays let the click lambdas below change these values. The base starts at
        // 0, so confirm is rejected until a preset is picked.
        final int[] baseAmount = {0};
        final int[] quantity = {1};
        final int[] multiplier = {1};

        Runnable updateDisplay = () -> {
            // Total is base times quantity times multiplier. For example, preset 10, quantity 3
            // and multiplier x5 gives 10*3*5 = 150.
            int totalAmount = baseAmount[0] * quantity[0] * multiplier[0];
            betAmountDisplay.setText("\u20b9" + totalAmount);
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
            // Quantity never goes below 1.
            if (quantity[0] > 1) {
                quantity[0]--;
                quantityText.setText(String.valueOf(quantity[0]));
                updateDisplay.run();
            }
        });

        for (int id : multiplierIds) {
            Button multiplierButton = dialogView.findViewById(id);
            multiplierButton.setOnClickListener(v -> {
                // The multiplier is read from the button label with "x" removed, so "x20" becomes
                // 20. A label that still fails to parse leaves the previous multiplier in place.
                String multiplierStr = ((Button) v).getText().toString();
                try {
                    multiplier[0] = Integer.parseInt(multiplierStr.replace("x", ""));
                    updateDisplay.run();
                } catch (NumberFormatException e) {
                    // Ignore invalid multiplier
                }
            });
        }

        AlertDialog dialog = builder.create();

        confirmBetButton.setOnClickListener(v -> {
            // Checked again because the period can enter its result phase while the dialog is
            // open.
            if (!isBettingOpen || isResultPhase) {
                Toast.makeText(this, "Betting is closed for this period", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
            int finalAmount = baseAmount[0] * quantity[0] * multiplier[0];
            // Catches the case where no preset was chosen and the product is still 0.
            if (finalAmount <= 0) {
                Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                return;
            }
            // The int total widens to double for placeBet.
            placeBet(option, finalAmount);
            dialog.dismiss();
        });

        cancelBetButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Deducts the stake from accountBalance inside a transaction, then records the bet. If that
     * record fails, the stake is given back with a server-side increment.
     */
    private void placeBet(String option, double betAmount) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = accountPrefs.getString("mobileNumber", "");
        DatabaseReference accountRef = dbRef.child("Accounts").child(mobile);
        // Captured before the asynchronous work so the bet is filed under the period open at tap
        // time, even if the timer moves currentPeriod on before the transaction completes.
        final String betPeriod = currentPeriod;

        // Check balance and deduct
        accountRef.child("accountBalance").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The balance node is read as Double; a missing node gives null and aborts, as
                // does a balance below the stake. For example, 200 with a 150 bet commits 50,
                // while a 250 bet aborts.
                Double balance = mutableData.getValue(Double.class);
                if (balance == null || balance < betAmount) {
                    return Transaction.abort(); // Insufficient balance
                }
                mutableData.setValue(balance - betAmount);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error != null || !committed) {
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Insufficient balance or transaction failed", Toast.LENGTH_SHORT).show();
                } else {
                    // Save bet to Firebase
                    BetEntry betEntry = new BetEntry(option, betAmount, betPeriod, 0.0, "Pending");
                    // push() gives each bet its own key, so several bets in one period are stored
                    // side by side under the period node.
                    dbRef.child("Accounts").child(mobile).child("1MinBets").child(betPeriod).push().setValue(betEntry)
                            .addOnSuccessListener(aVoid -> {
                                Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Bet placed: \u20b9" + betAmount + " on " + option, Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                Log.e("MainActivity_1min", "Error saving bet: " + e.getMessage());
                                // Refund of the already deducted stake; ServerValue.increment adds
                                // on the server without reading the current value.
                                accountRef.child("accountBalance").setValue(ServerValue.increment(betAmount));
                                Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error saving bet", Toast.LENGTH_SHORT).show();
                            });
                }
            }
        });
    }

    /**
     * Derives the period from the Asia/Kolkata clock and starts a timer for the rest of the
     * current minute. It is called at start and on every resume, so a paused screen snaps back to
     * wall-clock time.
     */
    private void initializeWithLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        String localPeriod = generateCurrentPeriod(calendar);
        currentPeriod = localPeriod;
        periodNumber.setText("#" + currentPeriod);

        // Save initial period to Firebase
        savePeriodToFirebase(currentPeriod);

        // Reset betting state
        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();
        bigScreenTimer.setVisibility(View.GONE);

        // Calculate time remaining in the current minute
        int seconds = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        // Milliseconds left in this minute. For example, at 42 s and 300 ms it gives
        // (60-42)*1000-300 = 17700.
        long timeRemaining = (60 - seconds) * 1000L - millis; // Time until next minute
        if (timeRemaining <= 0) {
            timeRemaining = TOTAL_DURATION; // If very close to next minute, set full duration
            localPeriod = incrementPeriod(localPeriod); // Move to next period
            currentPeriod = localPeriod;
            periodNumber.setText("#" + currentPeriod);
            savePeriodToFirebase(currentPeriod);
        }

        Log.d("MainActivity_1min", "Local Period: " + localPeriod + ", SecondsRemaining: " + (60 - seconds));

        startCombinedTimer(localPeriod, timeRemaining);
    }

    /**
     * The counter is minutes since midnight plus one. For example, 13:05 gives 13*60+5+1 = 786, so
     * the id is the date digits followed by 0786. 00:00 gives 0001 and 23:59 gives 1440.
     */
    private String generateCurrentPeriod(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String currentDate = sdf.format(calendar.getTime());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int minutesSinceMidnight = hour * 60 + minute;
        int periodCounter = minutesSinceMidnight + 1; // Continuous 1-1440 counter

        if (periodCounter > 1440) {
            periodCounter = 1;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            currentDate = sdf.format(calendar.getTime());
        }

        // The four-digit padding keeps every id the same length, which lets the history lists sort
        // ids as strings.
        return String.format("%s%04d", currentDate, periodCounter);
    }

    /**
     * Resets the flags and buttons for a fresh period, then runs a one-second countdown. A
     * finished countdown settles this period and calls this method again for the next one.
     */
    private void startCombinedTimer(String period, long timeRemaining) {
        if (timer != null) timer.cancel();

        // Reset betting state
        isBettingOpen = true;
        isResultPhase = false;
        enableBettingButtons();

        // Update period display
        currentPeriod = period;
        periodNumber.setText("#" + currentPeriod);
        bigScreenTimer.setVisibility(View.GONE);

        timer = new CountDownTimer(timeRemaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 17700 ms shows 18 seconds; rounding down would show 00:00 for most
                // of the last second.
                long seconds = (millisUntilFinished + 999) / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;

                timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                if (millisUntilFinished <= RESULT_START) {
                    // The guard makes the switch into the result phase happen once per period,
                    // while the big timer text still updates on every tick.
                    if (!isResultPhase) {
                        isBettingOpen = false;
                        isResultPhase = true;
                        disableBettingButtons();
                        bigScreenTimer.setVisibility(View.VISIBLE);
                        Log.d("MainActivity_1min", "Entering result phase for period: " + period);
                    }
                    bigScreenTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("00:00");
                bigScreenTimer.setText("00:00");
                bigScreenTimer.setVisibility(View.GONE);
                Log.d("MainActivity_1min", "Timer finished for period: " + period);
                // Settlement starts here and runs asynchronously; the next timer starts at once
                // without waiting for it.
                updatePeriodAndHistory(period);
                // The next period comes from incrementing the id, not from the clock, so
                // consecutive timers produce consecutive ids.
                String nextPeriod = incrementPeriod(period);
                startCombinedTimer(nextPeriod, TOTAL_DURATION);
            }
        }.start();

        if (dbRef == null) return;

        // Publishes the new period as open; ServerValue.TIMESTAMP is filled with the server's time
        // on write.
        HashMap<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true);
        gameState.put("isResultPhase", false);

        dbRef.child("BigSmallGame_1min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_1min", "Error saving game state: " + e.getMessage());
                    Toast.makeText(this, "Error saving game state", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Adds one to the four-digit counter. 1440 wraps to 0001 with the date part moved one day
     * forward by the calendar, so month and year ends roll over correctly.
     */
    private String incrementPeriod(String currentPeriod) {
        try {
            String datePart = currentPeriod.substring(0, 8);
            int counter = Integer.parseInt(currentPeriod.substring(8));

            counter++;
            if (counter > 1440) {
                counter = 1;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                // The Calendar month is zero-based, hence the -1. The time fields keep their
                // current values, which does not affect the formatted date.
                calendar.set(Integer.parseInt(datePart.substring(0, 4)),
                        Integer.parseInt(datePart.substring(4, 6)) - 1,
                        Integer.parseInt(datePart.substring(6, 8)));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                datePart = sdf.format(calendar.getTime());
            }

            return String.format("%s%04d", datePart, counter);
        } catch (Exception e) {
            Log.e("MainActivity_1min", "Error incrementing period", e);
            Toast.makeText(this, "Error incrementing period", Toast.LENGTH_SHORT).show();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            return generateCurrentPeriod(calendar);
        }
    }

    /**
     * Disables all five colour and size buttons and all ten digit buttons; showBetDialog checks
     * the flags as well.
     */
    private void disableBettingButtons() {
        greenButton.setEnabled(false);
        violetButton.setEnabled(false);
        redButton.setEnabled(false);
        bigButton.setEnabled(false);
        smallButton.setEnabled(false);
        for (ImageView btn : numberButtons) {
            btn.setEnabled(false);
        }
    }

    private void enableBettingButtons() {
        greenButton.setEnabled(true);
        violetButton.setEnabled(true);
        redButton.setEnabled(true);
        bigButton.setEnabled(true);
        smallButton.setEnabled(true);
        for (ImageView btn : numberButtons) {
            btn.setEnabled(true);
        }
    }

    /**
     * Draws a digit from 0 to 9 inclusive for the period and hands it to saveGameHistory, which
     * settles bets once the result is stored. It is also used by onResume and as the PendingBets
     * callback.
     */
    private void updatePeriodAndHistory(String period) {
        Random random = new Random();
        int randomNumber = random.nextInt(10);

        saveGameHistory(period, randomNumber);
    }

    // Settles this user's bets still Pending under periods before openPeriod, which ended while the screen was closed
    private void settleEndedBets(String openPeriod) {
        String mobile = accountPrefs.getString("mobileNumber", "");
        PendingBets.settleEnded(dbRef.child("Accounts").child(mobile).child("1MinBets"), openPeriod, this::updatePeriodAndHistory);
    }

    /**
     * Reads this user's bets for one period once, scores each against the drawn digit, writes each
     * bet back with its result and credits the summed wins in one transaction.
     */
    private void processBets(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = accountPrefs.getString("mobileNumber", "");

        // Only process bets for this user under Accounts -> 1MinBets
        DatabaseReference userBetsRef = dbRef.child("Accounts").child(mobile).child("1MinBets").child(period);

        userBetsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double totalWinnings = 0;

                for (DataSnapshot betSnap : snapshot.getChildren()) {
                    BetEntry bet = betSnap.getValue(BetEntry.class);
                    if (bet == null) continue;

                    // A 2% charge comes off each stake before scoring. For example, a 100 stake is
                    // scored as 98.
                    double totalWithCharge = bet.amount * 0.98;
                    double winnings = calculateWinnings(bet.option, randomNumber, totalWithCharge);
                    String status = (winnings > 0) ? "Win" : "Loss";

                    // Update bet result
                    bet.winnings = winnings;
                    bet.status = status;

                    // Save updated bet back to Firebase inside user node
                    userBetsRef.child(betSnap.getKey()).setValue(bet);

                    if (winnings > 0) {
                        totalWinnings += winnings;
                    }
                }

                // Update winning balance if user has wins
                if (totalWinnings > 0) {
                    updateWithdrawalBalance(mobile, totalWinnings);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_1min", "Error processing bets: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error processing bets", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Payout table on the charged stake. Green pays x2 on 1, 3, 7 and 9 and x1.5 on 5; red pays x2
     * on 2, 4, 6 and 8 and x1.5 on 0; violet pays x4.5 on 0 or 5; big pays x2 on 5 to 9; small
     * pays x2 on 0 to 4; an exact digit pays x9. For example, 98 on "7" with a 7 drawn returns
     * 882.
     */
    private double calculateWinnings(String option, int randomNumber, double totalAmount) {
        double credit = totalAmount * 9;

        // Lowercasing lets the capitalised option names from the buttons match these cases.
        switch (option.toLowerCase()) {
            case "green":
                if (randomNumber == 1 || randomNumber == 3 || randomNumber == 7 || randomNumber == 9)
                    return totalAmount * 2;
                else if (randomNumber == 5)
                    return totalAmount * 1.5;
                break;
            case "red":
                if (randomNumber == 2 || randomNumber == 4 || randomNumber == 6 || randomNumber == 8)
                    return totalAmount * 2;
                else if (randomNumber == 0)
                    return totalAmount * 1.5;
                break;
            case "violet":
                if (randomNumber == 0 || randomNumber == 5) return totalAmount * 4.5;
                break;
            case "big":
                if (randomNumber >= 5) return totalAmount * 2;
                break;
            case "small":
                if (randomNumber <= 4) return totalAmount * 2;
                break;
            default:
                // Any option that is not a colour or size is treated as a digit; a non-numeric one
                // is logged and scores 0.
                try {
                    int selectedNumber = Integer.parseInt(option);
                    if (selectedNumber == randomNumber) return credit;
                } catch (NumberFormatException e) {
                    Log.e("MainActivity_1min", "Invalid number option: " + option, e);
                }
                break;
        }
        return 0;
    }

    /**
     * Adds a period's winnings to winningBalance inside a transaction, treating a missing node as
     * 0. For example, an empty balance and 196 in wins commits 196.
     */
    private void updateWithdrawalBalance(String mobile, double betWinnings) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection failed", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference winningBalanceRef = dbRef.child("Accounts").child(mobile).child("winningBalance");
        winningBalanceRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Double currentBalance = currentData.getValue(Double.class);
                if (currentBalance == null) {
                    currentBalance = 0.0;
                }
                currentData.setValue(currentBalance + betWinnings);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error != null || !committed) {
                    Log.e("MainActivity_1min", "Error updating withdrawal balance: " + error.getMessage());
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error updating winnings balance", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Winnings added: \u20b9" + String.format("%.2f", betWinnings), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Overwrites the whole GameState node with the given period marked open and not in its result
     * phase. startCombinedTimer writes the same shape.
     */
    private void savePeriodToFirebase(String period) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> gameState = new HashMap<>();
        gameState.put("currentPeriod", period);
        gameState.put("serverTime", ServerValue.TIMESTAMP);
        gameState.put("isBettingOpen", true); // Initially open
        gameState.put("isResultPhase", false); // Initially not in result phase

        dbRef.child("BigSmallGame_1min").child("GameState").setValue(gameState)
                .addOnFailureListener(e -> {
                    Log.e("MainActivity_1min", "Error saving period: " + e.getMessage());
                    Toast.makeText(this, "Error saving period", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Stores the drawn digit under History/<period> only if that period has no entry yet. Once the
     * transaction commits, bets are settled with the digit actually stored.
     */
    private void saveGameHistory(String period, int randomNumber) {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference historyRef = dbRef.child("BigSmallGame_1min").child("History").child(period);
        GameHistoryEntry entry = new GameHistoryEntry(period, randomNumber);

        historyRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // If a result already exists, for example one written by another device for the
                // same period, it is kept unchanged and the locally drawn digit is discarded.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(entry);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                GameHistoryEntry saved = snapshot != null ? snapshot.getValue(GameHistoryEntry.class) : null;
                if (error == null && committed && saved != null) {
                    Log.d("MainActivity_1min", "Game history saved for period: " + period);
                    // Uses saved.randomNumber from the committed snapshot rather than the local
                    // draw, so settlement always matches the stored history.
                    processBets(period, saved.randomNumber);
                } else {
                    Log.e("MainActivity_1min", "Error saving game history: " + (error != null ? error.getMessage() : "not committed"));
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error saving game history", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Toggle to Game History
    private void showGameHistory() {
        // Swaps the adapter and re-subscribes; fetchGameHistory replaces any earlier listener, so
        // repeated taps do not stack listeners.
        historyRecyclerView.setAdapter(gameHistoryAdapter);
        if (dbRef != null) {
            fetchGameHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    // Toggle to My History
    private void showMyHistory() {
        // Same toggle for the user's own bets, backed by fetchMyHistory.
        historyRecyclerView.setAdapter(myHistoryAdapter);
        if (dbRef != null) {
            fetchMyHistory();
        } else {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps gameHistoryList in step with every History entry through a live listener, rebuilding
     * and re-sorting the whole list on each change.
     */
    private void fetchGameHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference historyRef = dbRef.child("BigSmallGame_1min").child("History");
        // The old listener is removed first so only one listener feeds the list at a time.
        if (gameHistoryListener != null) {
            historyRef.removeEventListener(gameHistoryListener);
        }

        gameHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                gameHistoryList.clear();

                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    GameHistoryEntry entry = postSnapshot.getValue(GameHistoryEntry.class);
                    if (entry != null) {
                        gameHistoryList.add(entry);
                    }
                }

                // Because ids are fixed-width date digits plus a four-digit counter, reverse
                // string order is newest-first order.
                Collections.sort(gameHistoryList, (entry1, entry2) ->
                        entry2.periodNumber.compareTo(entry1.periodNumber)); // Newest first

                gameHistoryAdapter.notifyDataSetChanged();

                if (gameHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "No game history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_1min", "Error fetching game history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error fetching game history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bets are nested two levels deep, period and then push key, so both levels are walked to
     * flatten them into one list.
     */
    private void fetchMyHistory() {
        if (dbRef == null) {
            Toast.makeText(this, "Server connection unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = accountPrefs.getString("mobileNumber", "");
        DatabaseReference historyRef = dbRef.child("Accounts").child(mobile).child("1MinBets");
        if (myHistoryListener != null) {
            historyRef.removeEventListener(myHistoryListener);
        }

        myHistoryListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                myHistoryList.clear();

                for (DataSnapshot periodSnap : snapshot.getChildren()) {
                    for (DataSnapshot betSnap : periodSnap.getChildren()) {
                        BetEntry bet = betSnap.getValue(BetEntry.class);
                        if (bet != null) {
                            myHistoryList.add(bet);
                        }
                    }
                }

                // Sorted newest period first by the same fixed-width string comparison; bets
                // within one period keep no set order.
                Collections.sort(myHistoryList, (bet1, bet2) ->
                        bet2.periodNumber.compareTo(bet1.periodNumber)); // Newest first

                myHistoryAdapter.notifyDataSetChanged();

                if (myHistoryList.isEmpty()) {
                    Toast.makeText(MainActivity_BigSmallTournament_1min.this, "No betting history available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("MainActivity_1min", "Error fetching betting history: " + error.getMessage());
                Toast.makeText(MainActivity_BigSmallTournament_1min.this, "Error fetching betting history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving the game goes to HomeActivity for a logged-in user or to LoginActivity
        // otherwise, clearing activities above it, and this screen finishes.
        String mobile = accountPrefs.getString("mobileNumber", "");
        if (mobile.isEmpty()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        } else {
            Intent newIntent = new Intent(this, HomeActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The period open before the pause is remembered so it can be compared after the resync.
        String pausedPeriod = currentPeriod;
        // Resync the period and timer with the local clock
        initializeWithLocalTime();
        // A changed period means the paused one ended off-screen, so its result is drawn and its
        // bets settled here. Only that one period is handled by this check.
        if (pausedPeriod != null && !pausedPeriod.equals(currentPeriod)) {
            updatePeriodAndHistory(pausedPeriod);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled while paused; onResume starts a fresh one from the clock.
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_1min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is set only after the dbRef null check in its fetch method, so a non-null
        // listener implies a usable dbRef. The mobile number is re-read to rebuild the same path.
        if (accountBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("accountBalance").removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("winningBalance").removeEventListener(winningBalanceListener);
        }
        if (gameHistoryListener != null) {
            dbRef.child("BigSmallGame_1min").child("History").removeEventListener(gameHistoryListener);
        }
        if (myHistoryListener != null) {
            dbRef.child("Accounts").child(accountPrefs.getString("mobileNumber", "")).child("1MinBets").removeEventListener(myHistoryListener);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (gameStateListener != null && dbRef != null) {
            dbRef.child("BigSmallGame_1min").child("GameState").removeEventListener(gameStateListener);
        }
    }

    /**
     * Shape of a History entry. The public fields and no-argument constructor let Firebase map it
     * to and from child keys periodNumber and randomNumber.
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
     * Shape of one stored bet. Status is "Pending" when placed and "Win" or "Loss" after
     * processBets; winnings holds the payout on the charged stake, or 0.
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
