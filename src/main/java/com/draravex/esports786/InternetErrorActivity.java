package com.draravex.esports786;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;

/**
 * Opened on top of a screen whose connectivity check failed. Retry closes it, returning to that
 * screen, once a connection is available again.
 */
public class InternetErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_error);

        findViewById(R.id.retryBtn_internetErrorPage).setOnClickListener(v -> {
            // Only a passing check closes this screen. The screen underneath checks again in its
            // onStart and can reopen this one.
            if (CheckInternetConnection.check(InternetErrorActivity.this)) {
                finish();
            } else {
                Toast.makeText(InternetErrorActivity.this, "Still no internet connection", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
