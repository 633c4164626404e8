/*
 * Checks that the entered mobile number has an account, then opens a WhatsApp chat link to the
 * admin with a prefilled message. The button runs checkInput, which validates the field, turns it
 * into a key through RegisterActivity.accountKey and reads Accounts/{key} once. Only when that
 * node exists does contactAdmin read the admin number from appControlPref and start the view
 * intent. Each onStart also sends the user to InternetErrorActivity when the device is offline.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Password help. Passwords are kept by the admin, so for a registered number this opens WhatsApp
 * to appControlPref "adminContact" with a password-reset request; it never shows or changes a
 * password.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    private TextInputEditText mobileNumberTb;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        mobileNumberTb = findViewById(R.id.forgetPassword_mobileNumberEditTxt);
        Button contactAdminBtn = findViewById(R.id.forgetPassword_contactAdminBtn);
        progressBar = findViewById(R.id.progressBar_forgetPasswordPage);

        findViewById(R.id.forgetPassword_backBtn).setOnClickListener(v -> finish());
        contactAdminBtn.setOnClickListener(v -> checkInput());
    }

    private void checkInput() {
        // Trimming makes a field holding only spaces count as empty.
        String mobileNumberTxt = mobileNumberTb.getText().toString().trim();
        if (mobileNumberTxt.isEmpty()) {
            mobileNumberTb.setError("Enter Mobile Number");
            mobileNumberTb.requestFocus();
            return;
        }

        // accountKey is given the field itself, and a null result stops the method before any
        // database read.
        mobileNumberTxt = RegisterActivity.accountKey(mobileNumberTb);
        if (mobileNumberTxt == null) return;

        // The listener below is an anonymous class, which can capture only effectively final
        // locals, and mobileNumberTxt was reassigned above, so it needs this copy.
        String mobileNumber = mobileNumberTxt;
        progressBar.setVisibility(View.VISIBLE);
        // A single-value read fetches the node once and then detaches, so later changes to the
        // account trigger no callback. Both callbacks hide the progress bar again.
        FirebaseDatabase.getInstance().getReference("Accounts").child(mobileNumber)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        progressBar.setVisibility(View.GONE);
                        if (snapshot.exists()) {
                            contactAdmin(mobileNumber);
                        } else {
                            Toast.makeText(ForgetPasswordActivity.this, "Mobile number is not registered.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ForgetPasswordActivity.this, "Something went wrong: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void contactAdmin(String mobileNumber) {
        // The "" default means a missing key takes the same early return as an empty value.
        String adminContact = getSharedPreferences("appControlPref", MODE_PRIVATE).getString("adminContact", "");
        if (adminContact.isEmpty()) {
            Toast.makeText(this, "Admin contact is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        String message = "Hello, I forgot the password of my " + getString(R.string.app_name)
                + " account " + mobileNumber + ". Please reset it.";
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
        // Uri.encode escapes spaces and punctuation in the message so it stays one text parameter,
        // while adminContact goes into the path exactly as stored.
        whatsappIntent.setData(Uri.parse("https://wa.me/" + adminContact + "?text=" + Uri.encode(message)));
        // startActivity throws when no installed app handles the link, and the catch turns that
        // into a toast instead of a crash.
        try {
            startActivity(whatsappIntent);
        } catch (Exception e) {
            Toast.makeText(this, "No app found to contact the admin.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs on every start, including a return from another screen, and it does not
        // finish this activity, so Back comes back here.
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(ForgetPasswordActivity.this, InternetErrorActivity.class));
        }
    }
}
