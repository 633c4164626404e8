/*
 * Shows the privacy policy layout and sends the user to an error screen when there is no internet
 * connection. The check runs in onStart, and again in onResume only when no start came just before
 * it, tracked by the checkedOnStart flag.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;

public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * True only between onStart and the onResume that follows it.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        getSharedPreferences("appControlPref" , MODE_PRIVATE);


    }

    @Override
    protected void onResume() {
        super.onResume();


        // Skipped when onStart just checked, so one return to the screen gives at most one toast
        // and one error screen.
        if (!checkedOnStart && !CheckInternetConnection.check(PrivacyPolicyActivity.this)) {

            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));

        }

        checkedOnStart = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;

        if (!CheckInternetConnection.check(PrivacyPolicyActivity.this)) {

            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
