/*
 * Validates the form, then makes a chain of database reads before writing anything. checkInputs
 * checks for empty fields, normalises the number through accountKey and checks the refer code's
 * characters. tryRegister then reads the account, then the whole ReferCodeList, then the signup
 * bonus, each step running inside the previous callback. createAccount writes the account and,
 * only once that write succeeds, the refer code entry and the referrer's history. Each path shows
 * the progress bar with the button disabled and re-enables both on finishing, on a rejection or on
 * a database error.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.DataHolder.RegisterDB;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Sign-up. Creates Accounts/{+91…} from a RegisterDB (referralNumber is the used refer code or the
 * string "null"; accountBalance is AppControl/signupBonus), then gives the account its own unique
 * refer code in ReferCodeList and, when a code was used, a "Pending" ReferListHistory entry at the
 * referrer. The referral bonus itself is paid later, on the first match join in a Pro Guns, PUBG,
 * Free Fire or COD tournament.
 */
public class RegisterActivity extends AppCompatActivity {

    private TextInputEditText userNameTb;
    private TextInputEditText mobileNumberTb;
    private TextInputEditText passwordTb;
    private TextInputEditText referCodeTb;
    private Button registerBtn;
    private TextView loginBtn;
    private ProgressBar progressBar;
    private FirebaseDatabase firebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        userNameTb = findViewById(R.id.register_userNameEditTxt);
        mobileNumberTb = findViewById(R.id.register_mobileNumberEditTxt);
        passwordTb = findViewById(R.id.register_passwordEditTxt);
        referCodeTb = findViewById(R.id.register_referCodeEditTxt);
        registerBtn = findViewById(R.id.register_registerBtn);
        loginBtn = findViewById(R.id.register_loginBtn);
        progressBar = findViewById(R.id.progressBar_registerPage);

        firebaseDatabase = FirebaseDatabase.getInstance();

        registerBtn.setOnClickListener(v -> checkInputs());
        loginBtn.setOnClickListener(v -> finish());
    }

    /**
     * Each check stops at the first bad field, with that field's error shown and focus moved to
     * it. Name, number and refer code are trimmed, but the password is kept exactly as typed.
     */
    private void checkInputs() {
        String userNameTxt = userNameTb.getText().toString().trim();
        String mobileNumberTxt = mobileNumberTb.getText().toString().trim();
        String passwordTxt = passwordTb.getText().toString();
        String referCodeTxt = referCodeTb.getText().toString().trim();

        if (userNameTxt.isEmpty()) {
            userNameTb.setError("Enter Name");
            userNameTb.requestFocus();
            return;
        }
        if (mobileNumberTxt.isEmpty()) {
            mobileNumberTb.setError("Enter Mobile Number");
            mobileNumberTb.requestFocus();
            return;
        }
        if (passwordTxt.isEmpty()) {
            passwordTb.setError("Enter Password");
            passwordTb.requestFocus();
            return;
        }

        // Rereads the field rather than using the trimmed text above, and replaces it with the
        // normalised key, or returns null after showing the field's error.
        mobileNumberTxt = accountKey(mobileNumberTb);
        if (mobileNumberTxt == null) return;
        // Refer codes are database keys, so only letters, digits, '_' and '-' can match one.
        if (!referCodeTxt.isEmpty() && !referCodeTxt.matches("[A-Za-z0-9_-]+")) {
            referCodeTb.setError("Invalid Refer Code");
            referCodeTb.requestFocus();
            return;
        }

        tryRegister(userNameTxt, mobileNumberTxt, passwordTxt, referCodeTxt);
    }

    /**
     * The account key of the typed number, shown back in the field: a 10-digit entry becomes "+91"
     * and the digits, the form LoginActivity makes of it. Null, with the field's error, when the
     * entry can't be a number.
     */
    static String accountKey(TextInputEditText mobileNumberTb) {
        String mobileNumberTxt = mobileNumberTb.getText().toString().trim();
        if (!mobileNumberTxt.startsWith("+")) {
            // Examples: "9876543210" becomes "+919876543210", and so does "919876543210" (12
            // digits starting 91). "9123456789" has only 10 digits, so it also gets "+91" and
            // becomes "+919123456789".
            mobileNumberTxt = (mobileNumberTxt.startsWith("91") && mobileNumberTxt.length() > 10)
                    ? "+" + mobileNumberTxt
                    : "+91" + mobileNumberTxt;
            // The field is rewritten before validation, so an entry that then fails, such as
            // "98765" shown as "+9198765", stays in its rewritten form beside the error.
            mobileNumberTb.setText(mobileNumberTxt);
        }
        // Requires a plus and 10 to 15 digits. "+9198765" has 7 digits and fails, while an entry
        // already starting with "+" is only checked, never rewritten.
        if (!mobileNumberTxt.matches("\\+\\d{10,15}")) {
            mobileNumberTb.setError("Enter a valid Mobile Number");
            mobileNumberTb.requestFocus();
            return null;
        }
        return mobileNumberTxt;
    }

    private void tryRegister(String userName, String mobileNumber, String password, String referCode) {
        // Disabling the button keeps a second tap from starting another chain of reads while this
        // one runs.
        progressBar.setVisibility(View.VISIBLE);
        registerBtn.setEnabled(false);

        firebaseDatabase.getReference("Accounts").child(mobileNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot accountSnapshot) {
                // An existing node under this key means the number is taken; nothing is written.
                if (accountSnapshot.exists()) {
                    stopProgress();
                    Toast.makeText(RegisterActivity.this, "Mobile number is already registered.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The whole list is read once and used twice: to check the entered code and to
                // pick a fresh code for the new account without another read.
                firebaseDatabase.getReference("ReferCodeList").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot referCodeList) {
                        if (!referCode.isEmpty() && !referCodeList.child(referCode).exists()) {
                            stopProgress();
                            referCodeTb.setError("Invalid Refer Code");
                            referCodeTb.requestFocus();
                            return;
                        }

                        String referrerMobile = referCode.isEmpty() ? null : referCodeList.child(referCode).getValue().toString();
                        String myReferCode = generateReferCode(userName, referCodeList);

                        firebaseDatabase.getReference("AppControl").child("signupBonus").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot bonusSnapshot) {
                                // A missing bonus counts as 0; a value that isn't a whole number
                                // makes parseInt throw.
                                int signupBonus = bonusSnapshot.getValue() != null ? Integer.parseInt(bonusSnapshot.getValue().toString()) : 0;
                                createAccount(userName, mobileNumber, password, referCode, referrerMobile, myReferCode, signupBonus);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                showError(error);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showError(error);
            }
        });
    }

    /**
     * setValue replaces the whole node, so myReferCode (not part of RegisterDB) is written after it.
     */
    private void createAccount(String userName, String mobileNumber, String password, String referCode,
                               String referrerMobile, String myReferCode, int signupBonus) {
        // With no refer code the field holds the text "null", not a null value. The signup bonus
        // is the opening balance.
        RegisterDB registerDB = new RegisterDB(userName, password, mobileNumber,
                referCode.isEmpty() ? "null" : referCode, signupBonus, 0, 0, 0, 0);

        firebaseDatabase.getReference("Accounts").child(mobileNumber).setValue(registerDB)
                .addOnSuccessListener(aVoid -> {
                    // These writes start only after the account node exists. They are not awaited,
                    // so the toast and finish below can run while they are still pending.
                    firebaseDatabase.getReference("Accounts").child(mobileNumber).child("myReferCode").setValue(myReferCode);
                    firebaseDatabase.getReference("ReferCodeList").child(myReferCode).setValue(mobileNumber);

                    if (referrerMobile != null) {
                        // Keyed by the new member's number under the referrer, so one number gives
                        // a referrer at most one entry, marked "Pending" until the bonus is paid.
                        Map<String, Object> referHistory = new HashMap<>();
                        referHistory.put("referralNumber", mobileNumber);
                        referHistory.put("referralReward", "Pending");
                        // Local time in the device's default locale, as year-month-day
                        // hours:minutes:seconds.
                        referHistory.put("referralDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                        firebaseDatabase.getReference("Accounts").child(referrerMobile)
                                .child("ReferListHistory").child(mobileNumber).setValue(referHistory);
                    }

                    stopProgress();
                    Toast.makeText(RegisterActivity.this, "Registration successful. Please login.", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .addOnFailureListener(e -> {
                    stopProgress();
                    Toast.makeText(RegisterActivity.this, "Registration failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Up to four letters of the name plus four digits, retried until no entry of ReferCodeList
     * has it.
     */
    private String generateReferCode(String userName, DataSnapshot referCodeList) {
        // Example: "John Smith" gives "JOHNSMITH", cut to "JOHN"; "Al" stays "AL". A name with no
        // letters, such as "123", gives "USER".
        String prefix = userName.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (prefix.length() > 4) {
            prefix = prefix.substring(0, 4);
        }
        if (prefix.isEmpty()) {
            prefix = "USER";
        }
        Random random = new Random();
        String code;
        do {
            // nextInt(9000) gives 0 to 8999, so the number is 1000 to 9999 and always four digits,
            // e.g. "JOHN4821". Uniqueness is checked against the list as it was read in
            // tryRegister.
            code = prefix + (1000 + random.nextInt(9000));
        } while (referCodeList.child(code).exists());
        return code;
    }

    /**
     * Every ending path comes through here except success, which also calls it before finishing.
     */
    private void stopProgress() {
        progressBar.setVisibility(View.GONE);
        registerBtn.setEnabled(true);
    }

    private void showError(DatabaseError error) {
        stopProgress();
        Toast.makeText(RegisterActivity.this, "Something went wrong: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checked every time the screen becomes visible; the error screen opens on top, so a
     * successful retry returns to the form with its entries intact.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(RegisterActivity.this, InternetErrorActivity.class));
        }
    }
}
