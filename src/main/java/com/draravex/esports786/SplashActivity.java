/*
 * Launch screen. It starts a one-time read of AppControl and routes the user without waiting for
 * that read. The read's callback copies every listed remote value, or a default, into
 * "appControlPref" in one editor. It then tells two wallet classes to refresh their static
 * exchange-rate values. putString, putInt and putBoolean are the shared helpers that turn each
 * snapshot child into a preference value.
 */
package com.draravex.esports786;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Fragments.WithdrawCoinsFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Launcher. Caches AppControl into "appControlPref", then opens HomeActivity when a mobile number
 * is stored in "accountPref" (null and "" both mean logged out), otherwise LoginActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Asynchronous: the activity moves on and finishes at once, so the next screen may still
        // see the previous run's cache, or none on a first launch.
        getAppControlDetails(this);

        SharedPreferences accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);
        // The stored value defaults to "" when absent, and TextUtils.isEmpty treats null and ""
        // alike, so either sends the user to login.
        if (!TextUtils.isEmpty(accountPref.getString("mobileNumber", ""))) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        } else {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        }
        // Finishing removes the splash from the back stack, so Back from the next screen doesn't
        // return here.
        finish();
    }

    /**
     * Reads AppControl once and mirrors it into "appControlPref": the keys HomeActivity also
     * writes, plus the ones only other screens read (adminEmail, appAboutText, coinExchageRate,
     * coinExchangeCurrency, demoAccountNumber, upiId, tictactoemessage). Missing strings become
     * "", missing numbers 0 and missing flags false, as in HomeActivity. Afterwards the wallet's
     * static exchange-rate fields are refreshed.
     */
    public static void getAppControlDetails(Context context) {
        // Taken from the context before the read starts; the callback needs only these
        // preferences, not the activity that called it.
        SharedPreferences appControlPref = context.getSharedPreferences("appControlPref", Context.MODE_PRIVATE);

        FirebaseDatabase.getInstance().getReference("AppControl").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // One editor gathers every value and is applied once below, so readers never see a
                // half-updated cache.
                SharedPreferences.Editor appControlPrefEditor = appControlPref.edit();

                // Every key is written even when absent remotely, so a value deleted in AppControl
                // falls back to its default instead of keeping the old cached one.
                putString(appControlPrefEditor, dataSnapshot, "adminContact", "");
                putString(appControlPrefEditor, dataSnapshot, "adminEmail", "");
                putString(appControlPrefEditor, dataSnapshot, "appAboutText", "This app is developed by Northwind Apps");
                putString(appControlPrefEditor, dataSnapshot, "publicNotification", "No Notification for you!");
                putString(appControlPrefEditor, dataSnapshot, "privacyPolicyWebLink", "");
                putString(appControlPrefEditor, dataSnapshot, "oneSignalAppId", "");
                putString(appControlPrefEditor, dataSnapshot, "youtubeChannelLink", "");
                putString(appControlPrefEditor, dataSnapshot, "appLink", "");
                putString(appControlPrefEditor, dataSnapshot, "referMessage", "");
                putString(appControlPrefEditor, dataSnapshot, "termsConditionsWebLink", "");
                putString(appControlPrefEditor, dataSnapshot, "coinExchangeCurrency", "$");
                putString(appControlPrefEditor, dataSnapshot, "demoAccountNumber", "0");
                putString(appControlPrefEditor, dataSnapshot, "upiId", "merchant@okbizaxis");
                putString(appControlPrefEditor, dataSnapshot, "tictactoemessage",
                        "Join me in the ultimate Tic Tac Toe battle! Win real money and climb the leaderboard. Download now and let's play!");

                // A missing count is cached as 0.
                putInt(appControlPrefEditor, dataSnapshot, "signupBonus");
                putInt(appControlPrefEditor, dataSnapshot, "referralBonus");
                putInt(appControlPrefEditor, dataSnapshot, "minimumWithdrawal");
                putInt(appControlPrefEditor, dataSnapshot, "minimumCoinSharingLimit");

                // The key is spelled "coinExchageRate" both here and where it is read.
                Object coinExchangeRate = dataSnapshot.child("coinExchageRate").getValue();
                // Numbers come back as Long or Double and are parsed from their text, e.g. 0.5
                // gives 0.5f. A missing value gives 0.01f, and text that isn't a number makes
                // parseFloat throw.
                appControlPrefEditor.putFloat("coinExchageRate", coinExchangeRate != null ? Float.parseFloat(coinExchangeRate.toString()) : 0.01f);

                // Here the preference key and the remote name are the same; they differ only for
                // the trivia and brain teaser flags.
                putBoolean(appControlPrefEditor, dataSnapshot, "paymentIdSystemEnable", "paymentIdSystemEnable");
                putBoolean(appControlPrefEditor, dataSnapshot, "topUpEnable", "topUpEnable");
                putBoolean(appControlPrefEditor, dataSnapshot, "enablePubgCard", "enablePubgCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableFreefireCard", "enableFreefireCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableCallOfDutyCard", "enableCallOfDutyCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableLoneWolfCard", "enableLoneWolfCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableProGunsCard", "enableProGunsCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableLowEntryCard", "enableLowEntryCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableHighEntryCard", "enableHighEntryCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableNightModeCard", "enableNightModeCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableFreeMatchCard", "enableFreeMatchCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enablePrivateLoneWolfCard", "enablePrivateLoneWolfCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enablePrivateClashSquadCard", "enablePrivateClashSquadCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableMinesCard", "enableMinesCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableDragonTowerCard", "enableDragonTowerCard");
                // Same remote names as in HomeActivity for these two flags.
                putBoolean(appControlPrefEditor, dataSnapshot, "enableTriviaCard", "triviaCardEnabled");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableBrainTeaserCard", "brainTeaserCardEnabled");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableTicTacToeCard", "enableTicTacToeCard");
                putBoolean(appControlPrefEditor, dataSnapshot, "enableDuoMatchCard", "enableDuoMatchCard");

                putString(appControlPrefEditor, dataSnapshot, "pubgCardTitle", "PUBG");
                putString(appControlPrefEditor, dataSnapshot, "freefireCardTitle", "Free Fire");
                putString(appControlPrefEditor, dataSnapshot, "codCardTitle", "COD");
                putString(appControlPrefEditor, dataSnapshot, "loneWolfCardTitle", "Lone Wolf");
                putString(appControlPrefEditor, dataSnapshot, "proGunsCardTitle", "Pro Guns");
                putString(appControlPrefEditor, dataSnapshot, "lowEntryCardTitle", "Low Entry");
                putString(appControlPrefEditor, dataSnapshot, "highEntryCardTitle", "High Entry");
                putString(appControlPrefEditor, dataSnapshot, "nightModeCardTitle", "Night Mode");
                putString(appControlPrefEditor, dataSnapshot, "freeMatchCardTitle", "Free Match");
                putString(appControlPrefEditor, dataSnapshot, "privateLoneWolfCardTitle", "Private Lone Wolf");
                putString(appControlPrefEditor, dataSnapshot, "privateClashSquadCardTitle", "Private Clash Squad");
                putString(appControlPrefEditor, dataSnapshot, "minesCardTitle", "Mines");
                putString(appControlPrefEditor, dataSnapshot, "dragonTowerCardTitle", "Dragon Tower");
                putString(appControlPrefEditor, dataSnapshot, "triviaCardTitle", "Trivia");
                putString(appControlPrefEditor, dataSnapshot, "brainTeaserCardTitle", "Brain Teaser");
                putString(appControlPrefEditor, dataSnapshot, "ticTacToeCardTitle", "Tic Tac Toe");
                putString(appControlPrefEditor, dataSnapshot, "duoMatchCardTitle", "Duo Match");

                // apply updates the in-memory preferences at once and writes to disk later, so the
                // values are already visible to the two calls below.
                appControlPrefEditor.apply();

                // Both are static and swallow their own errors when the wallet screens are not open.
                WalletActivity.setExchangeRateValues();
                WithdrawCoinsFragment.setExchangeRateValuesInStrings();
            }

            // On failure nothing is written, so the cache keeps its previous values, and readers
            // fall back to their own getString defaults if it was never filled.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Non-text values are stored as their text, e.g. the number 5 as "5" and true as "true".
     */
    private static void putString(SharedPreferences.Editor editor, DataSnapshot snapshot, String key, String defaultValue) {
        Object value = snapshot.child(key).getValue();
        editor.putString(key, value != null ? value.toString() : defaultValue);
    }

    /**
     * Whole numbers only, as in HomeActivity: a value such as 10.5 throws NumberFormatException.
     */
    private static void putInt(SharedPreferences.Editor editor, DataSnapshot snapshot, String key) {
        // A missing value gives 0. A stored Long prints as plain digits, e.g. 25 as "25", which
        // parses; one beyond int range also throws.
        Object value = snapshot.child(key).getValue();
        editor.putInt(key, value != null ? Integer.parseInt(value.toString()) : 0);
    }

    /**
     * parseBoolean ignores case, so true and "TRUE" give true, while "yes", 1 or a missing value
     * all give false.
     */
    private static void putBoolean(SharedPreferences.Editor editor, DataSnapshot snapshot, String key, String remoteName) {
        Object value = snapshot.child(remoteName).getValue();
        editor.putBoolean(key, value != null && Boolean.parseBoolean(value.toString()));
    }
}
