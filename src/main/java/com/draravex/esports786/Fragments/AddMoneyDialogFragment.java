/*
 * Shows a dialog where the user sees a wallet balance and enters an amount to add to it. The phone
 * number read in onCreate keys every database path, so it must be loaded before the view code
 * runs, and an empty number stops both the balance read and the update. The displayed balance is
 * the sum of two child values read one after the other, while adding money changes only the
 * accountBalance child, through a read followed by a write.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.draravex.esports786.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AddMoneyDialogFragment extends DialogFragment {

    private DatabaseReference dbRef;
    private String phoneNumber;
    private double totalBalance = 0;

    public static AddMoneyDialogFragment newInstance() {
        return new AddMoneyDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
        dbRef = FirebaseDatabase.getInstance().getReference();
        SharedPreferences accountPref = requireContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // The lookup falls back to an empty string rather than null, which is why later code tests
        // isEmpty() and not null.
        phoneNumber = accountPref.getString("mobileNumber", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_money, container, false);

        TextView tvWalletBalance = view.findViewById(R.id.tv_wallet_balance);
        EditText etAmount = view.findViewById(R.id.et_amount);
        Button btnRazorpay = view.findViewById(R.id.btn_razorpay);
        Button btnUpi = view.findViewById(R.id.btn_upi);
        Button btnProceed = view.findViewById(R.id.btn_proceed);

        // The balance is only requested here; the text view is filled in later from the database
        // callback, so until then it shows whatever the layout holds.
        fetchWalletBalance(tvWalletBalance);

        // All three buttons share one handler, and the method name only changes the wording of the
        // success toast.
        btnRazorpay.setOnClickListener(v -> initiatePayment("Razorpay", etAmount));
        btnUpi.setOnClickListener(v -> initiatePayment("UPI", etAmount));
        btnProceed.setOnClickListener(v -> initiatePayment("Default", etAmount));

        return view;
    }

    private void fetchWalletBalance(TextView tvWalletBalance) {
        if (phoneNumber.isEmpty()) {
            Toast.makeText(requireContext(), "Phone number not found", Toast.LENGTH_SHORT).show();
            return;
        }

        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node counts as zero. The second read starts only inside this
                        // callback, so accountBalance is already known when the sum is formed.
                        final double accountBalance = snapshot.exists() ? snapshot.getValue(Double.class) : 0.0;
                        dbRef.child("Accounts").child(phoneNumber).child("winningBalance")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        double winningBalance = snapshot.exists() ? snapshot.getValue(Double.class) : 0.0;
                                        totalBalance = accountBalance + winningBalance;
                                        // %.0f rounds to a whole number, so 120.25 + 80.5 = 200.75
                                        // is shown as ₹201.
                                        tvWalletBalance.setText(String.format("Wallet Balance: ₹%.0f", totalBalance));
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        Toast.makeText(requireContext(), "Error fetching winning balance", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(requireContext(), "Error fetching account balance", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks run in this order: blank input, then a parse failure caught below, then a value of
     * zero or less, and only an amount above zero reaches the update. Double.parseDouble also
     * accepts forms such as "1e3", which becomes 1000.
     */
    private void initiatePayment(String paymentMethod, EditText etAmount) {
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) {
            Toast.makeText(requireContext(), "Please enter an amount", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            double amount = Double.parseDouble(amountStr);
            if (amount <= 0) {
                Toast.makeText(requireContext(), "Enter a valid amount", Toast.LENGTH_SHORT).show();
                return;
            }

            // updateWalletBalance only starts an asynchronous read, so the toast and dismiss() run
            // without waiting for the new balance to be stored.
            updateWalletBalance(amount);
            Toast.makeText(requireContext(), "Payment successful via " + paymentMethod, Toast.LENGTH_SHORT).show();
            dismiss();
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), "Invalid amount", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the current accountBalance, then writes current plus amount back; with 50 stored and
     * 100 entered, the node becomes 150. A failed read writes nothing, a missing node is treated
     * as 0, and winningBalance is left unchanged.
     */
    private void updateWalletBalance(double amount) {
        if (phoneNumber.isEmpty()) return;

        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                .get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        double currentBalance = task.getResult().exists() ? task.getResult().getValue(Double.class) : 0.0;
                        dbRef.child("Accounts").child(phoneNumber).child("accountBalance")
                                .setValue(currentBalance + amount);
                    }
                });
    }
}
