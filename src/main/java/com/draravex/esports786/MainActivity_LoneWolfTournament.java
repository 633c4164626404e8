/*
 * Hosts the Lone Wolf tournament screen: it stores "LoneWolf" as the tournament selection and
 * shows the Lone Wolf Upcoming, Ongoing and Results fragments, plus the shared Refer and Profile
 * fragments, in the main frame through a bottom bar. Each fragment switch is added to the back
 * stack. A back press shows Upcoming again, and a second press within 3.5 seconds goes to
 * HomeActivity. On start and resume it checks connectivity and keeps one Firebase listener on
 * BlockedAccounts. If the stored mobile number is listed there, a dialog shows the block reason,
 * and OK logs the user out.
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

import com.draravex.esports786.Fragments.OngoingFragment_lonewolf;
import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ResultsFragment_lonewolf;
import com.draravex.esports786.Fragments.UpcomingFragment_lonewolf;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_LoneWolfTournament extends AppCompatActivity {

    /**
     * The bottom bar; its selected item id chooses the fragment loaded into mainFrameLayout.
     */
    BottomNavigationView bottomNavigationView;
    /**
     * Only setDefaultFragment assigns this field; tab handlers use their own local fragment
     * variables.
     */
    Fragment fragment;
    /**
     * Holds 1 or 2; 2 means one back press is waiting for a second press within 3.5 seconds.
     */
    int backPressed=1;
    /**
     * Kept so the same listener object can be detached from BlockedAccounts later.
     */
    private ValueEventListener blockingListener;
    /**
     * true only between onStart and the next onResume, so that pair runs a single connectivity
     * test.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_lone_wolf_tournament);

        //set selectedTournament Value in shared preferences
        SharedPreferences selectionPref=getSharedPreferences("selectionPref",Context.MODE_PRIVATE);
        // Records "LoneWolf" as TournamentSelection in selectionPref, overwriting any earlier
        // value.
        SharedPreferences.Editor selectionPrefEditor=selectionPref.edit();
        selectionPrefEditor.putString("TournamentSelection","LoneWolf");
        selectionPrefEditor.apply();
        selectionPrefEditor.commit();

        bottomNavigationView=findViewById(R.id.bottomNavigationBar);

        // The item listener is attached only afterwards, so selecting Upcoming here loads nothing
        // extra.
        setDefaultFragment();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each branch creates a new fragment on every tap, so re-entering a tab rebuilds
                // it from scratch.
                int nextFragment=item.getItemId();

                if(nextFragment==R.id.navigation_upcoming)
                {
                    Fragment fragment=new UpcomingFragment_lonewolf();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_ongoing)
                {
                    Fragment fragment=new OngoingFragment_lonewolf();
                    loadFragment(fragment);

                    return true;
                }
                else if(nextFragment==R.id.navigation_results)
                {
                    Fragment fragment=new ResultsFragment_lonewolf();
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
                // Unknown ids return false, so the bar does not show them as selected and the
                // frame keeps its fragment.
                return false;
            }
        });

    }

    /**
     * Loads a new Upcoming fragment and marks its tab; used at creation and after each back press.
     */
    private void setDefaultFragment() {
        fragment=new UpcomingFragment_lonewolf();
        loadFragment(fragment);
        bottomNavigationView.setSelectedItemId(R.id.navigation_upcoming);
    }

    private void loadFragment(Fragment fragment) {

        FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
        // replace swaps out the current fragment, and addToBackStack lets system back undo this
        // switch.
        transaction.replace(R.id.mainFrameLayout,fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        // The back stack is popped first, then Upcoming is loaded on top, so a back press that
        // stays on this screen ends on Upcoming.
        super.onBackPressed();
        setDefaultFragment();
        // Example: a press at 0s sets the counter to 2 and schedules a reset to 1 at 3.5s. A press
        // at 1s then sees 2 and opens HomeActivity; a press at 5s sees 1 and starts a new window.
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
            // finish keeps this screen from staying beneath HomeActivity.
            startActivity(new Intent(MainActivity_LoneWolfTournament.this, HomeActivity.class));
            finish();


        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        // Re-attaches the blocking listener each time the screen becomes visible.
        checkUserBlockingStatus();
        // A false result from CheckInternetConnection.check shows a toast and opens
        // InternetErrorActivity.
        if (!CheckInternetConnection.check(MainActivity_LoneWolfTournament.this))
        {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUserBlockingStatus();
        // Tests only if onStart did not just test, so a plain resume is still covered.
        if (!checkedOnStart && !CheckInternetConnection.check(MainActivity_LoneWolfTournament.this))
        {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }

        // Reset so a later resume without a start tests again.
        checkedOnStart = false;
    }

    @Override
    protected void onDestroy() {
        // Stops BlockedAccounts updates once the activity is gone.
        if (blockingListener != null) {
            FirebaseDatabase.getInstance().getReference("BlockedAccounts").removeEventListener(blockingListener);
            blockingListener = null;
        }
        super.onDestroy();
    }

    /**
     * Listens on the whole BlockedAccounts node and looks up the logged-in mobile number in each
     * snapshot.
     */
    public void checkUserBlockingStatus() {

        SharedPreferences accountPref = getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        FirebaseDatabase rootNode = FirebaseDatabase.getInstance();
        DatabaseReference reference;

        reference = rootNode.getReference("BlockedAccounts");
        // Removing the old listener first stops the onStart and onResume calls from stacking
        // duplicates.
        if (blockingListener != null) reference.removeEventListener(blockingListener);
        // The listener receives the current BlockedAccounts data at once and then every later
        // change.
        blockingListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (accountPref.getString("mobileNumber", "").isEmpty()) return; // logged out: child("") would be the whole node
                // A child keyed by the stored mobile number marks the account as blocked.
                if (snapshot.child(accountPref.getString("mobileNumber", null)).exists()) {
                    // The reason text comes from that child's blockReason entry.
                    String blockReasonTxt = snapshot.child(accountPref.getString("mobileNumber", null)).child("blockReason").getValue().toString();

                    final Dialog blockedUserDialog;
                    blockedUserDialog = new Dialog(MainActivity_LoneWolfTournament.this);
                    blockedUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // Window features must be requested before setContentView, so this order is
                    // required.
                    blockedUserDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Non-cancelable, so back and outside touches leave the dialog open until OK
                    // is pressed.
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
                            // Emptying mobileNumber logs the user out and makes onDataChange
                            // return early from then on; the user is then sent to LoginActivity
                            // and this screen is finished.
                            blockedUserDialog.dismiss();
                            SharedPreferences.Editor accountPrefEditor = accountPref.edit();
                            accountPrefEditor.putString("mobileNumber", "");
                            accountPrefEditor.apply();
                            accountPrefEditor.commit();

                            startActivity(new Intent(MainActivity_LoneWolfTournament.this, LoginActivity.class));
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
