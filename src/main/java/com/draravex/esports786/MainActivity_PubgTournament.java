/*
 * Hosts the PUBG tournament screens: a bottom navigation bar swaps fragments into one frame,
 * starting on the upcoming list. Each switch goes through loadFragment, which adds a back-stack
 * entry. Back pops that entry and returns to the upcoming list, and a second Back within 3.5
 * seconds leaves for HomeActivity. Every start and resume re-attaches one Firebase listener on
 * BlockedAccounts; when the stored mobile number is listed, it shows a blocking dialog, clears the
 * number and sends the user to login. Connectivity is checked once per start or resume, and the
 * user is sent to InternetErrorActivity when offline.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.Fragments.OngoingFragment_pubg;
import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ResultsFragment_pubg;
import com.draravex.esports786.Fragments.UpcomingFragment_pubg;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_PubgTournament extends AppCompatActivity {


    BottomNavigationView bottomNavigationView;
    /**
     * Holds only the fragment made by setDefaultFragment; the navigation listener builds its own
     * local fragments.
     */
    Fragment fragment;
    /**
     * Count of recent Back presses: 1 means none pending, and 2 means one press within the last
     * 3.5 seconds.
     */
    int backPressed = 1;
    /**
     * Kept so the same listener instance can be detached, both before a new one is added and in
     * onDestroy.
     */
    private ValueEventListener blockingListener;
    /**
     * True between onStart and the onResume that follows it, so onResume can skip the connectivity
     * check onStart just ran.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pubg_tournament);

        // Records pubg as the tournament selection in the selectionPref file every time this
        // screen is created.
        SharedPreferences selectionPref = getSharedPreferences("selectionPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor selectionPrefEditor = selectionPref.edit();
        selectionPrefEditor.putString("TournamentSelection", "pubg");
        selectionPrefEditor.apply();
        selectionPrefEditor.commit();

        bottomNavigationView = findViewById(R.id.bottomNavigationBar);

        // Runs before the selection listener is attached below, so selecting the upcoming item
        // here only moves the highlight and does not load a second fragment.
        setDefaultFragment();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                
                // Each known item builds a fresh fragment and returns true so the bar highlights
                // it; an unknown id returns false and the highlight stays where it was.
                if (itemId == R.id.navigation_upcoming) {
                    Fragment fragment = new UpcomingFragment_pubg();
                    loadFragment(fragment);
                    return true;
                }else if (itemId == R.id.navigation_ongoing) {
                    Fragment fragment = new OngoingFragment_pubg();
                    loadFragment(fragment);
                    return true;
                }else if (itemId == R.id.navigation_results) {
                    Fragment fragment = new ResultsFragment_pubg();
                    loadFragment(fragment);
                    return true;
                }else if (itemId == R.id.navigation_refer) {
                    Fragment fragment = new ReferFragment();
                    loadFragment(fragment);
                    return true;
                }else if (itemId == R.id.navigation_profile) {
                    Fragment fragment = new ProfileFragment();
                    loadFragment(fragment);
                    return true;
                }

                return false;
            }
        });
    }

    private void setDefaultFragment(){

        fragment = new UpcomingFragment_pubg();
        loadFragment(fragment);
        bottomNavigationView.setSelectedItemId(R.id.navigation_upcoming);
    }

    /**
     * Replaces whatever is in mainFrameLayout and pushes the transaction on the back stack, so
     * every tab switch adds one entry that Back can pop.
     */
    private void loadFragment(Fragment fragment){

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The superclass pops the top back-stack entry first, and the upcoming list is then loaded
        // again, so after Back the frame shows that tab.
        super.onBackPressed();
        setDefaultFragment();

        // The first press raises the count to 2 and queues a reset to 1 for 3500 ms later. Presses
        // at 0 s and 2 s reach the else branch and open HomeActivity; a second press at 4 s finds
        // the count already reset and counts as a first press again.
        if(backPressed < 2){
            backPressed +=1;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = 1;
                }
            },3500);
        }else{
            startActivity(new Intent(MainActivity_PubgTournament.this, HomeActivity.class));
            finish();
        }
    }

    /**
     * onStart and onResume both run when the screen first appears, so the blocking check runs
     * twice; the connectivity check runs once, as onResume skips it after a start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Lets the onResume that follows skip a second connectivity check.
        checkedOnStart = true;
        checkUserBlockingStatus();

        if(!CheckInternetConnection.check(MainActivity_PubgTournament.this)){
            Toast.makeText(getApplicationContext(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(),InternetErrorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUserBlockingStatus();

        if(!checkedOnStart && !CheckInternetConnection.check(MainActivity_PubgTournament.this)){
            Toast.makeText(getApplicationContext(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(),InternetErrorActivity.class));
        }
        // Cleared so that a later resume without a fresh start, after the screen was only paused,
        // still checks connectivity.
        checkedOnStart = false;
    }

    @Override
    protected void onDestroy() {
        // Detaches the long-lived database listener so it stops calling back into a destroyed
        // activity; it is null if no check ever ran.
        if (blockingListener != null) {
            FirebaseDatabase.getInstance().getReference("BlockedAccounts").removeEventListener(blockingListener);
            blockingListener = null;
        }
        super.onDestroy();
    }

    /**
     * addValueEventListener keeps firing on every change under BlockedAccounts, not just once, and
     * each call replaces the listener of the one before. If an entry keyed by the stored
     * mobileNumber exists, a dialog shows its blockReason. Read errors are ignored.
     */
    public void checkUserBlockingStatus(){
        final SharedPreferences accountPref = getSharedPreferences("accountPref",MODE_PRIVATE);

        // Removing the previous listener first keeps at most one attached, even though onStart and
        // onResume both call this.
        if (blockingListener != null) FirebaseDatabase.getInstance().getReference("BlockedAccounts").removeEventListener(blockingListener);
        blockingListener = FirebaseDatabase.getInstance().getReference("BlockedAccounts")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (accountPref.getString("mobileNumber", "").isEmpty()) return; // logged out: child("") would be the whole node

                        // The number is non-empty here because of the check above, so the null
                        // default is not reached.
                        if(snapshot.child(accountPref.getString("mobileNumber",null)).exists()){
                            final String blockReasonTxt = snapshot.child(accountPref.getString("mobileNumber",null)).child("blockReason").getValue().toString();

                            final Dialog blockedUserDialog = new Dialog(MainActivity_PubgTournament.this);
                            blockedUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // Window features must be requested before setContentView adds
                            // content, so this order is required.
                            blockedUserDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            // Not cancelable, so Back or an outside tap cannot close it; OK is the
                            // only way out.
                            blockedUserDialog.setCancelable(false);
                            blockedUserDialog.setContentView(R.layout.user_blocked_layout);

                            final TextView userBlockedReasonTv = blockedUserDialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout);
                            Button okBtn = blockedUserDialog.findViewById(R.id.okBtn_userBlockedDialogLayout);

                            userBlockedReasonTv.setText(blockReasonTxt);

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    blockedUserDialog.dismiss();

                                    SharedPreferences.Editor accountPrefEditor = accountPref.edit();
                                    // Blanking the number makes the early return above skip any
                                    // later BlockedAccounts updates in this listener.
                                    accountPrefEditor.putString("mobileNumber","");
                                    accountPrefEditor.apply();
                                    accountPrefEditor.commit();

                                    startActivity(new Intent(MainActivity_PubgTournament.this, LoginActivity.class));
                                    // finish removes this screen so it is not left under the login
                                    // screen.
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
