package com.draravex.esports786;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Static "Coming soon" screen for features that are not available yet.
 */
public class ComingSoonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout only; nothing here reads data or handles input.
        setContentView(R.layout.activity_coming_soon);
    }
}
