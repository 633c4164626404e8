/*
 * Hosts the wallet screen: two balance labels kept live from the account node, an exchange-rate
 * label read from preferences, and five chips that each swap a fragment into one frame. onCreate
 * loads the deposit fragment as the default, then attaches a value listener that stays until
 * onDestroy. onStart and onResume share the checkedOnStart flag, so the connectivity check runs
 * once per start and again on later resumes. The hardware back key opens a tournament main screen
 * chosen by a stored selection.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.Fragments.ConvertBalanceFragment;
import com.draravex.esports786.Fragments.DepositCoinsFragment;
import com.draravex.esports786.Fragments.ShareCoinsFragment;
import com.draravex.esports786.Fragments.TransactionHistoryFragment;
import com.draravex.esports786.Fragments.WithdrawCoinsFragment;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.chip.Chip;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class WalletActivity extends AppCompatActivity {

    /**
     * Static, like the two exchange-rate labels, so setExchangeRateValues can run without an
     * instance; these fields hold whatever the most recent onCreate assigned.
     */
    static SharedPreferences appControlPref;
    SharedPreferences accountPref;
    SharedPreferences selectionPref;

    ImageView backActivityBtn;
    Chip addCoinBtn, withdrawCoinsBtn, shareCoinsBtn, transactionHistoryBtn, convertCoinsBtn;
    static TextView coinExchangeRateTv, coinExchangeCurrencyTv;
    TextView depositBalanceTv, withdrawalBalanceTv;

    FirebaseDatabase firebaseDatabase;
    Fragment fragment;
    DatabaseReference balanceRef;
    ValueEventListener balanceListener;
    /**
     * Set true by onStart and cleared by onResume, so the resume that directly follows a start
     * does not repeat the check onStart just made.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        firebaseDatabase = FirebaseDatabase.getInstance();
        appControlPref = getSharedPreferences("appControlPref", MODE_PRIVATE);
        accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);
        selectionPref = getSharedPreferences("selectionPref", MODE_PRIVATE);

        backActivityBtn = findViewById(R.id.backActivityBtn_WalletActivity);
        backActivityBtn.setOnClickListener(view -> {
            // This button always opens MainActivity_FreefireTournament, whatever the stored
            // tournament selection; only the hardware back key follows that selection.
            startActivity(new Intent(WalletActivity.this, MainActivity_FreefireTournament.class));
            finish();
        });

        addCoinBtn = findViewById(R.id.depositCoinsBtn_WalletPage);
        withdrawCoinsBtn = findViewById(R.id.withdrawCoinsBtn_WalletPage);
        shareCoinsBtn = findViewById(R.id.shareCoinsBtn_WalletPage);
        transactionHistoryBtn = findViewById(R.id.transactionHistoryBtn_walletPage);

        depositBalanceTv = findViewById(R.id.depositWalletBalanceTxt_WalletPage);
        withdrawalBalanceTv = findViewById(R.id.withdrawalWalletBalanceTxt_WalletPage);

        coinExchangeRateTv = findViewById(R.id.coinExchangeRateTv_WalletPage);
        coinExchangeCurrencyTv = findViewById(R.id.coinExchangeCurrencyTv_WalletPage);

        convertCoinsBtn = findViewById(R.id.convertBalanceBtn_walletPage);

        // Animation
        Animation addCoinAnim = AnimationUtils.loadAnimation(this, R.anim.left_to_right_anim);
        Animation withdrawCoinsAnim = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim);
        Animation shareCoinsAnim = AnimationUtils.loadAnimation(this, R.anim.right_to_left_anim);
        Animation transactionHistoryAnim = AnimationUtils.loadAnimation(this, R.anim.left_to_right_anim);
        Animation convertCoinsAnim = AnimationUtils.loadAnimation(this, R.anim.right_to_left_anim);

        addCoinBtn.startAnimation(addCoinAnim);
        withdrawCoinsBtn.startAnimation(withdrawCoinsAnim);
        shareCoinsBtn.startAnimation(shareCoinsAnim);
        transactionHistoryBtn.startAnimation(transactionHistoryAnim);
        convertCoinsBtn.startAnimation(convertCoinsAnim);

        findViewById(R.id.depositBalanceCardView).startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right_anim));
        findViewById(R.id.withdrawalBalanceCardView).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim));
        findViewById(R.id.exchangeRateCardView).startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_anim));

        // Runs before the chip listeners are set, selecting the deposit chip directly, so the
        // default state needs no click.
        setDefaultFragment();

        try {
            // Any exception from this call is ignored, and the labels then show whatever the
            // preferences already hold.
            SplashActivity.getAppControlDetails(this);
        } catch (Exception ignored) { }

        setExchangeRateValues();
        getWinningBalanceDetails();

        // Fragments
        shareCoinsBtn.setOnClickListener(view -> {
            // Each press builds a new fragment instance and marks only this chip as selected,
            // clearing the other four. The other four handlers follow the same pattern for their
            // own fragment and chip.
            fragment = new ShareCoinsFragment();
            loadFragment(fragment);
            shareCoinsBtn.setSelected(true);
            addCoinBtn.setSelected(false);
            withdrawCoinsBtn.setSelected(false);
            transactionHistoryBtn.setSelected(false);
            convertCoinsBtn.setSelected(false);
        });

        addCoinBtn.setOnClickListener(view -> {
            fragment = new DepositCoinsFragment();
            loadFragment(fragment);
            addCoinBtn.setSelected(true);
            withdrawCoinsBtn.setSelected(false);
            transactionHistoryBtn.setSelected(false);
            shareCoinsBtn.setSelected(false);
            convertCoinsBtn.setSelected(false);
        });

        withdrawCoinsBtn.setOnClickListener(view -> {
            fragment = new WithdrawCoinsFragment();
            loadFragment(fragment);
            addCoinBtn.setSelected(false);
            withdrawCoinsBtn.setSelected(true);
            transactionHistoryBtn.setSelected(false);
            shareCoinsBtn.setSelected(false);
            convertCoinsBtn.setSelected(false);
        });

        transactionHistoryBtn.setOnClickListener(view -> {
            fragment = new TransactionHistoryFragment();
            loadFragment(fragment);
            addCoinBtn.setSelected(false);
            withdrawCoinsBtn.setSelected(false);
            transactionHistoryBtn.setSelected(true);
            shareCoinsBtn.setSelected(false);
            convertCoinsBtn.setSelected(false);
        });

        convertCoinsBtn.setOnClickListener(view -> {
            fragment = new ConvertBalanceFragment();
            loadFragment(fragment);
            addCoinBtn.setSelected(false);
            withdrawCoinsBtn.setSelected(false);
            transactionHistoryBtn.setSelected(false);
            convertCoinsBtn.setSelected(true);
            shareCoinsBtn.setSelected(false);
        });
    }

    /**
     * Falls back to 0.01 and "$" when the keys are absent. Any exception, such as the static views
     * still being null before onCreate has run, is swallowed and leaves the labels unchanged.
     */
    public static void setExchangeRateValues() {
        try {
            coinExchangeRateTv.setText(String.valueOf(appControlPref.getFloat("coinExchageRate", 0.01f)));
            coinExchangeCurrencyTv.setText(appControlPref.getString("coinExchangeCurrency", "$"));
        } catch (Exception e) {
        }
    }

    private void setDefaultFragment() {
        fragment = new DepositCoinsFragment();
        loadFragment(fragment);
        addCoinBtn.setSelected(true);
        withdrawCoinsBtn.setSelected(false);
        transactionHistoryBtn.setSelected(false);
        convertCoinsBtn.setSelected(false);
        shareCoinsBtn.setSelected(false);
    }

    private void getWinningBalanceDetails() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        try {
            // Any exception while building the reference or attaching the listener is printed and
            // reported with a toast. In that case balanceListener stays null, so onDestroy skips
            // removal.
            DatabaseReference dbRef = firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber", null));
            // This listener stays attached until the activity is destroyed, so both balance labels
            // update whenever anything under the account node changes.
            balanceRef = dbRef;
            // addValueEventListener returns the listener it was given, and that listener is kept
            // here so onDestroy can detach it.
            balanceListener = dbRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Each balance is shown through toString of whatever type is stored, so a
                    // number arrives as its plain text. A missing child leaves that label's
                    // previous text in place.
                    Object winningVal = snapshot.child("winningBalance").getValue();
                    if (winningVal != null) {
                        String winningBal = winningVal.toString();
                        withdrawalBalanceTv.setText(winningBal);
                    }

                    Object depositVal = snapshot.child("accountBalance").getValue();
                    if (depositVal != null) {
                        String depositBal = depositVal.toString();
                        depositBalanceTv.setText(depositBal);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "something went wrong -- checking Balance", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the frame held. addToBackStack records each swap, so
        // every chip press adds one back-stack entry.
        fragmentTransaction.replace(R.id.frameLayout_WalletPage, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Each branch reads the same key with a different default. A missing key returns
            // "pubg" on the first read and opens MainActivity_PubgTournament. A stored "cod" fails
            // the first four comparisons and matches the fifth. A value matching none of the five
            // opens nothing and leaves the key to the superclass.
            if (selectionPref.getString("TournamentSelection", "pubg").equals("pubg")) {
                startActivity(new Intent(WalletActivity.this, MainActivity_PubgTournament.class));
                finish();
            }
            else if (selectionPref.getString("TournamentSelection", "freefire").equals("freefire")) {
                startActivity(new Intent(WalletActivity.this, MainActivity_FreefireTournament.class));
                finish();
            }
            else if (selectionPref.getString("TournamentSelection", "LoneWolf").equals("LoneWolf")) {
                startActivity(new Intent(WalletActivity.this, MainActivity_LoneWolfTournament.class));
                finish();
            }
            else if (selectionPref.getString("TournamentSelection", "proguns").equals("proguns")) {
                startActivity(new Intent(WalletActivity.this, MainActivity_ProGunsTournament.class));
                finish();
            }
            else if (selectionPref.getString("TournamentSelection", "cod").equals("cod")) {
                startActivity(new Intent(WalletActivity.this, MainActivity_CodTournament.class));
                finish();
            }
        }
        // Reached in every case, including after finish() in a matching branch.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            SplashActivity.getAppControlDetails(this);
        } catch (Exception ignored) { }

        setExchangeRateValues();

        // Skipped for the resume that directly follows onStart, which has already checked; resumes
        // that follow only a pause do run the check.
        if (!checkedOnStart && !CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
        // Cleared on every resume, so the next resume not preceded by onStart runs the check.
        checkedOnStart = false;
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so that no further balance updates reach the labels of a
        // destroyed activity.
        if (balanceRef != null && balanceListener != null) {
            balanceRef.removeEventListener(balanceListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        // onResume skips its connectivity check after this one.
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }
}
