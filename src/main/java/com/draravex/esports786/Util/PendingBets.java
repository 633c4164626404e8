package com.draravex.esports786.Util;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.function.Consumer;

/**
 * Colour prediction: a screen left before its period ended never settles that period's bets. When it
 * opens again, each earlier period that still holds a Pending bet of this user is handed to settle once.
 */
public class PendingBets {

    /** userBets: Accounts/{mobile}/{N}Bets, keyed by period; openPeriod: the period the screen opened in. */
    public static void settleEnded(DatabaseReference userBets, String openPeriod, Consumer<String> settle) {
        userBets.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot periodSnapshot : snapshot.getChildren()) {
                    if (periodSnapshot.getKey().compareTo(openPeriod) >= 0) continue;
                    for (DataSnapshot betSnapshot : periodSnapshot.getChildren()) {
                        if ("Pending".equals(betSnapshot.child("status").getValue(String.class))) {
                            settle.accept(periodSnapshot.getKey());
                            break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("PendingBets", "Error settling pending bets: " + error.getMessage());
            }
        });
    }
}
