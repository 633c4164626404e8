/*
 * Runs the tournament screen for the "cod" selection. It records that choice in preferences and
 * swaps fragments into a frame as bottom navigation tabs are picked. While the activity is in
 * front, it listens to a database node of blocked accounts. onStart and onResume both attach that
 * listener, each time replacing the earlier one, and onPause detaches it. A blocked user gets a
 * dialog that cannot be cancelled, whose button clears the stored mobile number and opens the
 * login screen.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.Fragments.OngoingFragment_cod;
import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ResultsFragment_cod;
import com.draravex.esports786.Fragments.UpcomingFragment_cod;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity_CodTournament extends AppCompatActivity {

    BottomNavigationView bottomNavigationView;
    Fragment fragment;
    /**
     * Counts back presses. At 1, no press is pending; once it reaches 2, the next press leaves for
     * the home screen.
     */
    int backPressed=1;
    private DatabaseReference blockedAcRef;
    private ValueEventListener blockedAcListener;
    /**
     * Set in onStart and cleared at the end of onResume, so the connectivity check runs only once
     * when onResume directly follows onStart.
     */
    boolean checkedOnStart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_cod_tournament);

        SharedPreferences selectionPref=getSharedPreferences("selectionPref",MODE_PRIVATE);
        SharedPreferences.Editor selectionPrefEditor=selectionPref.edit();
        // Persists "cod" as the current tournament choice in the selectionPref store.
        selectionPrefEditor.putString("TournamentSelection", "cod");
        selectionPrefEditor.apply();
        selectionPrefEditor.commit();

        bottomNavigationView=findViewById(R.id.bottomNavigationBar);

        // The default tab loads here, before the navigation listener is attached, so selecting its
        // item does not trigger a second load through the listener.
        setDefaultFragment();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id=item.getItemId();

                // Each tap builds a new fragment instance. Returning true marks the item selected,
                // while an unknown id returns false and leaves the selection unchanged.
                if(id==R.id.navigation_upcoming){
                    Fragment fragment=new UpcomingFragment_cod();
                    loadFragment(fragment);
                    return true;
                }
                else if(id==R.id.navigation_ongoing)
                {
                    Fragment fragment=new OngoingFragment_cod();
                    loadFragment(fragment);
                    return true;
                }
                else if(id==R.id.navigation_results)
                {
                    Fragment fragment=new ResultsFragment_cod();
                    loadFragment(fragment);
                    return true;
                }
                else if(id==R.id.navigation_refer)
                {
                    Fragment fragment=new ReferFragment();
                    loadFragment(fragment);
                    return true;
                }
                else if(id==R.id.navigation_profile)
                {
                    Fragment fragment=new ProfileFragment();
                    loadFragment(fragment);
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Shows the upcoming fragment and highlights its tab; used at creation and after every back
     * press.
     */
    private void setDefaultFragment() {
        fragment=new UpcomingFragment_cod();
        loadFragment(fragment);
        bottomNavigationView.setSelectedItemId(R.id.navigation_upcoming);
    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFrameLayout,fragment);
        // Each swap goes on the back stack, so a back press first pops the last swap before the
        // activity itself is affected.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The default back handling pops the latest transaction first, and then the upcoming
        // fragment is pushed again.
        super.onBackPressed();
        setDefaultFragment();

        // Example: first press turns 1 into 2 and starts a 3500 ms reset; a second press within
        // that window finds 2, which is not below 2, and opens HomeActivity.
        if(backPressed<2){
            backPressed=backPressed+1;
            // Without this reset, a single later press would exit even after a long pause.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed=1;
                }
            },3500);
        }
        else
        {
            startActivity(new Intent(MainActivity_CodTournament.this,HomeActivity.class));
            finish();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;

        checkUserBlockingStatus();

        // With no connection, shows a short message and opens InternetErrorActivity on top of this
        // screen.
        if(!CheckInternetConnection.check(MainActivity_CodTournament.this))
        {
            Toast.makeText(getApplicationContext(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(),InternetErrorActivity.class));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        checkUserBlockingStatus();

        // Skipped right after onStart, which already checked; a resume without a preceding start
        // checks here.
        if(!checkedOnStart && !CheckInternetConnection.check(MainActivity_CodTournament.this))
        {
            Toast.makeText(getApplicationContext(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(),InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Detaching on pause stops blocking dialogs from opening while the screen is in the
        // background. Nulling the listener stops a later call from removing it again.
        if (blockedAcRef != null && blockedAcListener != null) {
            blockedAcRef.removeEventListener(blockedAcListener);
            blockedAcListener = null;
        }
    }
    public void checkUserBlockingStatus()
    {
        SharedPreferences accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);

        FirebaseDatabase rootNodeBlockedAc = FirebaseDatabase.getInstance();
        DatabaseReference reference_blockedAc = rootNodeBlockedAc.getReference("BlockedAccounts");

        // Removing the previous listener keeps the onStart and onResume calls from stacking two
        // listeners, which would each open a dialog.
        if (blockedAcRef != null && blockedAcListener != null) {
            blockedAcRef.removeEventListener(blockedAcListener);
        }
        blockedAcRef = reference_blockedAc;

        blockedAcListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (accountPref.getString("mobileNumber", "").isEmpty()) return; // logged out: child("") would be the whole node

                // Accounts are keyed by mobile number under BlockedAccounts; any child with the
                // user's number means the account is blocked.
                if (snapshot.child(accountPref.getString("mobileNumber", null)).exists())
                {
                    // Reads the blockReason child as text to show in the dialog.
                    String blockReasonTxt=snapshot.child(accountPref.getString("mobileNumber", null))
                            .child("blockReason").getValue().toString();

                    final Dialog blockedUserDialog = new Dialog(MainActivity_CodTournament.this);
                    blockedUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    blockedUserDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Back and outside taps do nothing, so the OK button is the only way out.
                    blockedUserDialog.setCancelable(false);
                    blockedUserDialog.setContentView(R.layout.user_blocked_layout);

                    TextView userBlockedReasonTv = blockedUserDialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout);
                    Button okBtn = blockedUserDialog.findViewById(R.id.okBtn_userBlockedDialogLayout);

                    userBlockedReasonTv.setText(blockReasonTxt);

                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            blockedUserDialog.dismiss();

                            SharedPreferences.Editor accountPrefEditor = accountPref.edit();
                            // Writing an empty number makes later listener callbacks return early,
                            // since the check above treats empty as logged out.
                            accountPrefEditor.putString("mobileNumber", "");
                            accountPrefEditor.apply();
                            accountPrefEditor.commit();

                            // Finishing removes this screen, so back from the login screen does
                            // not return here.
                            startActivity(new Intent(MainActivity_CodTournament.this, LoginActivity.class));
                            finish();
                        }
                    });
                    blockedUserDialog.show();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // The listener fires once with the current contents and again on every change under
        // BlockedAccounts, so a block added while the screen is open shows at once.
        reference_blockedAc.addValueEventListener(blockedAcListener);
    }
}
