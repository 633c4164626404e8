/*
 * Runs one paid mystery-box round against Firebase Realtime Database. It loads a box's entry fee
 * and reward list, loads the user's two balances, lets the user pick 1 to 4 boxes, and deducts the
 * stake. After a three-second delay it draws one reward per box, records each under the user's
 * rewards and credits their sum to the winning balance. Fields carry the shared state: entryFee,
 * multiplier and totalAmount drive both display and charging, the two balance fields mirror the
 * database, and the lastDeducted fields remember how the last stake was split so it can be
 * refunded.
 */
package com.draravex.esports786;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Expects a "boxId" Intent extra and a stored mobile number. The "entryFee" extra is only a
 * starting value, which fetchBoxDetails replaces with the database value.
 */
public class BoxOpeningActivity extends AppCompatActivity {

    private static final String TAG = "BoxOpeningActivity";
    /**
     * Used per box in generateRewards: a uniform draw below 0.4 picks a reward worth more than the
     * per-box fee, otherwise one worth less.
     */
    private static final double WIN_PROBABILITY = 0.4; // 40% chance to win
    private static final double LOSE_PROBABILITY = 0.6; // 60% chance to lose

    // Firebase
    private DatabaseReference dbRef;
    /**
     * Key under Accounts for every balance and reward path. An empty value means not logged in and
     * blocks both fetching and opening.
     */
    private String phoneNumber;
    private SharedPreferences accountPrefs;

    // UI components
    private TextView tvWalletBalance, tvTotalAmount, etEntryAmount;
    private Button btnX1, btnX2, btnX3, btnX4, btnOpenBox;
    /**
     * Nine slots. Before opening, only the first eight can show a reward; after opening, any slot
     * may be picked.
     */
    private ImageView[] rewardImages;
    private TextView[] rewardAmounts;

    // Variables
    private String boxId;
    private double entryFee;
    /**
     * Local mirrors of the two database balances, used for the sufficiency check and the display.
     * They are adjusted by hand after each write rather than re-read.
     */
    private double accountBalance = 0;
    private double winningBalance = 0;
    /**
     * Number of boxes bought per round, set only by the x1 to x4 buttons, so it stays between 1
     * and 4.
     */
    private int multiplier = 1;
    /**
     * Always entryFee * multiplier once updateRewardAndTotalAmount has run. Until then it stays 0,
     * which makes openBoxes refuse to start.
     */
    private double totalAmount = 0;
    /**
     * How the most recent stake was split between the two balances, kept so generateRewards can
     * hand the exact parts to refundStake.
     */
    private double lastDeductedFromWinning = 0;
    private double lastDeductedFromAccount = 0;

    // Rewards list
    private List<Reward> rewards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_opening);

        // Initialize Firebase reference
        dbRef = FirebaseDatabase.getInstance().getReference();

        // Get phone number from SharedPreferences
        accountPrefs = getSharedPreferences("accountPref", MODE_PRIVATE);
        // The empty-string default is what later checks treat as logged out.
        phoneNumber = accountPrefs.getString("mobileNumber", "");

        // Get box data from Intent
        boxId = getIntent().getStringExtra("boxId");
        // Placeholder fee until fetchBoxDetails overwrites it, or closes the activity if the
        // stored fee is invalid.
        entryFee = getIntent().getDoubleExtra("entryFee", 0.0);

        // Initialize UI components
        initializeViews();

        // Fetch box rewards
        fetchBoxDetails();

        // Fetch user's balance
        fetchUserBalance();

        // Set click listeners for multiplier buttons
        setupListeners();
    }

    // Initialize UI components
    private void initializeViews() {
        tvWalletBalance = findViewById(R.id.tv_wallet_balance);
        tvTotalAmount = findViewById(R.id.tv_total_amount);
        etEntryAmount = findViewById(R.id.et_entry_amount);

        btnX1 = findViewById(R.id.btn_x1);
        btnX2 = findViewById(R.id.btn_x2);
        btnX3 = findViewById(R.id.btn_x3);
        btnX4 = findViewById(R.id.btn_x4);
        btnOpenBox = findViewById(R.id.btn_open_box);

        // Initialize reward image and amount arrays
        rewardImages = new ImageView[]{
                findViewById(R.id.iv_reward_image_1),
                findViewById(R.id.iv_reward_image_2),
                findViewById(R.id.iv_reward_image_3),
                findViewById(R.id.iv_reward_image_4),
                findViewById(R.id.iv_reward_image_5),
                findViewById(R.id.iv_reward_image_6),
                findViewById(R.id.iv_reward_image_7),
                findViewById(R.id.iv_reward_image_8),
                findViewById(R.id.iv_reward_image_9)
        };

        rewardAmounts = new TextView[]{
                findViewById(R.id.tv_reward_amount_1),
                findViewById(R.id.tv_reward_amount_2),
                findViewById(R.id.tv_reward_amount_3),
                findViewById(R.id.tv_reward_amount_4),
                findViewById(R.id.tv_reward_amount_5),
                findViewById(R.id.tv_reward_amount_6),
                findViewById(R.id.tv_reward_amount_7),
                findViewById(R.id.tv_reward_amount_8),
                findViewById(R.id.tv_reward_amount_9)
        };
    }

    // Set up click listeners for UI elements
    private void setupListeners() {
        // Each multiplier button sets the box count and re-renders. For example, a fee of 10 with
        // x3 shows a total of 30 and each preview amount tripled.
        btnX1.setOnClickListener(v -> {
            multiplier = 1;
            updateRewardAndTotalAmount();
        });

        btnX2.setOnClickListener(v -> {
            multiplier = 2;
            updateRewardAndTotalAmount();
        });

        btnX3.setOnClickListener(v -> {
            multiplier = 3;
            updateRewardAndTotalAmount();
        });

        btnX4.setOnClickListener(v -> {
            multiplier = 4;
            updateRewardAndTotalAmount();
        });

        // Opening runs with whatever multiplier and total were last rendered.
        btnOpenBox.setOnClickListener(v -> openBoxes());
    }

    // Fetch box details from Firebase
    private void fetchBoxDetails() {
        // One-shot read of the box node. Firebase delivers the callback on the main thread, so the
        // views can be touched directly in it.
        dbRef.child("MysteryBoxes").child(boxId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    Log.e(TAG, "Box not found: " + boxId);
                    Toast.makeText(BoxOpeningActivity.this, "Box not found", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Get entry fee
                Double fetchedEntryFee = snapshot.child("entryFee").getValue(Double.class);
                // A missing, zero or negative fee closes the screen, so a running activity only
                // ever holds a positive fee from the database.
                if (fetchedEntryFee == null || fetchedEntryFee <= 0) {
                    Log.w(TAG, "Invalid or missing entry fee for box: " + boxId);
                    Toast.makeText(BoxOpeningActivity.this, "Invalid box configuration", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Overrides the Intent value so that charging uses the stored fee.
                entryFee = fetchedEntryFee;
                etEntryAmount.setText(String.format("₹%.2f", entryFee));

                // Get possibleRewards array
                DataSnapshot rewardsSnapshot = snapshot.child("possibleRewards");
                // Without rewards the screen stays open with all slots shown as N/A. The total is
                // still computed, and generateRewards later refunds the stake if the list is still
                // empty.
                if (!rewardsSnapshot.exists()) {
                    Log.w(TAG, "No rewards found for box: " + boxId);
                    Toast.makeText(BoxOpeningActivity.this, "No rewards available", Toast.LENGTH_SHORT).show();
                    setErrorStateForAllBoxes();
                    updateRewardAndTotalAmount();
                    return;
                }

                // Cleared first so the list mirrors only this snapshot.
                rewards.clear();
                for (DataSnapshot rewardSnapshot : rewardsSnapshot.getChildren()) {
                    // Each child is mapped onto Reward through its no-arg constructor and setters.
                    // The child key is not part of the value, so it is copied in as rewardId.
                    Reward reward = rewardSnapshot.getValue(Reward.class);
                    if (reward != null) {
                        reward.setRewardId(rewardSnapshot.getKey());
                        rewards.add(reward);
                    }
                }

                // Covers a rewards node whose children all failed to map to Reward.
                if (rewards.isEmpty()) {
                    Log.w(TAG, "No rewards found for box: " + boxId);
                    Toast.makeText(BoxOpeningActivity.this, "No rewards available", Toast.LENGTH_SHORT).show();
                    setErrorStateForAllBoxes();
                    updateRewardAndTotalAmount();
                    return;
                }

                // Update initial UI with first rewards
                for (int i = 0; i < rewardImages.length; i++) {
                    // The ninth slot (index 8) always shows the placeholder here, and rewards
                    // beyond the eighth are never previewed.
                    if (i < rewards.size() && i < 8) { // Limit to 8 boxes (index 0 to 7)
                        Reward reward = rewards.get(i);
                        Glide.with(BoxOpeningActivity.this)
                                .load(reward.getRewardImageUrl())
                                .placeholder(R.drawable.mystery_box_placeholder)
                                .error(R.drawable.mystery_box_placeholder)
                                .into(rewardImages[i]);
                        // This unscaled text is replaced at once by updateRewardAndTotalAmount
                        // with the multiplied value.
                        rewardAmounts[i].setText(String.format("₹%.2f", reward.getRewardAmount()));
                    } else {
                        Glide.with(BoxOpeningActivity.this)
                                .load(R.drawable.mystery_box_placeholder)
                                .into(rewardImages[i]);
                        rewardAmounts[i].setText("N/A");
                    }
                }

                updateRewardAndTotalAmount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error fetching box details", error.toException());
                Toast.makeText(BoxOpeningActivity.this, "Error loading box details", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // Set all reward images and amounts to error state
    private void setErrorStateForAllBoxes() {
        // Resets all nine slots, including ones that showed a reward before.
        for (int i = 0; i < rewardImages.length; i++) {
            Glide.with(this)
                    .load(R.drawable.mystery_box_placeholder)
                    .into(rewardImages[i]);
            rewardAmounts[i].setText("N/A");
        }
    }

    // Fetch user's balance from Firebase
    private void fetchUserBalance() {
        // Without a phone number there is no account path, so the screen closes before any balance
        // read.
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Fetch accountBalance
        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing or non-numeric value counts as 0. The two reads finish
                        // independently and each one re-renders with the other field's current
                        // value, so the shown sum may briefly be partial.
                        accountBalance = snapshot.getValue(Double.class) != null ? snapshot.getValue(Double.class) : 0.0;
                        updateWalletBalance();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Error fetching account balance", error.toException());
                        // A failed read counts as 0, which can make openBoxes report insufficient
                        // balance.
                        accountBalance = 0;
                        updateWalletBalance();
                    }
                });

        // Fetch winningBalance
        dbRef.child("Accounts").child(phoneNumber).child("winningBalance")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        winningBalance = snapshot.getValue(Double.class) != null ? snapshot.getValue(Double.class) : 0.0;
                        updateWalletBalance();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Error fetching winning balance", error.toException());
                        winningBalance = 0;
                        updateWalletBalance();
                    }
                });
    }

    // Update wallet balance display
    private void updateWalletBalance() {
        // The wallet shows both balances combined, matching the combined sufficiency check in
        // openBoxes.
        double totalBalance = accountBalance + winningBalance;
        tvWalletBalance.setText(String.format("Wallet Balance: ₹%.2f", totalBalance));
    }

    // Show reward amounts scaled by the multiplier and update the total amount
    private void updateRewardAndTotalAmount() {
        // Display only: for example, a reward of 5 at x2 shows 10, but generateRewards credits
        // each drawn reward's unscaled amount once per box.
        for (int i = 0; i < rewardAmounts.length; i++) {
            if (i < rewards.size() && i < 8) { // Limit to 8 boxes (index 0 to 7)
                Reward reward = rewards.get(i);
                rewardAmounts[i].setText(String.format("₹%.2f", reward.getRewardAmount() * multiplier));
            } else {
                rewardAmounts[i].setText("N/A");
            }
        }

        // totalAmount is the amount actually charged by deductTotalAmount.
        totalAmount = entryFee * multiplier;
        tvTotalAmount.setText(String.format("Total Amount: ₹%.2f", totalAmount));
    }

    private void openBoxes() {
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Please log in", Toast.LENGTH_SHORT).show();
            return;
        }

        // Guards against a fee that never loaded, since totalAmount would then be 0.
        if (entryFee <= 0) {
            Toast.makeText(this, "Invalid entry amount", Toast.LENGTH_SHORT).show();
            return;
        }

        if (totalAmount <= 0) {
            Toast.makeText(this, "Invalid total amount", Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked against the local mirrors, not freshly read balances.
        double totalBalance = accountBalance + winningBalance;
        if (totalBalance < totalAmount) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }

        // The stake is taken before the sound and the delay. It is only returned if the later
        // reward fetch fails or finds no rewards.
        deductTotalAmount();

        // Play sound effect
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared. The completion
            // listener releases the player once playback ends.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.box_open_sound);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing sound effect", e);
        }

        // Wait 3 seconds before revealing the rewards
        int boxes = multiplier;
        double total = totalAmount;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            generateRewards(boxes, total);
        }, 3000);
    }

    /**
     * Takes the stake from winningBalance first and the rest from accountBalance. Example: winning
     * 25, account 100, total 40 takes 25 and then 15, leaving 0 and 85.
     */
    private void deductTotalAmount() {
        double remainingAmount = totalAmount;
        lastDeductedFromWinning = 0;
        lastDeductedFromAccount = 0;

        // Step 1: Deduct from winningBalance first
        DatabaseReference winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        if (winningBalance > 0) {
            double deductFromWinning = Math.min(winningBalance, remainingAmount);
            remainingAmount -= deductFromWinning;
            // ServerValue.increment is applied on the server to the stored value, so it does not
            // overwrite changes made elsewhere. No completion listener is attached, and the local
            // mirror is adjusted right away.
            winningBalanceRef.setValue(ServerValue.increment(-deductFromWinning));
            winningBalance -= deductFromWinning;
            lastDeductedFromWinning = deductFromWinning;
        }

        // Step 2: Deduct remaining amount from accountBalance
        if (remainingAmount > 0) {
            DatabaseReference accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
            accountBalanceRef.setValue(ServerValue.increment(-remainingAmount));
            accountBalance -= remainingAmount;
            lastDeductedFromAccount = remainingAmount;
        }

        // Update wallet balance
        updateWalletBalance();
    }

    // Pick rewards for the boxes paid for from the box's possible rewards, save them and credit the winnings
    private void generateRewards(int multiplier, double totalAmount) {
        // Captured now so that a refund uses this round's split even if the fields change before
        // the callback.
        double refundWinning = lastDeductedFromWinning, refundAccount = lastDeductedFromAccount;
        // Fetch rewards from the current box's possibleRewards array
        dbRef.child("MysteryBoxes").child(boxId).child("possibleRewards")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Rewards are rebuilt from a fresh read, kept in database order for the
                        // fallback picks below.
                        List<Reward> possibleRewards = new ArrayList<>();
                        for (DataSnapshot rewardSnapshot : snapshot.getChildren()) {
                            Reward reward = rewardSnapshot.getValue(Reward.class);
                            if (reward != null) {
                                reward.setRewardId(rewardSnapshot.getKey());
                                possibleRewards.add(reward);
                            }
                        }

                        // With nothing to award, the stake is returned using the captured split.
                        if (possibleRewards.isEmpty()) {
                            Log.e(TAG, "No valid rewards found for box: " + boxId);
                            refundStake(refundWinning, refundAccount);
                            Toast.makeText(BoxOpeningActivity.this, "No rewards available", Toast.LENGTH_SHORT).show();
                            setErrorStateForAllBoxes();
                            return;
                        }

                        List<Reward> availableRewards = new ArrayList<>();
                        List<String> claimedRewardIds = new ArrayList<>();

                        Random random = new Random();
                        // One device-local timestamp is shared by all rewards of the round.
                        String timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());

                        double totalRewardAmount = 0;
                        // A separate copy is shuffled on every pass, so possibleRewards keeps its
                        // database order for the first and last fallbacks.
                        List<Reward> shuffledRewards = new ArrayList<>(possibleRewards);

                        // Generate one reward per opened box, each with its own draw
                        for (int i = 0; i < multiplier; i++) {
                            // Each box draws on its own, so with x4 any mix of wins and losses can
                            // occur.
                            boolean isWin = random.nextDouble() < WIN_PROBABILITY; // 40% chance to win
                            Collections.shuffle(shuffledRewards, random); // any of the matching rewards
                            Reward selectedReward;
                            // The threshold totalAmount / multiplier is the per-box fee. With fee
                            // 10 and x3 it is 30 / 3 = 10: a win takes the first shuffled reward
                            // above 10, a loss the first below 10. A reward worth exactly 10
                            // matches neither, and if nothing matches, the first or last reward in
                            // database order is used.
                            if (isWin) {
                                // Win scenario: reward greater than entry fee per box
                                selectedReward = shuffledRewards.stream()
                                        .filter(r -> r.getRewardAmount() > totalAmount / multiplier) // Per-box entry fee
                                        .findFirst()
                                        .orElse(possibleRewards.get(0)); // Default to first reward if none found
                            } else {
                                // Lose scenario: reward less than entry fee per box
                                selectedReward = shuffledRewards.stream()
                                        .filter(r -> r.getRewardAmount() < totalAmount / multiplier) // Per-box entry fee
                                        .findFirst()
                                        .orElse(possibleRewards.get(possibleRewards.size() - 1)); // Default to last reward if none found
                            }
                            // The reward is counted before its ID is generated, so it is credited
                            // and shown even when the history write below is skipped.
                            availableRewards.add(selectedReward);
                            totalRewardAmount += selectedReward.getRewardAmount();

                            // Save reward to user's account
                            String rewardId = dbRef.child("Accounts").child(phoneNumber).child("rewards").push().getKey();
                            if (rewardId == null) {
                                Log.e(TAG, "Failed to generate reward ID");
                                continue;
                            }
                            claimedRewardIds.add(rewardId);

                            RewardHistory claimedReward = new RewardHistory(
                                    rewardId,
                                    selectedReward.getRewardName(),
                                    selectedReward.getRewardAmount(),
                                    selectedReward.getRewardImageUrl(),
                                    timestamp,
                                    "Claimed"
                            );
                            // Written without waiting for completion. Each entry stores a copy of
                            // the reward's name, amount and image at claim time.
                            dbRef.child("Accounts").child(phoneNumber).child("rewards").child(rewardId).setValue(claimedReward);
                        }

                        // Map available rewards to random set of boxes in the UI
                        List<Integer> shuffledIndices = new ArrayList<>();
                        for (int i = 0; i < rewardImages.length; i++) {
                            shuffledIndices.add(i);
                        }
                        Collections.shuffle(shuffledIndices, random);
                        // Picks multiplier distinct random slots (at most 4 of the 9), and these
                        // may include the ninth slot.
                        List<Integer> indicesToShow = shuffledIndices.subList(0, Math.min(multiplier, rewardImages.length));

                        // Reset all boxes to error state
                        setErrorStateForAllBoxes();

                        // Show available rewards in random boxes
                        for (int i = 0; i < indicesToShow.size(); i++) {
                            int boxIndex = indicesToShow.get(i);
                            // Position i in availableRewards matches position i in indicesToShow,
                            // because both hold one entry per box.
                            Reward reward = availableRewards.get(i);
                            Glide.with(BoxOpeningActivity.this)
                                    .load(reward.getRewardImageUrl())
                                    .placeholder(R.drawable.mystery_box_placeholder)
                                    .error(R.drawable.mystery_box_placeholder)
                                    .into(rewardImages[boxIndex]);
                            rewardAmounts[boxIndex].setText(String.format("₹%.2f", reward.getRewardAmount()));
                        }

                        // Update winningBalance in Firebase with the total reward amount
                        double finalTotalRewardAmount = totalRewardAmount;
                        // Credits the summed reward value in one increment. The local mirror, the
                        // wallet display and the dialog are updated only once the server confirms.
                        dbRef.child("Accounts").child(phoneNumber).child("winningBalance").setValue(ServerValue.increment(finalTotalRewardAmount))
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        winningBalance += finalTotalRewardAmount;
                                        updateWalletBalance();
                                        showRewardDialog(availableRewards);
                                    } else {
                                        Log.e(TAG, "Failed to claim rewards", task.getException());
                                        Toast.makeText(BoxOpeningActivity.this, "Error claiming rewards", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Error fetching rewards for box: " + boxId, error.toException());
                        // A failed fetch also returns the stake, so a round without a draw does
                        // not keep the charge.
                        refundStake(refundWinning, refundAccount);
                        Toast.makeText(BoxOpeningActivity.this, "Error fetching rewards", Toast.LENGTH_SHORT).show();
                        setErrorStateForAllBoxes();
                    }
                });
    }

    /**
     * Adds back both parts of a stake. Parts of zero skip the database write, and the local
     * mirrors are restored either way.
     */
    private void refundStake(double fromWinning, double fromAccount) {
        DatabaseReference accountRef = dbRef.child("Accounts").child(phoneNumber);
        if (fromWinning > 0) accountRef.child("winningBalance").setValue(ServerValue.increment(fromWinning));
        if (fromAccount > 0) accountRef.child("accountBalance").setValue(ServerValue.increment(fromAccount));
        winningBalance += fromWinning;
        accountBalance += fromAccount;
        updateWalletBalance();
    }

    /**
     * Lists each drawn reward on its own line, and trim removes the final newline. The dialog
     * cannot be cancelled, so pressing OK is the only way out, and it also closes the activity.
     */
    private void showRewardDialog(List<Reward> rewards) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reward, null);
        builder.setView(dialogView);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        Button dialogOk = dialogView.findViewById(R.id.dialog_ok);

        dialogTitle.setText("Rewards Unlocked!");
        StringBuilder message = new StringBuilder();
        for (Reward reward : rewards) {
            message.append(String.format("%s: ₹%.2f\n", reward.getRewardName(), reward.getRewardAmount()));
        }
        dialogMessage.setText(message.toString().trim());

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        // The listener is set after show(), which works because dialogView remains the inflated
        // view held by the dialog.
        dialogOk.setOnClickListener(v -> {
            dialog.dismiss(); // Close dialog
            finish(); // Close BoxOpeningActivity
        });
    }

    // Reward class for fetching from Firebase
    public static class Reward {
        private String rewardId;
        private String rewardName;
        private double rewardAmount;
        private String rewardImageUrl;
        private double probability;

        public Reward() {}

        public Reward(String rewardId, String rewardName, double rewardAmount, String rewardImageUrl, double probability) {
            this.rewardId = rewardId;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
            this.rewardImageUrl = rewardImageUrl;
            this.probability = probability;
        }

        public String getRewardId() { return rewardId; }
        public void setRewardId(String rewardId) { this.rewardId = rewardId; }

        public String getRewardName() { return rewardName; }
        public void setRewardName(String rewardName) { this.rewardName = rewardName; }

        public double getRewardAmount() { return rewardAmount; }
        public void setRewardAmount(double rewardAmount) { this.rewardAmount = rewardAmount; }

        public String getRewardImageUrl() { return rewardImageUrl; }
        public void setRewardImageUrl(String rewardImageUrl) { this.rewardImageUrl = rewardImageUrl; }

        public double getProbability() { return probability; }
        public void setProbability(double probability) { this.probability = probability; }

        /**
         * Appends a percent sign to the raw stored number, for example 12.5 becomes "12.5%", with
         * no scaling.
         */
        public String getFormattedProbability() { return probability + "%"; }
    }

    // RewardHistory class for saving to Firebase
    public static class RewardHistory {
        public String rewardId;
        public String rewardName;
        public double rewardAmount;
        public String rewardImageUrl;
        public String timestamp;
        public String status;

        public RewardHistory() {}

        public RewardHistory(String rewardId, String rewardName, double rewardAmount, String rewardImageUrl, String timestamp, String status) {
            this.rewardId = rewardId;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
            this.rewardImageUrl = rewardImageUrl;
            this.timestamp = timestamp;
            this.status = status;
        }
    }
}
