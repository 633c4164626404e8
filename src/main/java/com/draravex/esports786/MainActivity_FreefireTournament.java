/*
 * Hosts the Free Fire tournament screen: it stores "freefire" as the tournament selection, then
 * swaps one of five fragments into the main frame as bottom-bar tabs are picked. Every fragment
 * switch goes on the back stack. A back press pops the stack and shows Upcoming again, and a
 * second press within 3.5 seconds moves to HomeActivity. Each time the screen starts or resumes,
 * it checks connectivity and attaches a single Firebase Realtime Database listener on
 * BlockedAccounts. If the stored mobile number appears in BlockedAccounts, a dialog shows the
 * block reason, and pressing OK logs the user out to LoginActivity.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.Fragments.OngoingFragment_freefire;
import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ResultsFragment_freefire;
import com.draravex.esports786.Fragments.UpcomingFragment_freefire;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_FreefireTournament extends AppCompatActivity {

    /**
     * The bottom bar whose item selection decides which fragment fills mainFrameLayout.
     */
    BottomNavigationView bottomNavigationView;
    /**
     * Holds the Upcoming fragment last built by setDefaultFragment; tab taps build their own local
     * fragments instead of using this field.
     */
    Fragment fragment;
    /**
     * Back-press counter that is only ever 1 or 2; 2 means a press already happened in the last
     * 3.5 seconds.
     */
    int backPressed=1;
    /**
     * The live BlockedAccounts listener, kept so it can be detached before a new one is added and
     * when the activity is destroyed.
     */
    private ValueEventListener blockingListener;
    /**
     * Set in onStart and cleared at the end of onResume, so a start followed by a resume tests
     * connectivity once, while a resume with no start before it still tests.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_freefire_tournament);

        //set selectedTournament Value in shared preferences
        SharedPreferences selectionPref=getSharedPreferences("selectionPref",Context.MODE_PRIVATE);
        // Writes "freefire" under TournamentSelection in selectionPref, replacing whatever screen
        // was recorded before.
        SharedPreferences.Editor selectionPrefEditor=selectionPref.edit();
        selectionPrefEditor.putString("TournamentSelection","freefire");
        selectionPrefEditor.apply();
        selectionPrefEditor.commit();

        bottomNavigationView=findViewById(R.id.bottomNavigationBar);

        // Runs before the listener is attached, so setSelectedItemId here only highlights the tab
        // and does not trigger a second fragment load.
        setDefaultFragment();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each matching branch builds a new fragment instance and returns true, so the bar
                // marks the tapped item as selected.
                int nextFragment=item.getItemId();

                if(nextFragment==R.id.navigation_upcoming)
                {
                    Fragment fragment=new UpcomingFragment_freefire();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_ongoing)
                {
                    Fragment fragment=new OngoingFragment_freefire();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_results)
                {
                    Fragment fragment=new ResultsFragment_freefire();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_refer)
                {
                    Fragment fragment=new ReferFragment();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_profile)
                {
                    Fragment fragment=new ProfileFragment();
                    loadFragment(fragment);

                    return true;
                }
                // Any other item id returns false, so the bar keeps its current selection and the
                // frame keeps its fragment.
                return false;
            }
        });
    }

    /**
     * Shows a fresh Upcoming fragment and highlights its tab; this runs at creation and after
     * every back press.
     */
    private void setDefaultFragment() {
        fragment=new UpcomingFragment_freefire();
        loadFragment(fragment);
        bottomNavigationView.setSelectedItemId(R.id.navigation_upcoming);
    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment sits in mainFrameLayout, and addToBackStack records
        // the switch so the system back action can pop it.
        transaction.replace(R.id.mainFrameLayout,fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // super pops the top back-stack entry first, and Upcoming is loaded right after, so the
        // frame shows Upcoming after any back press that keeps the screen open.
        super.onBackPressed();
        setDefaultFragment();
        // Trace: the first press at 0s raises the counter from 1 to 2 and schedules a reset at
        // 3.5s. A second press at 2s finds 2 and leaves the screen. A second press at 4s finds the
        // counter already reset to 1, so it only counts as a new first press.
        if (backPressed < 2)
        {
            backPressed = backPressed + 1;

            // reset the counter if the second press doesn't come in time
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            backPressed = 1;
                        }
                    }, 3500);

        }
        else {
            // finish removes this screen, so going back from HomeActivity does not return here.
            startActivity(new Intent(MainActivity_FreefireTournament.this, HomeActivity.class));
            finish();


        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        // Runs on every start, and checkUserBlockingStatus replaces any listener it attached
        // earlier.
        checkUserBlockingStatus();
        // When CheckInternetConnection.check returns false, shows a toast and opens
        // InternetErrorActivity over this screen.
        if (!CheckInternetConnection.check(MainActivity_FreefireTournament.this))
        {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUserBlockingStatus();
        // Skips the test when onStart just ran it; a resume alone, such as after a dialog or
        // partial cover, still tests.
        if (!checkedOnStart && !CheckInternetConnection.check(MainActivity_FreefireTournament.this))
        {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }

        // Cleared here so the next resume that has no onStart before it runs the connectivity
        // test.
        checkedOnStart = false;
    }

    @Override
    protected void onDestroy() {
        // Detaches from the same BlockedAccounts path so snapshot callbacks stop reaching this
        // activity once it is destroyed.
        if (blockingListener != null) {
            FirebaseDatabase.getInstance().getReference("BlockedAccounts").removeEventListener(blockingListener);
            blockingListener = null;
        }
        super.onDestroy();
    }

    /**
     * Subscribes to the whole BlockedAccounts node and compares each snapshot against the
     * mobileNumber in accountPref.
     */
    public void checkUserBlockingStatus() {

        SharedPreferences accountPref = getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        FirebaseDatabase rootNode = FirebaseDatabase.getInstance();
        DatabaseReference reference;

        reference = rootNode.getReference("BlockedAccounts");
        // Detaching first keeps one active listener, even though onStart and onResume both call
        // this method.
        if (blockingListener != null) reference.removeEventListener(blockingListener);
        // addValueEventListener returns the listener it was given; the listener fires once with
        // the current data and again on each change under BlockedAccounts.
        blockingListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (accountPref.getString("mobileNumber", "").isEmpty()) return; // logged out: child("") would be the whole node
                // The user counts as blocked when BlockedAccounts has a child whose key equals the
                // stored mobile number.
                if (snapshot.child(accountPref.getString("mobileNumber", null)).exists()) {
                    // The child's blockReason value becomes the text shown in the dialog.
                    String blockReasonTxt = snapshot.child(accountPref.getString("mobileNumber", null)).child("blockReason").getValue().toString();

                    final Dialog blockedUserDialog;
                    blockedUserDialog = new Dialog(MainActivity_FreefireTournament.this);
                    blockedUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // requestFeature has to come before setContentView below, because Android
                    // rejects window features once content has been added.
                    blockedUserDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Back and outside touches do not close the dialog, so OK is the only way out.
                    blockedUserDialog.setCancelable(false);
                    blockedUserDialog.setContentView(R.layout.user_blocked_layout);

                    TextView userBlockedReasonTv;
                    Button okBtn;

                    userBlockedReasonTv = blockedUserDialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout);
                    okBtn = blockedUserDialog.findViewById(R.id.okBtn_userBlockedDialogLayout);

                    userBlockedReasonTv.setText(blockReasonTxt);

                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing mobileNumber to an empty string makes the guard in
                            // onDataChange ignore later snapshots; the user is then sent to
                            // LoginActivity and this screen is finished.
                            blockedUserDialog.dismiss();
                            SharedPreferences.Editor accountPrefEditor = accountPref.edit();
                            accountPrefEditor.putString("mobileNumber", "");
                            accountPrefEditor.apply();
                            accountPrefEditor.commit();

                            startActivity(new Intent(MainActivity_FreefireTournament.this, LoginActivity.class));
                            finish();
                        }
                    });

                    blockedUserDialog.show();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
