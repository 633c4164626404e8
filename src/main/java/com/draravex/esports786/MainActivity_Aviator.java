/*
 * Runs a crash-style betting game on one screen. Each cycle has a ten-second betting countdown,
 * then a flight in which a multiplier climbs every 100 ms until a random crash or a cash-out, then
 * a two-second pause before the next countdown. All timing is posted to one main-looper Handler,
 * so the phase flags and bet fields are only touched on the UI thread. The player's balance is
 * read from and written to their node under "Accounts", keyed by the saved mobile number. Round
 * state (round number, betting flag, live multiplier, crash results) is written under "GameState".
 */
package com.draravex.esports786;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.draravex.esports786.Adapters.ViewPagerAdapter;
import com.draravex.esports786.DataHolder.Round;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_Aviator extends AppCompatActivity {

    private TextView balanceText, multiplierText;
    private EditText bet1Input, bet2Input, autoCashoutInput;
    private Button bet1Button, bet2Button, cashoutButton;
    private Switch autoCashoutSwitch;
    private ImageButton settingsButton;

    private DatabaseReference userRef, gameRef;
    private ValueEventListener userListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * During betting only isBettingPeriod is true and during flight only isGameRunning is true. In
     * the two-second pause after a crash or cash-out both are false, so placeBet rejects and
     * cashOut returns.
     */
    private boolean isBettingPeriod = true;
    private boolean isGameRunning = false;
    /**
     * Reset to 1.00 at the start of each flight and again on crash or cash-out.
     */
    private double currentMultiplier = 1.00;
    /**
     * Repeated presses of the same bet button in one betting period add up here. Crash and
     * cash-out both clear it to zero.
     */
    private double bet1Amount = 0.00;
    private double bet2Amount = 0.00;
    /**
     * Zero means auto-cashout is off. Any other value has passed the switch listener's 1.01
     * minimum.
     */
    private double autoCashoutMultiplier = 0.00;
    /**
     * Gets a provisional local increment each betting period, then is replaced by the server's
     * value if the transaction commits.
     */
    private long roundNumber = 0;
    private long bettingTimeRemaining = 10;
    private TabLayout tabLayout; // TabLayout reference
    private ViewPager2 viewPager; // ViewPager2 reference
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn edge-to-edge, and the insets listener below pads the root view so
        // nothing sits under the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main_aviator);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize views
        balanceText = findViewById(R.id.balance_text);
        multiplierText = findViewById(R.id.multiplier_text);
        bet1Input = findViewById(R.id.bet1_input);
        bet2Input = findViewById(R.id.bet2_input);
        bet1Button = findViewById(R.id.bet1_button);
        bet2Button = findViewById(R.id.bet2_button);
        cashoutButton = findViewById(R.id.cashout_button);
        autoCashoutInput = findViewById(R.id.auto_cashout_input);
        autoCashoutSwitch = findViewById(R.id.auto_cashout_switch);
        settingsButton = findViewById(R.id.settings_button);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // Initialize Firebase
        String phoneNumber = getSharedPreferences("accountPref", MODE_PRIVATE).getString("mobileNumber", "");
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // This account node is watched for the balance display, debited when a bet is placed and
        // credited to winningBalance on cash-out.
        userRef = database.getReference("Accounts").child(phoneNumber);
        gameRef = database.getReference("GameState");

        // Setup ViewPager2 and TabLayout
        setupViewPager();

        // Load user data
        loadUserData();

        // Start betting period
        startBettingPeriod();

        // Set up listeners
        bet1Button.setOnClickListener(v -> placeBet(1));
        bet2Button.setOnClickListener(v -> placeBet(2));
        cashoutButton.setOnClickListener(v -> cashOut());
        settingsButton.setOnClickListener(v -> openSettings());

        // When a parsed value is below 1.01 or not a number, setChecked(false) calls this listener
        // again with isChecked false, which clears the multiplier to zero. For example, "1.005"
        // parses, fails the minimum, and ends with the switch off and the multiplier at 0.
        autoCashoutSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                try {
                    autoCashoutMultiplier = Double.parseDouble(autoCashoutInput.getText().toString());
                    if (autoCashoutMultiplier < 1.01) {
                        autoCashoutSwitch.setChecked(false);
                        Toast.makeText(this, "Auto-cashout must be at least 1.01x", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Auto-cashout set to " + autoCashoutMultiplier + "x", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    autoCashoutSwitch.setChecked(false);
                    Toast.makeText(this, "Invalid auto-cashout value", Toast.LENGTH_SHORT).show();
                }
            } else {
                autoCashoutMultiplier = 0.00;
            }
        });
    }

    private void setupViewPager() {
        // Initialize ViewPager2 with adapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        // The adapter is set before the mediator attaches, since the mediator builds tabs from the
        // adapter's pages.
        viewPager.setAdapter(adapter);

        // Connect TabLayout with ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 0 is labelled "Stats" and every other position "Chat".
            tab.setText(position == 0 ? "Stats" : "Chat");
        }).attach();
    }

    private void loadUserData() {
        // The listener is kept in a field so onDestroy can detach it. It fires once with the
        // current data and again on each change.
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String userName = snapshot.child("userName").getValue(String.class);
                    Long balance = snapshot.child("accountBalance").getValue(Long.class);
                    Long winningBalance = snapshot.child("winningBalance").getValue(Long.class);
                    Long totalMatches = snapshot.child("totalMatchesPlayed").getValue(Long.class);
                    // A missing or non-numeric balance shows as 0.
                    balanceText.setText("Balance: ₹" + (balance != null ? balance : 0));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(MainActivity_Aviator.this, "Failed to load user data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startBettingPeriod() {
        isBettingPeriod = true;
        isGameRunning = false;
        bettingTimeRemaining = 10;
        // Bet buttons open and cash-out closes for the betting phase. The countdown's end reverses
        // this.
        bet1Button.setEnabled(true);
        bet2Button.setEnabled(true);
        cashoutButton.setEnabled(false);
        multiplierText.setText("Betting: " + bettingTimeRemaining + "s");
        roundNumber++;
        // The stored round number goes on from the last round played on any screen
        gameRef.child("roundNumber").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // A null value, meaning no round stored yet, starts the count at 1; otherwise the
                // stored value goes up by one. For example, a stored 41 becomes 42, and
                // roundNumber takes 42 on commit.
                Long stored = currentData.getValue(Long.class);
                currentData.setValue(stored == null ? 1 : stored + 1);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // If the transaction does not commit, roundNumber keeps the local increment made
                // above.
                if (committed) roundNumber = currentData.getValue(Long.class);
            }
        });
        gameRef.child("isBettingPeriod").setValue(true);

        // Countdown timer for betting
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBettingPeriod) {
                    bettingTimeRemaining--;
                    multiplierText.setText("Betting: " + bettingTimeRemaining + "s");
                    if (bettingTimeRemaining <= 0) {
                        isBettingPeriod = false;
                        bet1Button.setEnabled(false);
                        bet2Button.setEnabled(false);
                        // Cash-out is only enabled when at least one bet was placed this period.
                        cashoutButton.setEnabled(bet1Amount > 0 || bet2Amount > 0);
                        startGameRound();
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    private void startGameRound() {
        isGameRunning = true;
        currentMultiplier = 1.00;
        gameRef.child("currentMultiplier").setValue(currentMultiplier);
        gameRef.child("isBettingPeriod").setValue(false);

        // Simulate game flight
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isGameRunning) {
                    currentMultiplier += 0.05; // Increment multiplier
                    multiplierText.setText(String.format("%.2fx", currentMultiplier));
                    gameRef.child("currentMultiplier").setValue(currentMultiplier);

                    // Check auto-cashout
                    if (autoCashoutSwitch.isChecked() && autoCashoutMultiplier > 0 && currentMultiplier >= autoCashoutMultiplier
                            && (bet1Amount > 0 || bet2Amount > 0)) {
                        cashOut();
                        return;
                    }

                    // Random crash based on probability
                    double crashProbability = calculateCrashProbability();
                    if (Math.random() < crashProbability) {
                        // Save round result
                        gameRef.child("rounds").child(String.valueOf(roundNumber))
                                .setValue(new Round(roundNumber, currentMultiplier));
                        crashGame();
                    } else {
                        handler.postDelayed(this, 100); // Continue flight
                    }
                }
            }
        }, 100);
    }

    private double calculateCrashProbability() {
        // Simulate crash probability (2% base, increases with multiplier)
        return Math.min(0.02 + (currentMultiplier - 1.00) * 0.005, 0.10); // Max 10% crash chance
    }

    private void placeBet(int betNumber) {
        // This is checked before parsing, so input is ignored once betting has closed.
        if (!isBettingPeriod) {
            Toast.makeText(this, "Betting period is over", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Reads whichever input matches the button. Text that is not a number falls to the
            // catch below.
            double betAmount = Double.parseDouble((betNumber == 1 ? bet1Input : bet2Input).getText().toString());
            if (betAmount < 10.00) {
                Toast.makeText(this, "Minimum bet is ₹10", Toast.LENGTH_SHORT).show();
                return;
            }

            // Check balance
            final long betRound = roundNumber;
            userRef.child("accountBalance").get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The check repeats here because get() completes later, possibly after the
                    // countdown has ended.
                    if (!isBettingPeriod || betRound != roundNumber) {
                        Toast.makeText(this, "Betting period is over", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Long balance = task.getResult().getValue(Long.class);
                    // A null balance counts as insufficient.
                    if (balance != null && betAmount <= balance) {
                        // Deduct bet amount
                        userRef.child("accountBalance").setValue(ServerValue.increment(-(long)betAmount));
                        if (betNumber == 1) {
                            bet1Amount += betAmount;
                        } else {
                            bet2Amount += betAmount;
                        }
                        // Each successful bet, including a second bet in the same round, adds one
                        // to the matches played.
                        userRef.child("totalMatchesPlayed").setValue(ServerValue.increment(1));
                        Toast.makeText(this, "Bet " + betNumber + " placed: ₹" + betAmount, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
        }
    }

    private void cashOut() {
        // Does nothing outside a flight or when no bet is held.
        if (!isGameRunning || (bet1Amount <= 0 && bet2Amount <= 0)) {
            return;
        }

        // Calculate winnings
        double winnings = (bet1Amount + bet2Amount) * currentMultiplier;
        // Winnings go to winningBalance rather than accountBalance, and the cast drops any
        // fraction.
        userRef.child("winningBalance").setValue(ServerValue.increment((long)winnings));
        Toast.makeText(this, "Cashed out: ₹" + String.format("%.2f", winnings), Toast.LENGTH_SHORT).show();

        // Reset bets and continue
        resetGame();
    }

    private void crashGame() {
        isGameRunning = false;
        // Stakes were already deducted when placed, so clearing the bets here is the whole loss.
        bet1Amount = 0.00;
        bet2Amount = 0.00;
        currentMultiplier = 1.00;
        multiplierText.setText("Crashed!");
        gameRef.child("currentMultiplier").setValue(currentMultiplier);
        Toast.makeText(this, "Game crashed!", Toast.LENGTH_SHORT).show();
        // After two seconds the next betting period begins, which also fetches the next round
        // number.
        handler.postDelayed(this::startBettingPeriod, 2000); // Wait before next round
    }

    /**
     * Ends a flight after a cash-out the same way a crash does, but without the "Crashed!" text or
     * toast. The multiplier text keeps the last value until betting starts. No round result is
     * written here.
     */
    private void resetGame() {
        isGameRunning = false;
        bet1Amount = 0.00;
        bet2Amount = 0.00;
        currentMultiplier = 1.00;
        gameRef.child("currentMultiplier").setValue(currentMultiplier);
        handler.postDelayed(this::startBettingPeriod, 2000); // Wait before next round
    }

    private void openSettings() {
        // Settings screen is not implemented yet
        Toast.makeText(this, "Settings clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending runnable on this handler, including countdown ticks, flight ticks
        // and the post-round pause, so none touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (userListener != null) {
            // Detaches the balance listener registered in loadUserData.
            userRef.removeEventListener(userListener);
        }
    }
}
