package com.draravex.esports786;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Fragments.AddMoneyFragment;

/**
 * Opened from BetSelectionActivity's Add Money button: shows the UPI add-money request screen on
 * its own.
 */
public class AddMoneyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        // On recreation the fragment manager restores the existing fragment, and replacing it
        // would drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_AddMoneyActivity, new AddMoneyFragment())
                    .commit();
        }
    }
}
