/*
 * Shows a two-column grid of mystery boxes read live from the Firebase "MysteryBoxes" node, plus
 * the user's wallet total from two live balance values under "Accounts/<mobileNumber>". The phone
 * number comes from the "accountPref" preferences; when it is empty, the activity opens login and
 * finishes. The box listener and both balance listeners rebuild their state on every change, and
 * onDestroy removes them. A box's open button starts BoxOpeningActivity with the box id and fee,
 * and its info button shows BoxInfoBottomSheet; the two buttons share one debounce flag. The
 * nested MysteryBox and Reward classes hold the parsed box data.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Fragments.BoxInfoBottomSheet;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivity_MysteryBoxTournament extends AppCompatActivity {

    private static final String TAG = "MysteryBoxTournament";
    private static final String PREF_NAME = "accountPref";
    /**
     * Window in milliseconds after an open or info tap during which further taps on either button
     * are ignored.
     */
    private static final long DEBOUNCE_DELAY = 300; // 300ms debounce

    // Views
    private TextView walletBalanceText;
    private RecyclerView rvMysteryBoxes;

    // Data
    private List<MysteryBox> mysteryBoxes;
    /**
     * Built once in setupRecyclerView over the same list object as mysteryBoxes, so the Firebase
     * listener must refill that list in place. Assigning a new list would leave the adapter
     * showing the old one.
     */
    private MysteryBoxAdapter mysteryBoxAdapter;
    /**
     * Last values read from the two balance nodes. Each listener overwrites only its own field,
     * and updateWalletDisplay sums both, so until both have reported, the missing one counts as
     * 0.0.
     */
    private double accountBalance;
    private double winningBalance;
    /**
     * Shared by handleOpenNowClick and handleInfoClick. It is set on a tap and cleared by a
     * main-thread post after DEBOUNCE_DELAY, so it is only read and written on the main thread.
     */
    private boolean isProcessingClick = false;

    // Firebase
    private DatabaseReference dbRef;
    private SharedPreferences accountPrefs;
    private DatabaseReference accountBalanceRef;
    private DatabaseReference winningBalanceRef;
    /**
     * Kept so onDestroy can detach the exact listener objects that were registered.
     */
    private ValueEventListener accountBalanceListener;
    private ValueEventListener winningBalanceListener;
    private ValueEventListener mysteryBoxesListener;

    /**
     * Creates the list up front so setupRecyclerView can hand it to the adapter before any
     * Firebase data arrives, and starts both balances at zero.
     */
    public MainActivity_MysteryBoxTournament() {
        this.mysteryBoxes = new ArrayList<>();
        this.accountBalance = 0.0;
        this.winningBalance = 0.0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_mystery_box_tournament);

        // Initialize Firebase and SharedPreferences
        dbRef = FirebaseDatabase.getInstance().getReference();
        accountPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Initialize views
        initializeViews();

        // Check authentication
        checkAuthentication();

        // Setup RecyclerView
        setupRecyclerView();

        // Fetch mystery boxes
        fetchMysteryBoxes();
    }

    private void initializeViews() {
        walletBalanceText = findViewById(R.id.tv_wallet_balance);
        rvMysteryBoxes = findViewById(R.id.rv_mystery_boxes);
    }

    /**
     * Reads the stored number with "" as the default, so a missing key is treated the same as a
     * logged-out user. With a number, the balance listeners are attached here; without one, the
     * login screen is started and this activity is finished.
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
     * Passes method references as the adapter callbacks, so taps in the grid reach this activity's
     * debounced handlers.
     */
    private void setupRecyclerView() {
        mysteryBoxAdapter = new MysteryBoxAdapter(mysteryBoxes, this::handleOpenNowClick, this::handleInfoClick);
        rvMysteryBoxes.setLayoutManager(new GridLayoutManager(this, 2));
        rvMysteryBoxes.setAdapter(mysteryBoxAdapter);
    }

    /**
     * Reads the number from preferences again; an empty value routes through handleAuthError
     * instead of building a path with an empty key. Each balance gets its own persistent listener,
     * which fires once with the current value and again on each change.
     */
    private void fetchUserBalances() {
        String phoneNumber = accountPrefs.getString("mobileNumber", "");
        if (phoneNumber.isEmpty()) {
            handleAuthError();
            return;
        }

        // Fetch account balance
        accountBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("accountBalance");
        // On each change, the parsed value replaces the field and the text is redrawn. The ref is
        // stored so onDestroy can detach from the same path.
        accountBalanceListener = accountBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        accountBalance = parseBalance(snapshot, "account balance");
                        updateWalletDisplay();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching account balance", error);
                    }
                });

        // Fetch winning balance
        winningBalanceRef = dbRef.child("Accounts").child(phoneNumber).child("winningBalance");
        winningBalanceListener = winningBalanceRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        winningBalance = parseBalance(snapshot, "winning balance");
                        updateWalletDisplay();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handleFirebaseError("fetching winning balance", error);
                    }
                });
    }

    /**
     * Example: accountBalance 100 and winningBalance 25.5 give "₹125.50". String.format without a
     * Locale uses the device default, so the decimal separator follows it.
     */
    private void updateWalletDisplay() {
        double total = accountBalance + winningBalance;
        walletBalanceText.setText(String.format("₹%.2f", total));
    }

    /**
     * Whole-node listener: any change to any box rebuilds the full list, and a toast appears
     * whenever the rebuilt list is empty.
     */
    private void fetchMysteryBoxes() {
        mysteryBoxesListener = dbRef.child("MysteryBoxes").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Cleared first so removed or now-invalid boxes disappear instead of piling up
                // across updates.
                mysteryBoxes.clear();
                for (DataSnapshot boxSnapshot : snapshot.getChildren()) {
                    // Each box is parsed in its own try, so one malformed child is logged and
                    // skipped while the rest still load.
                    try {
                        String boxId = boxSnapshot.getKey();
                        Double entryFee = boxSnapshot.child("entryFee").getValue(Double.class);
                        String imageUrl = boxSnapshot.child("imageUrl").getValue(String.class);

                        // Fetch possible rewards
                        List<Reward> rewards = new ArrayList<>();
                        DataSnapshot rewardsSnapshot = boxSnapshot.child("possibleRewards");
                        for (DataSnapshot rewardSnapshot : rewardsSnapshot.getChildren()) {
                            // Maps the child onto Reward through its no-argument constructor and
                            // setters. The reward's key is not among the mapped fields, so it is
                            // copied in from the snapshot key afterwards.
                            Reward reward = rewardSnapshot.getValue(Reward.class);
                            if (reward != null) {
                                String rewardId = rewardSnapshot.getKey();
                                reward.setRewardId(rewardId);
                                rewards.add(reward);
                            } else {
                                Log.w(TAG, "Null reward at box: " + boxId + ", reward key: " + rewardSnapshot.getKey());
                            }
                        }

                        // A box is kept only if it has a fee, an image URL and at least one
                        // non-null reward. For example, a box with fee 10 and an image but no
                        // "possibleRewards" children is logged and left out.
                        if (entryFee != null && imageUrl != null && !rewards.isEmpty()) {
                            MysteryBox box = new MysteryBox(boxId, entryFee, imageUrl, rewards);
                            mysteryBoxes.add(box);
                        } else {
                            Log.w(TAG, "Invalid box data for " + boxId + ": entryFee=" + entryFee +
                                    ", imageUrl=" + imageUrl + ", rewardsCount=" + rewards.size());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing mystery box: " + boxSnapshot.getKey(), e);
                    }
                }

                // Full refresh rather than per-item notifications, since the list is rebuilt from
                // scratch each time.
                mysteryBoxAdapter.notifyDataSetChanged();
                if (mysteryBoxes.isEmpty()) {
                    Toast.makeText(MainActivity_MysteryBoxTournament.this, "No mystery boxes available", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error fetching mystery boxes", error.toException());
                Toast.makeText(MainActivity_MysteryBoxTournament.this, "Error loading mystery boxes", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Accepts the stored value as a whole number, a decimal or numeric text; for example, 150
     * stored as a Long gives 150.0 and "49.5" gives 49.5. Text that is not a number throws inside
     * the try, so it is logged, a toast is shown and 0.0 is returned.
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
        // Reached for a missing node, for a value of any other type, and after a parse error, so
        // the wallet shows zero rather than a stale or partial number.
        return 0.0;
    }

    private void handleAuthError() {
        Toast.makeText(this, "Phone number not found", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Logs and toasts every failure. For the balance listeners it also zeroes the affected field
     * and redraws the total.
     */
    private void handleFirebaseError(String action, DatabaseError error) {
        Log.e(TAG, "Firebase error: " + action, error.toException());
        Toast.makeText(this, "Error " + action + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
        // Relies on the action texts the two balance listeners pass: "fetching account balance"
        // zeroes accountBalance and "fetching winning balance" zeroes winningBalance. Any other
        // text skips the reset.
        if (action.contains("balance")) {
            if (action.contains("account")) {
                accountBalance = 0.0;
            } else if (action.contains("winning")) {
                winningBalance = 0.0;
            }
            updateWalletDisplay();
        }
    }

    /**
     * Passes the box id and the parsed entry fee, as a double extra, to the next screen.
     */
    private void handleOpenNowClick(MysteryBox box) {
        if (isProcessingClick) {
            Log.d(TAG, "Debounced click on Open Now for box: " + box.getId());
            return;
        }
        // Set before navigating, so another tap on any box within DEBOUNCE_DELAY returns early.
        // The flag is cleared by a delayed post rather than on return, so a quick double tap opens
        // only one screen.
        isProcessingClick = true;

        // Navigate to BoxOpeningActivity
        Intent intent = new Intent(this, BoxOpeningActivity.class);
        intent.putExtra("boxId", box.getId());
        intent.putExtra("entryFee", box.getEntryFee());
        startActivity(intent);

        // Reset debounce after delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> isProcessingClick = false, DEBOUNCE_DELAY);
    }

    /**
     * Uses the same shared debounce as the open handler, so an info tap within 300 ms of an open
     * tap, or the reverse, is ignored.
     */
    private void handleInfoClick(MysteryBox box) {
        if (isProcessingClick) {
            Log.d(TAG, "Debounced click on Info for box: " + box.getId());
            return;
        }
        isProcessingClick = true;

        // Show BoxInfoBottomSheet
        BoxInfoBottomSheet bottomSheet = BoxInfoBottomSheet.newInstance(
                box.getId(),
                box.getEntryFee(),
                box.getPossibleRewards()
        );
        bottomSheet.show(getSupportFragmentManager(), "BoxInfoBottomSheet");

        // Reset debounce after delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> isProcessingClick = false, DEBOUNCE_DELAY);
    }

    /**
     * Pops a fragment first if the back stack has one; otherwise it returns to HomeActivity
     * instead of simply finishing.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Pop the fragment from the back stack
            getSupportFragmentManager().popBackStack();
        } else {
            // Navigate back to HomeActivity
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP removes activities above an existing HomeActivity in the task, and
            // SINGLE_TOP reuses that instance instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish(); // Close the current activity
        }
    }

    /**
     * Detaches all three listeners so Firebase stops calling back into the views of a destroyed
     * activity. The null checks cover the case where checkAuthentication found no number and the
     * balance listeners were never attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountBalanceListener != null) {
            accountBalanceRef.removeEventListener(accountBalanceListener);
        }
        if (winningBalanceListener != null) {
            winningBalanceRef.removeEventListener(winningBalanceListener);
        }
        if (mysteryBoxesListener != null) {
            // A fresh reference to the same path identifies the same location, so this removes the
            // listener added in fetchMysteryBoxes.
            dbRef.child("MysteryBoxes").removeEventListener(mysteryBoxesListener);
        }
    }

    /**
     * Binds each box to a grid cell and forwards button taps to the two callbacks given at
     * construction. It reads the caller's list directly and keeps no copy of its own.
     */
    private static class MysteryBoxAdapter extends RecyclerView.Adapter<MysteryBoxAdapter.ViewHolder> {

        private final List<MysteryBox> boxes;
        private final OnOpenClickListener openClickListener;
        private final OnInfoClickListener infoClickListener;

        interface OnOpenClickListener {
            void onOpenClick(MysteryBox box);
        }

        interface OnInfoClickListener {
            void onInfoClick(MysteryBox box);
        }

        MysteryBoxAdapter(List<MysteryBox> boxes, OnOpenClickListener openClickListener, OnInfoClickListener infoClickListener) {
            this.boxes = boxes;
            this.openClickListener = openClickListener;
            this.infoClickListener = infoClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mystery_box, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Click listeners are reassigned on every bind, so a recycled cell always reports the
            // box it now shows, not the one it showed before.
            MysteryBox box = boxes.get(position);
            holder.entryFeeText.setText(String.format("Entry Fee: ₹%.2f", box.getEntryFee()));
            // The same placeholder shows while loading and when loading fails, so a missing or bad
            // URL still shows a box image.
            Glide.with(holder.itemView.getContext())
                    .load(box.getImageUrl())
                    .placeholder(R.drawable.mystery_box_placeholder)
                    .error(R.drawable.mystery_box_placeholder)
                    .into(holder.boxImage);

            holder.openNowButton.setOnClickListener(v -> openClickListener.onOpenClick(box));
            holder.infoButton.setOnClickListener(v -> infoClickListener.onInfoClick(box));
        }

        @Override
        public int getItemCount() {
            return boxes.size();
        }

        /**
         * Looks up the four child views once per cell so binding does not repeat the lookups.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView boxImage;
            TextView entryFeeText;
            Button openNowButton;
            ImageButton infoButton;

            ViewHolder(View itemView) {
                super(itemView);
                boxImage = itemView.findViewById(R.id.iv_box_image);
                entryFeeText = itemView.findViewById(R.id.tv_entry_fee);
                openNowButton = itemView.findViewById(R.id.btn_open_now);
                infoButton = itemView.findViewById(R.id.btn_info);
            }
        }
    }

    /**
     * Built by fetchMysteryBoxes only after the fee, image URL and a non-empty reward list have
     * been checked.
     */
    public static class MysteryBox {
        private String id;
        private double entryFee;
        private String imageUrl;
        private List<Reward> possibleRewards;

        public MysteryBox() {
        }

        public MysteryBox(String id, double entryFee, String imageUrl, List<Reward> possibleRewards) {
            this.id = id;
            this.entryFee = entryFee;
            this.imageUrl = imageUrl;
            this.possibleRewards = possibleRewards;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public double getEntryFee() { return entryFee; }
        public void setEntryFee(double entryFee) { this.entryFee = entryFee; }
        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public List<Reward> getPossibleRewards() { return possibleRewards; }
        public void setPossibleRewards(List<Reward> possibleRewards) { this.possibleRewards = possibleRewards; }
    }

    /**
     * Filled from each "possibleRewards" child by Firebase mapping, then passed as a list to
     * BoxInfoBottomSheet.
     */
    public static class Reward implements Serializable {
        private String rewardId;
        private String rewardName;
        private double rewardAmount;
        private String rewardImageUrl;
        private double probability;

        public Reward() {
            // Empty constructor for Firebase
        }

        public Reward(String rewardId, String rewardName, double rewardAmount, String rewardImageUrl, double probability) {
            this.rewardId = rewardId;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
            this.rewardImageUrl = rewardImageUrl;
            this.probability = probability;
        }

        public String getRewardId() { return rewardId; }
        /**
         * Set from the snapshot key after mapping, since the key sits outside the child's fields.
         */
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
         * Appends "%" to the raw double, so 12.5 gives "12.5%" and 5 gives "5.0%"; the value is
         * shown as stored, not scaled.
         */
        public String getFormattedProbability() { return probability + "%"; }
    }
}
