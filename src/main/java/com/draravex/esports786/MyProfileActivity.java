/*
 * Shows the signed-in user's profile and saves edits to it. The phone number saved in the
 * "accountPref" preferences is the key to the user's node under "Accounts" in the Firebase
 * Realtime Database. loadUserData fills the name, phone and referral code from those preferences,
 * then reads the node once for the stats and editable fields. saveUserData checks the edit fields,
 * stores the name locally and writes the editable fields back to the same node. Both methods send
 * the user to login when no phone number is saved, and that clears the saved login keys.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class MyProfileActivity extends AppCompatActivity {

    /**
     * Input fields the user can edit and saveUserData writes back; apart from the name, each one
     * is filled from the database node.
     */
    private EditText userNameEditText, gameUidEditText, instagramIdEditText, bioEditText, favoriteGameEditText, teamNameEditText;
    /**
     * Read-only displays; the phone and referral code come from preferences, the three totals from
     * the database.
     */
    private TextView phoneNumberText, referralCodeText, totalKillsText, totalWonCoinsText, totalMatchesPlayedText;
    private Button saveButton, backButton;
    private FirebaseDatabase firebaseDatabase;
    private SharedPreferences accountPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // Initialize UI components
        userNameEditText = findViewById(R.id.userNameEditText);
        gameUidEditText = findViewById(R.id.gameUidEditText);
        instagramIdEditText = findViewById(R.id.instagramIdEditText);
        bioEditText = findViewById(R.id.bioEditText);
        favoriteGameEditText = findViewById(R.id.favoriteGameEditText);
        teamNameEditText = findViewById(R.id.teamNameEditText);
        phoneNumberText = findViewById(R.id.phoneNumberText);
        referralCodeText = findViewById(R.id.referralCodeText);
        totalKillsText = findViewById(R.id.totalKillsText);
        totalWonCoinsText = findViewById(R.id.totalWonCoinsText);
        totalMatchesPlayedText = findViewById(R.id.totalMatchesPlayedText);
        saveButton = findViewById(R.id.saveButton);
        backButton = findViewById(R.id.backButton);

        // Initialize Firebase and SharedPreferences
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Holds the login state; "mobileNumber" names the database node and an empty value means
        // logged out.
        accountPref = getSharedPreferences("accountPref", MODE_PRIVATE);

        // Load user data
        loadUserData();

        // Set click listeners
        saveButton.setOnClickListener(v -> saveUserData());
        backButton.setOnClickListener(v -> finish());
    }

    /**
     * Local values are shown at once; the stats and other fields appear only when the one-shot
     * database read returns. If the read fails, those views keep their layout defaults.
     */
    private void loadUserData() {
        String phoneNumber = accountPref.getString("mobileNumber", null);
        String userName = accountPref.getString("userName", "Not Found");
        String referralCode = accountPref.getString("myReferCode", "Not Found");

        // Check if phone number is null or empty
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "User not logged in. Please log in again.", Toast.LENGTH_LONG).show();
            redirectToLogin();
            // Returning here matters: without it, child(null) would be called on the database
            // reference.
            return;
        }

        // Populate static fields
        userNameEditText.setText(userName);
        phoneNumberText.setText(phoneNumber);
        referralCodeText.setText(referralCode);

        // Fetch dynamic data from Firebase
        firebaseDatabase.getReference("Accounts").child(phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Read as Object so any stored number type can be shown; a Long 12 displays as
                // "12".
                Object totalKillsObj = snapshot.child("totalKills").getValue();
                Object totalWonCoinsObj = snapshot.child("totalWonCoins").getValue();
                Object totalMatchesPlayedObj = snapshot.child("totalMatchesPlayed").getValue();
                String gameUid = snapshot.child("gameUid").getValue(String.class);
                String instagramId = snapshot.child("instagramId").getValue(String.class);
                String bio = snapshot.child("bio").getValue(String.class);
                String favoriteGame = snapshot.child("favoriteGame").getValue(String.class);
                String teamName = snapshot.child("teamName").getValue(String.class);

                // Convert values to String, default to "0" if null
                String totalKills = totalKillsObj != null ? totalKillsObj.toString() : "0";
                String totalWonCoins = totalWonCoinsObj != null ? totalWonCoinsObj.toString() : "0";
                String totalMatchesPlayed = totalMatchesPlayedObj != null ? totalMatchesPlayedObj.toString() : "0";

                totalKillsText.setText(totalKills);
                totalWonCoinsText.setText(totalWonCoins);
                totalMatchesPlayedText.setText(totalMatchesPlayed);

                // Absent fields become empty text so the edit box shows its hint instead of
                // "null".
                gameUidEditText.setText(gameUid != null ? gameUid : "");
                instagramIdEditText.setText(instagramId != null ? instagramId : "");
                bioEditText.setText(bio != null ? bio : "");
                favoriteGameEditText.setText(favoriteGame != null ? favoriteGame : "");
                teamNameEditText.setText(teamName != null ? teamName : "");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(MyProfileActivity.this, "Failed to load profile data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in a fixed order: name, then bio, then login. The first failure stops the save
     * and nothing is written.
     */
    private void saveUserData() {
        // Each value is trimmed, so a name of only spaces counts as empty and the bio limit
        // applies to the trimmed length.
        String newUserName = userNameEditText.getText().toString().trim();
        String newGameUid = gameUidEditText.getText().toString().trim();
        String newInstagramId = instagramIdEditText.getText().toString().trim();
        String newBio = bioEditText.getText().toString().trim();
        String newFavoriteGame = favoriteGameEditText.getText().toString().trim();
        String newTeamName = teamNameEditText.getText().toString().trim();
        String phoneNumber = accountPref.getString("mobileNumber", null);

        // Validate inputs
        if (TextUtils.isEmpty(newUserName)) {
            userNameEditText.setError("Name cannot be empty");
            return;
        }
        // The limit is on characters after trimming; a 151-character bio is rejected, 150 is
        // accepted.
        if (!TextUtils.isEmpty(newBio) && newBio.length() > 150) {
            bioEditText.setError("Bio cannot exceed 150 characters");
            return;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "User not logged in. Please log in again.", Toast.LENGTH_LONG).show();
            redirectToLogin();
            return;
        }

        // Replace characters Firebase rejects in keys, and whitespace, with underscores
        String sanitizedUserName = newUserName.replaceAll("[.#$\\[\\]]", "_").replaceAll("\\s+", "_");

        // Update SharedPreferences
        SharedPreferences.Editor editor = accountPref.edit();
        // The name as typed is saved locally, while the database receives the sanitized form. The
        // next load of this screen fills the name from preferences, so it shows the typed version.
        editor.putString("userName", newUserName);
        editor.apply();

        // Update Firebase
        Map<String, Object> updates = new HashMap<String, Object>() {{
            put("userName", sanitizedUserName);
            put("gameUid", newGameUid);
            put("instagramId", newInstagramId);
            put("bio", newBio);
            put("favoriteGame", newFavoriteGame);
            put("teamName", newTeamName);
        }};

        firebaseDatabase.getReference("Accounts")
                .child(phoneNumber)
                .updateChildren(updates)
                .addOnSuccessListener(aVoid -> {
                    Toast.makeText(this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to update profile: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Blanks the three saved login keys so later checks see an empty phone number. The flags start
     * login in a fresh task, so Back cannot return to this screen.
     */
    private void redirectToLogin() {
        SharedPreferences.Editor editor = accountPref.edit();
        editor.putString("mobileNumber", "");
        editor.putString("myReferCode", "");
        editor.putString("userName", "");
        editor.apply();
        editor.commit();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
