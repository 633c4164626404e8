/*
 * Hosts the Pro Guns tournament screens: a bottom navigation bar swaps upcoming, ongoing, results,
 * refer and profile fragments into one frame. On creation it records "proguns" as the tournament
 * selection in preferences. Each start and resume checks connectivity and attaches a Firebase
 * listener on "BlockedAccounts". When the stored mobile number appears there, the listener shows a
 * dialog that cannot be dismissed and logs the user out. Back presses return to the upcoming tab,
 * and a second press within 3.5 seconds goes to HomeActivity.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.Fragments.OngoingFragment_proguns;
import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ResultsFragment_proguns;
import com.draravex.esports786.Fragments.UpcomingFragment_proguns;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_ProGunsTournament extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    Fragment fragment;
    /**
     * 1 means no recent back press; 2 means one press happened within the last 3.5 seconds.
     */
    int backPressed=1;
    /**
     * Held so repeated checks replace the listener instead of stacking new ones, and so onDestroy
     * can remove it.
     */
    ValueEventListener blockingStatusListener;
    /**
     * True only between onStart and the next onResume.
     */
    boolean checkedOnStart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pro_guns_tournament);

        SharedPreferences selectionPref = getSharedPreferences("selectionPref", MODE_PRIVATE);
        SharedPreferences.Editor selectionPrefEditor = selectionPref.edit();
        // Written under the key "TournamentSelection" on every creation of this activity.
        selectionPrefEditor.putString("TournamentSelection", "proguns");
        selectionPrefEditor.apply();
        selectionPrefEditor.commit();

        bottomNavigationView = findViewById(R.id.bottomNavigationBar);

        setDefaultFragment();

        // Registered after setDefaultFragment, so the setSelectedItemId call made there during
        // onCreate cannot reach this listener; at startup the default fragment is loaded only by
        // the explicit loadFragment. Unknown ids return false, which leaves the selection
        // unchanged.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                Fragment fragment;
                if (id == R.id.navigation_upcoming) {
                    fragment = new UpcomingFragment_proguns();
                } else if (id == R.id.navigation_ongoing) {
                    fragment = new OngoingFragment_proguns();
                } else if (id == R.id.navigation_results) {
                    fragment = new ResultsFragment_proguns();
                } else if (id == R.id.navigation_refer) {
                    fragment = new ReferFragment();
                } else if (id == R.id.navigation_profile) {
                    fragment = new ProfileFragment();
                } else {
                    return false;
                }
                loadFragment(fragment);
                return true;
            }
        });
    }
    private void setDefaultFragment(){
        fragment = new UpcomingFragment_proguns();
        loadFragment(fragment);
        bottomNavigationView.setSelectedItemId(R.id.navigation_upcoming);
    }

    /**
     * Every load replaces the frame's content and adds a back stack entry, so each tab switch is
     * one step for the back button to undo.
     */
    private void loadFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mainFrameLayout, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
    @Override
    public void onBackPressed() {
        // Lets the default handling pop the last fragment transaction, then loads the upcoming tab
        // again.
        super.onBackPressed();
        setDefaultFragment();
        // Trace: a first press raises backPressed from 1 to 2 and schedules a reset to 1 after
        // 3500 ms. A second press before the reset takes the else branch and opens HomeActivity. A
        // press after 4 seconds finds 1 again and only restarts the timer.
        if (backPressed < 2) {
            backPressed = backPressed + 1;
            // Handler() with no looper binds to the current thread's looper, here the main thread,
            // so the reset runs on the same thread as the presses.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = 1;
                }
            },3500);
        } else {
            startActivity(new Intent(MainActivity_ProGunsTournament.this,HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        // onStart and onResume both run the blocking check, so a normal start runs it twice; the
        // connectivity check runs once, as onResume skips it after a start.
        checkUserBlockingStatus();
        if (!CheckInternetConnection.check(MainActivity_ProGunsTournament.this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUserBlockingStatus();
        if (!checkedOnStart && !CheckInternetConnection.check(MainActivity_ProGunsTournament.this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
        // Cleared so that a later resume after only a pause, with no new onStart, runs its own
        // connectivity check.
        checkedOnStart = false;
    }

    @Override
    protected void onDestroy() {
        // Removes the block listener before the superclass teardown and clears the field so
        // nothing holds it afterwards.
        if (blockingStatusListener != null) {
            FirebaseDatabase.getInstance().getReference("BlockedAccounts").removeEventListener(blockingStatusListener);
            blockingStatusListener = null;
        }
        super.onDestroy();
    }

    //check if the user's account is blocked
    public void checkUserBlockingStatus() {
        SharedPreferences accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = database.getReference("BlockedAccounts");
        // Removes the previous call's listener first, so only one listener stays attached however
        // often start and resume run.
        if (blockingStatusListener != null) {
            dbRef.removeEventListener(blockingStatusListener);
        }
        // The listener receives the whole "BlockedAccounts" node when attached and on every
        // change, and looks up the user's entry by the stored mobile number as the key.
        blockingStatusListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (accountPref.getString("mobileNumber", "").isEmpty()) return; // logged out: child("") would be the whole node
                if (snapshot.child(accountPref.getString("mobileNumber", null)).exists()) {
                    // The entry's "blockReason" value is shown as text in the dialog.
                    String blockReasonTxt = snapshot.child(accountPref.getString("mobileNumber", null)).child("blockReason").getValue().toString();
                    final Dialog blockedUserDialog = new Dialog(MainActivity_ProGunsTournament.this);
                    blockedUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
                    blockedUserDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so the back button and taps outside cannot close it; only
                    // the OK button leaves.
                    blockedUserDialog.setCancelable(false);
                    blockedUserDialog.setContentView(R.layout.user_blocked_layout);

                    TextView userBlockedReasonTv = blockedUserDialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout);
                    Button okBtn = blockedUserDialog.findViewById(R.id.okBtn_userBlockedDialogLayout);

                    userBlockedReasonTv.setText(blockReasonTxt);

                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blockedUserDialog.dismiss();

                            // Clearing the stored number logs the user out, and the empty value
                            // makes later listener calls return early. The login screen is then
                            // started and this activity finished.
                            SharedPreferences.Editor accountPrefEditor = accountPref.edit();
                            accountPrefEditor.putString("mobileNumber", "");
                            accountPrefEditor.apply();
                            accountPrefEditor.commit();

                            startActivity(new Intent(MainActivity_ProGunsTournament.this, LoginActivity.class));
                            finish();
                        }
                    });
                    blockedUserDialog.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
}
