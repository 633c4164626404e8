/*
 * Signs a user in by mobile number and password against Firebase Realtime Database, then opens
 * HomeActivity. A login tap runs checkInputs, which validates the fields and calls tryLogin.
 * tryLogin reads the BlockedAccounts node, and only if the number is absent there does it read
 * Accounts/<number> and compare the stored password. The isActivityRunning flag is set in
 * onCreate, onStart and onResume and cleared in onPause, onStop and onDestroy. Every asynchronous
 * callback checks that flag first, so a reply that arrives while the screen is paused or gone is
 * dropped and the progress bar is hidden.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;
import com.draravex.esports786.Util.HideStatusBar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Login screen. It also links to registration and password recovery, and it sends the user to
 * InternetErrorActivity when no connection is detected at start or resume.
 */
public class LoginActivity extends AppCompatActivity {

    private Button loginBtn;
    private Button signUpBtn;
    private TextInputEditText mobileNumberTb;
    private TextInputEditText passwordTb;
    private TextView forgetPasswordBtn;
    private FirebaseDatabase firebaseDatabase;
    private SharedPreferences accountPref;
    private ProgressBar progressBar;
    /**
     * Set in onStart and cleared at the end of onResume, so the connectivity check runs once per
     * start rather than twice in a row.
     */
    private boolean checkedOnStart;
    /**
     * Read by every Firebase callback and by showBlockedUserDialog before touching the UI. A
     * result that comes back while this is false is discarded, so the user must tap login again.
     */
    private boolean isActivityRunning; // Track activity state

    /**
     * Kept so onResume can hand the same layout root to HideStatusBar again, since immersive mode
     * can be lost while the activity is in the background.
     */
    private View rootView; // Store root view for restoring immersive mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSharedPreferences("appControlPref", MODE_PRIVATE);

        loginBtn = findViewById(R.id.login_loginBtn);
        signUpBtn = findViewById(R.id.login_signupBtn);
        mobileNumberTb = findViewById(R.id.login_emailEditTxt);
        passwordTb = findViewById(R.id.login_passwordEditTxt);
        forgetPasswordBtn = findViewById(R.id.forget_passwordBtn);
        progressBar = findViewById(R.id.progressBar);
        // Login writes mobileNumber, myReferCode and userName here.
        accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);

        // Initialize root view and hide status bars
        rootView = findViewById(R.id.loginActivity_rootLayout);
        HideStatusBar.hideStatusAndNavigationBar(rootView);

        firebaseDatabase = FirebaseDatabase.getInstance();
        // Must be true before any click can reach tryLogin, which refuses to run while it is
        // false.
        isActivityRunning = true; // Set to true when activity starts

        signUpBtn.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });

        forgetPasswordBtn.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
        });

        loginBtn.setOnClickListener(v -> {
            checkInputs();
        });
    }

    private void animateTheComponents() {
        loginBtn.setAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_anim));
        signUpBtn.setAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right_anim));

        findViewById(R.id.textInputLayout3).setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim));
        findViewById(R.id.textInputLayout4).setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim));
    }

    private void checkInputs() {
        // Fields are checked in order, mobile number first. Only the first empty field gets an
        // error and focus, so a form with both fields empty flags just the mobile number.
        if (!mobileNumberTb.getText().toString().isEmpty()) {
            if (!passwordTb.getText().toString().isEmpty()) {
                String mobileNumberTxt = mobileNumberTb.getText().toString();
                String passwordTxt = passwordTb.getText().toString();

                // Numbers are used as database keys exactly as typed, so one without a leading "+"
                // never reaches the database. This click only shows the toast and passes the field
                // to RegisterActivity.accountKey, and the user must press login again. For
                // example, "9876543210" stops here, while "+919876543210" goes on to tryLogin.
                if (!mobileNumberTxt.startsWith("+")) {
                    Toast.makeText(
                            this,
                            "Default Indian country code (+91) added - now click again on login button",
                            Toast.LENGTH_LONG
                    ).show();
                    RegisterActivity.accountKey(mobileNumberTb);
                } else {
                    tryLogin(mobileNumberTxt, passwordTxt);
                }
            } else {
                passwordTb.setError("Enter Password");
                passwordTb.requestFocus();
            }
        } else {
            mobileNumberTb.setError("Enter Mobile Number");
            mobileNumberTb.requestFocus();
        }
    }

    /**
     * Runs two chained single reads, BlockedAccounts and then Accounts/<mobileNumber>. Each read
     * runs once and then detaches, so repeated taps start independent lookups. The progress bar
     * stays visible until a branch ends or a lifecycle method hides it.
     */
    private void tryLogin(String mobileNumber, String password) {
        if (!isActivityRunning || isFinishing() || isDestroyed()) {
            // Activity is not in a valid state
            Log.w("LoginActivity", "Cannot proceed: Activity is not running");
            return;
        }

        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Check if the mobile number is blocked
        firebaseDatabase.getReference("BlockedAccounts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isActivityRunning || isFinishing() || isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // A blocked number stops the flow here. The Accounts read is never issued, and the
                // progress bar stays up until the dialog's OK button hides it.
                if (snapshot.child(mobileNumber).exists()) {
                    // User is blocked
                    String blockReasonTxt = snapshot.child(mobileNumber).child("blockReason").getValue(String.class);
                    showBlockedUserDialog(blockReasonTxt);
                } else {
                    // Check if account exists in Accounts
                    firebaseDatabase.getReference("Accounts").child(mobileNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (!isActivityRunning || isFinishing() || isDestroyed()) {
                                progressBar.setVisibility(View.GONE);
                                return;
                            }

                            // A missing account and a wrong password give different toasts.
                            if (snapshot.exists()) {
                                // If the account has no password child, this is null, equals
                                // returns false, and the user sees "Incorrect Password".
                                String storedPassword = snapshot.child("password").getValue(String.class);
                                if (password.equals(storedPassword)) {
                                    // Password matches, proceed to login
                                    SharedPreferences.Editor accountPrefEdit = accountPref.edit();
                                    accountPrefEdit.putString("mobileNumber", mobileNumber);
                                    // A missing child yields null here, and putString with a null
                                    // value removes that key from the preferences file.
                                    accountPrefEdit.putString("myReferCode", snapshot.child("myReferCode").getValue(String.class));
                                    accountPrefEdit.putString("userName", snapshot.child("userName").getValue(String.class));
                                    accountPrefEdit.apply();

                                    // Hide progress bar and navigate to HomeActivity
                                    progressBar.setVisibility(View.GONE);
                                    startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from HomeActivity does not return here.
                                    finish();
                                } else {
                                    // Password doesn't match
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(LoginActivity.this, "Incorrect Password", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Account doesn't exist
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(LoginActivity.this, "Mobile number is not registered.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // The failure callback returns without hiding the progress bar. It
                            // relies on onPause or onStop having already hidden it, since those
                            // are what clear the flag.
                            if (!isActivityRunning || isFinishing() || isDestroyed()) return;

                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(LoginActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (!isActivityRunning || isFinishing() || isDestroyed()) return;

                progressBar.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, "Something went wrong: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a non-cancelable dialog with the block reason. A null reason leaves the text empty.
     */
    private void showBlockedUserDialog(String blockReasonTxt) {
        if (!isActivityRunning || isFinishing() || isDestroyed()) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps and Back cannot close the dialog, so OK is the only way out. That is also
        // where the progress bar is hidden and both fields are cleared.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.user_blocked_layout);

        TextView userBlockedReasonTv = dialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout);
        Button okBtn = dialog.findViewById(R.id.okBtn_userBlockedDialogLayout);

        userBlockedReasonTv.setText(blockReasonTxt);

        okBtn.setOnClickListener(v -> {
            dialog.dismiss();
            progressBar.setVisibility(View.GONE);
            mobileNumberTb.setText("");
            passwordTb.setText("");
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapply immersive mode
        rootView = findViewById(R.id.loginActivity_rootLayout);
        HideStatusBar.hideStatusAndNavigationBar(rootView);

        isActivityRunning = true;
        // On a normal launch, onStart sets checkedOnStart and runs the check, and this call skips
        // it. When the activity resumes without passing through onStart, such as after being
        // covered by a dialog-style window, checkedOnStart is already false, so the check runs
        // here.
        if (!checkedOnStart && !CheckInternetConnection.check(this)) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(LoginActivity.this, InternetErrorActivity.class));
        }
        // Reset so the next resume that does not follow onStart performs its own check.
        checkedOnStart = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        isActivityRunning = true; // Ensure flag is true when activity starts
        // A failed check opens InternetErrorActivity without finishing this one, so returning from
        // it goes through onStart or onResume and checks again.
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(LoginActivity.this, InternetErrorActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here turns any in-flight Firebase reply into a no-op. Hiding the bar
        // here makes that safe to ignore.
        isActivityRunning = false; // Set to false when activity is not interactive
        // Hide progress bar when activity is paused
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityRunning = false; // Ensure flag is false when activity is not visible
        // Hide progress bar when activity is stopped
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityRunning = false; // Ensure flag is false when activity is destroyed
    }
}
