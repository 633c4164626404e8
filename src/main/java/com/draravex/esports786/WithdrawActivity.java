/*
 * Hosts WithdrawCoinsFragment in its frame layout, so the withdrawal screen runs as an activity of
 * its own.
 */
package com.draravex.esports786;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Fragments.WithdrawCoinsFragment;

/**
 * Opened from BetSelectionActivity's withdraw panel: shows the withdrawal request screen on its
 * own.
 */
public class WithdrawActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // On recreation the fragment manager restores the fragment itself. Replacing it again
        // would discard that restored fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_WithdrawActivity, new WithdrawCoinsFragment())
                    .commit();
        }
    }
}
