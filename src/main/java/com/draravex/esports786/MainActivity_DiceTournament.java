package com.draravex.esports786;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity_DiceTournament extends AppCompatActivity {

    private static final double WIN_PROBABILITY = 0.4;
    private static final int ANIMATION_DURATION = 1000; // 1 second

    private DatabaseReference dbRef;
    private DatabaseReference accountBalanceRef, winningBalanceRef;
    private ValueEventListener accountBalanceListener, winningBalanceListener;
    private SharedPreferences accountPrefs;
    private double accountBalance = 0;
    private double winningBalance = 0;
    private double betAmountValue = 0;
    private double profitOnWin = 0;
    private boolean isAutoMode = false;
    private boolean isAutoBetRunning = false;
    private boolean isRollUnder = true;
    private int lastSeekBarProgress = 50;

    private ImageButton backButton;
    private ImageButton navigationButton;
    private TextView depositBalanceText;
    private TextView withdrawBalanceText;
    private LinearLayout depositLayout;
    private LinearLayout withdrawLayout;
    private SeekBar seekBarWin;
    private EditText tvMultiplier;
    private EditText tvRollOver;
    private EditText tvWinChance;
    private Button btnBet;
    private Button btnRollMode;
    private EditText etBetAmount;
    private EditText etProfitOnWin;
    private Button btnManual;
    private Button btnAuto;
    private CardView cardAutoBet;
    private EditText etNumberOfBets;
    private EditText etOnWinIncrease;
    private EditText etOnLossIncrease;
    private EditText etStopOnProfit;
    private EditText etStopOnLoss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_dice_tournament);

        dbRef = FirebaseDatabase.getInstance().getReference();
        accountPrefs = getSharedPreferences("accountPref", MODE_PRIVATE);

        initializeViews();
        checkAuthentication();
        setupListeners();
    }

    private void initializeViews() {
        try {
            backButton = findViewById(R.id.backButton);
            navigationButton = findViewById(R.id.navigationButton);
            depositBalanceText = findViewById(R.id.depositBalanceText);
            withdrawBalanceText = findViewById(R.id.withdrawBalanceText);
            depositLayout = findViewById(R.id.depositLayout);
            withdrawLayout = findViewById(R.id.withdrawLayout);
            seekBarWin = findViewById(R.id.seekBarWin);
            tvMultiplier = findViewById(R.id.tvMultiplier);
            tvRollOver = findViewById(R.id.tvRollOver);
            tvWinChance = findViewById(R.id.tvWinChance);
            btnManual = findViewById(R.id.btnManual);
            btnAuto = findViewById(R.id.btnAuto);
            btnBet = findViewById(R.id.btnBet);
            btnRollMode = findViewById(R.id.btnRollMode);
            etBetAmount = findViewById(R.id.etBetAmount);
            etProfitOnWin = findViewById(R.id.etProfitOnWin);
            cardAutoBet = findViewById(R.id.cardAutoBet);
            etNumberOfBets = findViewById(R.id.etNumberOfBets);
            etOnWinIncrease = findViewById(R.id.etOnWinIncrease);
            etOnLossIncrease = findViewById(R.id.etOnLossIncrease);
            etStopOnProfit = findViewById(R.id.etStopOnProfit);
            etStopOnLoss = findViewById(R.id.etStopOnLoss);

            // Initialize EditText fields as read-only
            tvMultiplier.setEnabled(false);
            tvRollOver.setEnabled(false);
            tvWinChance.setEnabled(false);

            // Verify critical views
            if (cardAutoBet == null) {
                Log.e("DiceGame", "cardAutoBet is null! Check layout file.");
                Toast.makeText(this, "Layout error: AutoBet section not found", Toast.LENGTH_SHORT).show();
                return;
            }
            cardAutoBet.setVisibility(View.GONE);

            if (seekBarWin == null) {
                Log.e("DiceGame", "seekBarWin is null! Check layout file.");
                Toast.makeText(this, "Layout error: SeekBar not found", Toast.LENGTH_SHORT).show();
                return;
            }

            // Initialize slider
            seekBarWin.setMax(100);
            seekBarWin.setProgress(lastSeekBarProgress);
            seekBarWin.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb_dice));
            seekBarWin.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.stake_slider_track));
            updateStats(lastSeekBarProgress);
            updateSeekBarThumb(lastSeekBarProgress);
        } catch (Exception e) {
            Log.e("DiceGame", "Error initializing views", e);
            Toast.makeText(this, "Error loading UI", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAuthentication() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in with your phone number", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        fetchUserBalances();
    }

    private void setupListeners() {
        try {
            backButton.setOnClickListener(v -> finish());
            navigationButton.setOnClickListener(v -> {
                Toast.makeText(this, "Navigation clicked", Toast.LENGTH_SHORT).show();
            });

            // Update stats when SeekBar changes
            seekBarWin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        lastSeekBarProgress = progress;
                        updateSeekBarThumb(progress);
                        updateStats(progress);
                        if (!etBetAmount.getText().toString().isEmpty()) {
                            try {
                                betAmountValue = Double.parseDouble(etBetAmount.getText().toString());
                                updateProfit();
                            } catch (NumberFormatException e) {
                                Toast.makeText(MainActivity_DiceTournament.this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Manual/Auto Toggle
            btnManual.setOnClickListener(v -> {
                isAutoMode = false;
                stopAutoBet();
                btnManual.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
                btnAuto.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.transparent));
                if (cardAutoBet != null) cardAutoBet.setVisibility(View.GONE);
            });

            btnAuto.setOnClickListener(v -> {
                isAutoMode = true;
                btnAuto.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
                btnManual.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.transparent));
                if (cardAutoBet != null) cardAutoBet.setVisibility(View.VISIBLE);
            });

            // Roll Mode Toggle
            btnRollMode.setOnClickListener(v -> {
                isRollUnder = !isRollUnder;
                btnRollMode.setText(isRollUnder ? "Roll Under" : "Roll Over");
                updateStats(lastSeekBarProgress);
                updateSeekBarThumb(lastSeekBarProgress);
            });

            // Bet amount controls
            findViewById(R.id.halfBetButton).setOnClickListener(v -> {
                if (etBetAmount.getText().toString().isEmpty()) return;
                try {
                    betAmountValue = Double.parseDouble(etBetAmount.getText().toString());
                    betAmountValue = Math.max(betAmountValue / 2, 0.01);
                    etBetAmount.setText(String.format(Locale.US, "%.2f", betAmountValue));
                    updateProfit();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                }
            });

            findViewById(R.id.doubleBetButton).setOnClickListener(v -> {
                if (etBetAmount.getText().toString().isEmpty()) return;
                try {
                    betAmountValue = Double.parseDouble(etBetAmount.getText().toString());
                    betAmountValue *= 2;
                    etBetAmount.setText(String.format(Locale.US, "%.2f", betAmountValue));
                    updateProfit();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                }
            });

            // Bet Button
            btnBet.setOnClickListener(v -> {
                if (isAutoBetRunning) {
                    stopAutoBet();
                    return;
                }
                if (etBetAmount.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Enter a bet amount", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    betAmountValue = Double.parseDouble(etBetAmount.getText().toString());
                    placeBet();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e("DiceGame", "Error setting up listeners", e);
            Toast.makeText(this, "Error setting up controls", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAutoBet();
        if (accountBalanceRef != null && accountBalanceListener != null) {
            accountBalanceRef.removeEventListener(accountBalanceListener);
        }
        if (winningBalanceRef != null && winningBalanceListener != null) {
            winningBalanceRef.removeEventListener(winningBalanceListener);
        }
    }

    private void fetchUserBalances() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) return;

        // Fetch account balance (Deposit)
        accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        accountBalanceListener = accountBalanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                accountBalance = parseBalance(snapshot, "account balance");
                depositBalanceText.setText(String.format("₹%.2f", accountBalance));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                handleFirebaseError("fetching account balance", error);
            }
        });

        // Fetch winning balance (Withdraw)
        winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        winningBalanceListener = winningBalanceRef.addValueEventListener(new ValueEventListener() {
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

    private double parseBalance(DataSnapshot snapshot, String balanceType) {
        if (snapshot.exists()) {
            try {
                Object balanceObj = snapshot.getValue();
                if (balanceObj instanceof Long) {
                    return (Long) balanceObj;
                } else if (balanceObj instanceof Double) {
                    return (Double) balanceObj;
                } else if (balanceObj instanceof String) {
                    return Double.parseDouble((String) balanceObj);
                }
            } catch (Exception e) {
                Log.e("DiceGame", "Error parsing " + balanceType, e);
                Toast.makeText(this, "Error parsing " + balanceType, Toast.LENGTH_SHORT).show();
            }
        }
        return 0;
    }

    private void handleFirebaseError(String action, DatabaseError error) {
        Toast.makeText(this, "Error " + action + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
        Log.e("DiceGame", "Firebase error: " + action, error.toException());
    }

    private void updateStats(int progress) {
        double rollThreshold = progress;
        double winChance = isRollUnder ? rollThreshold : (100 - rollThreshold);
        double multiplier = winChance > 0.01 ? Math.min(100 / winChance * 0.98, 10) : 1;

        tvRollOver.setText(String.format("%.2f", rollThreshold));
        tvWinChance.setText(String.format("%.2f%%", winChance));
        tvMultiplier.setText(String.format(Locale.US, "%.4f", multiplier));
    }

    private void updateProfit() {
        if (etBetAmount.getText().toString().isEmpty() || tvMultiplier.getText().toString().isEmpty()) return;
        try {
            betAmountValue = Double.parseDouble(etBetAmount.getText().toString());
            double multiplier = Double.parseDouble(tvMultiplier.getText().toString());
            profitOnWin = betAmountValue * (multiplier - 1);
            etProfitOnWin.setText(String.format("₹%.2f", profitOnWin));
        } catch (NumberFormatException e) {
            Log.e("DiceGame", "Error updating profit", e);
            Toast.makeText(this, "Invalid bet amount", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSeekBarThumb(int progress) {
        float greenRatio = isRollUnder ? (float) progress / 100 : (float) (100 - progress) / 100;
        float redRatio = isRollUnder ? (float) (100 - progress) / 100 : (float) progress / 100;
        int color = Color.rgb((int) (redRatio * 255), (int) (greenRatio * 255), 0);
        seekBarWin.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void placeBet() {
        if (betAmountValue <= 0) {
            Toast.makeText(this, "Enter a valid bet amount", Toast.LENGTH_SHORT).show();
            return;
        }
        if (betAmountValue > accountBalance) {
            Toast.makeText(this, "Insufficient deposit balance", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isAutoMode) {
            if (!validateAutoBetInputs()) {
                Toast.makeText(this, "Invalid auto-bet parameters", Toast.LENGTH_SHORT).show();
                return;
            }
            startAutoBet();
        } else {
            final boolean[] lastBetWon = {false};
            performSingleBet(lastBetWon);
        }
    }

    private boolean validateAutoBetInputs() {
        try {
            if (etNumberOfBets.getText().toString().isEmpty() ||
                    etOnWinIncrease.getText().toString().isEmpty() ||
                    etOnLossIncrease.getText().toString().isEmpty() ||
                    etStopOnProfit.getText().toString().isEmpty() ||
                    etStopOnLoss.getText().toString().isEmpty()) {
                return false;
            }
            int bets = Integer.parseInt(etNumberOfBets.getText().toString());
            double winInc = Double.parseDouble(etOnWinIncrease.getText().toString());
            double lossInc = Double.parseDouble(etOnLossIncrease.getText().toString());
            double stopProfit = Double.parseDouble(etStopOnProfit.getText().toString());
            double stopLoss = Double.parseDouble(etStopOnLoss.getText().toString());
            return bets > 0 && winInc >= 0 && lossInc >= 0 && stopProfit >= 0 && stopLoss >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void startAutoBet() {
        if (isAutoBetRunning) return;
        isAutoBetRunning = true;
        btnBet.setText("Stop Auto Bet");

        final int numberOfBets = Integer.parseInt(etNumberOfBets.getText().toString());
        final double onWinIncrease = Double.parseDouble(etOnWinIncrease.getText().toString());
        final double onLossIncrease = Double.parseDouble(etOnLossIncrease.getText().toString());
        final double stopOnProfit = Double.parseDouble(etStopOnProfit.getText().toString());
        final double stopOnLoss = Double.parseDouble(etStopOnLoss.getText().toString());
        final double initialBetAmount = betAmountValue;
        final double startingBalance = accountBalance + winningBalance; // This session's profit is measured from here
        final boolean[] lastBetWon = {false}; // Set by each bet's result when it arrives

        new Thread(() -> {
            for (int i = 0; i < numberOfBets && isAutoBetRunning; i++) {
                if ((stopOnProfit > 0 && accountBalance + winningBalance - startingBalance >= stopOnProfit) || accountBalance <= stopOnLoss || betAmountValue > accountBalance) {
                    runOnUiThread(this::stopAutoBet);
                    break;
                }

                try {
                    synchronized (lastBetWon) {
                        runOnUiThread(() -> performSingleBet(lastBetWon));
                        lastBetWon.wait(); // Wait for this bet's result (1 second delay + 1 second animation)
                    }

                    runOnUiThread(() -> {
                        // Apply on-win/on-lose increase based on this bet's result
                        if (isAutoBetRunning) {
                            betAmountValue *= (lastBetWon[0] ? (1 + onWinIncrease / 100) : (1 + onLossIncrease / 100));
                            betAmountValue = Math.max(betAmountValue, 0.01); // Ensure minimum bet
                            etBetAmount.setText(String.format(Locale.US, "%.2f", betAmountValue));
                            updateProfit();
                        }
                    });

                    Thread.sleep(1000); // Wait 1 second before the next bet
                } catch (InterruptedException e) {
                    Log.e("DiceGame", "Auto-bet interrupted", e);
                    runOnUiThread(this::stopAutoBet);
                    break;
                }
            }
            runOnUiThread(() -> {
                stopAutoBet();
                // Reset bet amount to initial value
                betAmountValue = initialBetAmount;
                etBetAmount.setText(String.format(Locale.US, "%.2f", betAmountValue));
                updateProfit();
            });
        }).start();
    }

    private void stopAutoBet() {
        isAutoBetRunning = false;
        btnBet.setText("Roll Dice");
    }

    private void performSingleBet(final boolean[] lastBetWon) {
        // Deduct bet from account balance (Deposit)
        accountBalance -= betAmountValue;
        depositBalanceText.setText(String.format("₹%.2f", accountBalance));
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (!phoneNumber.isEmpty()) {
            dbRef.child("Accounts").child(phoneNumber).child("accountBalance").setValue(ServerValue.increment(-betAmountValue));
        }

        // Determine the roll outcome
        final double effectiveWinChance = (isRollUnder ? lastSeekBarProgress : (100 - lastSeekBarProgress)) / 100.0 * WIN_PROBABILITY;
        SecureRandom random = new SecureRandom();
        final double roll = random.nextDouble();
        final double stake = betAmountValue;

        // Start the result animation after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> animateRollResult(roll, effectiveWinChance, phoneNumber, lastBetWon, stake), ANIMATION_DURATION);
    }

    private void animateRollResult(final double roll, double effectiveWinChance, String phoneNumber, final boolean[] lastBetWon, final double stake) {
        // Simple shake animation
        ObjectAnimator shakeAnimator = ObjectAnimator.ofFloat(seekBarWin, "translationX", 0, 10, -10, 0);
        shakeAnimator.setDuration(ANIMATION_DURATION);
        shakeAnimator.setInterpolator(new DecelerateInterpolator());
        shakeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                seekBarWin.setEnabled(true);

                // Show result
                boolean isWin = isRollUnder ? (roll < effectiveWinChance) : (roll > (1 - effectiveWinChance));
                synchronized (lastBetWon) {
                    lastBetWon[0] = isWin; // Store the result and wake auto mode's thread
                    lastBetWon.notify();
                }
                if (isWin) {
                    double multiplier = Double.parseDouble(tvMultiplier.getText().toString());
                    double winnings = stake * multiplier;
                    winningBalance += winnings;
                    withdrawBalanceText.setText(String.format("₹%.2f", winningBalance));
                    if (!phoneNumber.isEmpty()) {
                        dbRef.child("Accounts").child(phoneNumber).child("winningBalance").setValue(ServerValue.increment(winnings));
                    }
                    showResultDialog(true, winnings);
                    logBetResult(true, winnings);
                } else {
                    showResultDialog(false, stake);
                    logBetResult(false, stake);
                }

                // Reset bet amount ONLY for manual betting
                if (!isAutoMode) {
                    etBetAmount.setText("0");
                    betAmountValue = 0;
                    updateProfit();
                }
            }
        });
        shakeAnimator.start();
    }

    private void logBetResult(boolean isWin, double amount) {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (!phoneNumber.isEmpty()) {
            Map<String, Object> betData = new HashMap<>();
            betData.put("timestamp", System.currentTimeMillis());
            betData.put("isWin", isWin);
            betData.put("amount", amount);
            betData.put("mode", isRollUnder ? "Roll Under" : "Roll Over");
            betData.put("threshold", lastSeekBarProgress);
            dbRef.child("BetHistory").child(phoneNumber).push().setValue(betData);
        }
    }

    private void showResultDialog(boolean isWin, double amount) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_result, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView message = dialogView.findViewById(R.id.dialog_message);
        Button okButton = dialogView.findViewById(R.id.dialog_ok);

        if (isWin) {
            title.setText("Congratulations!");
            message.setText(String.format("You won ₹%.2f!", amount));
            title.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        } else {
            title.setText("Game Over");
            message.setText(String.format("You lost ₹%.2f.", amount));
            title.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(v -> dialog.dismiss());
    }
}
