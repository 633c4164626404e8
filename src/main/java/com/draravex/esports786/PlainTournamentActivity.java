package com.draravex.esports786;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;

/**
 * Shared screen for the HomeActivity cards whose tournaments have no screen of their own yet: it
 * shows the card title HomeActivity caches in appControlPref (or a default) and a note that no
 * matches are listed.
 */
public abstract class PlainTournamentActivity extends AppCompatActivity {

    /**
     * These are final and set only through the constructor. Android creates activities through a
     * no-argument constructor, so each subclass needs one that passes both values.
     */
    private final String titlePrefKey;
    private final String defaultTitle;

    /**
     * titlePrefKey may be null when no single card title belongs to the screen.
     */
    protected PlainTournamentActivity(String titlePrefKey, String defaultTitle) {
        this.titlePrefKey = titlePrefKey;
        this.defaultTitle = defaultTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_tournament);

        TextView titleTv = findViewById(R.id.titleTv_plainTournament);
        // With a key, the cached title is used; defaultTitle appears only when that key has never
        // been stored.
        titleTv.setText(titlePrefKey == null ? defaultTitle
                : getSharedPreferences("appControlPref", MODE_PRIVATE).getString(titlePrefKey, defaultTitle));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the check repeats whenever this screen comes back into view.
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }
}
