/*
 * Moves an amount from the user's winning balance to the deposit balance of the Accounts entry
 * keyed by the stored mobile number. onCreate starts a live listener that caches both balances in
 * fields. The button handler checks the input against that cache, then runs a Firebase transaction
 * that re-reads and re-checks the server values before writing both. isFragmentActive is set by
 * the lifecycle callbacks and stops clicks and toasts while the fragment is not resumed. onDestroy
 * removes the balance listener.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draravex.esports786.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

public class ConvertBalanceFragment extends Fragment {
    private TextInputEditText amountConvertTB;
    private Button convertBalanceBtn;
    LinearLayout rootLayout;
    SharedPreferences accountPref;
    FirebaseDatabase firebaseDatabase;
    ProgressBar progressBar;
    /**
     * Cached from the winningBalance child. It stays 0 until the first snapshot, so a click made
     * before then is refused as insufficient.
     */
    private double currentWithdrawalBalance = 0;
    private double currentDepositBalance = 0;
    /**
     * A field that every click overwrites, so the transaction below works from its own copy.
     */
    private double enteredAmount;
    private boolean isFragmentActive = true;
    private DatabaseReference balanceRef;
    private ValueEventListener balanceListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountPref = requireActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Registered in onCreate, before any view exists, so the cached balances can be filled
        // before the user first clicks.
        getBalanceDetails();
    }

    private void getBalanceDetails() {
        String mobileNumber = accountPref.getString("mobileNumber", "");
        // With no stored number there is no account path, so balanceRef and balanceListener stay
        // null and onDestroy's null check skips removal.
        if (mobileNumber.isEmpty()) {
            if (isAdded()) {
                Toast.makeText(requireContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        balanceRef = firebaseDatabase.getReference("Accounts").child(mobileNumber);
        balanceListener = balanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Missing or non-numeric children read as null and fall back to 0.0. Snapshots
                // that arrive after the fragment is detached are ignored.
                if (snapshot.exists() && isAdded()) {
                    currentWithdrawalBalance = snapshot.child("winningBalance").getValue(Double.class) != null
                            ? snapshot.child("winningBalance").getValue(Double.class) : 0.0;
                    currentDepositBalance = snapshot.child("accountBalance").getValue(Double.class) != null
                            ? snapshot.child("accountBalance").getValue(Double.class) : 0.0;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isFragmentActive && isAdded()) {
                    Toast.makeText(requireContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_convert_balance, container, false);
        rootLayout = view.findViewById(R.id.rootLayout_convertCoins);
        rootLayout.setAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.bottom_to_top_anim));
        progressBar = view.findViewById(R.id.progressBar);
        convertBalanceBtn = view.findViewById(R.id.convertDepositBalBtn_ConvertBalanceFragment);
        amountConvertTB = view.findViewById(R.id.convertAmountTB_ConvertBalanceFragment);
        // The decimal flag lets fractional amounts such as 12.5 be typed.
        amountConvertTB.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        convertBalanceBtn.setOnClickListener(v -> {
            if (!isFragmentActive || !isAdded()) return;
            // Trimmed so that input made only of spaces counts as empty.
            String amountToConvert = amountConvertTB.getText().toString().trim();
            if (!amountToConvert.isEmpty()) {
                try {
                    enteredAmount = Double.parseDouble(amountToConvert);
                    // A quick local check against the cached balance. For example, with a winning
                    // balance of 50, an input of 30 passes, while 60 or 0 falls to the else
                    // branch.
                    if (enteredAmount <= currentWithdrawalBalance && enteredAmount > 0) {
                        progressBar.setVisibility(View.VISIBLE);
                        double newWithdrawalBalance = currentWithdrawalBalance - enteredAmount;
                        double newDepositBalance = currentDepositBalance + enteredAmount;

                        String mobileNumber = accountPref.getString("mobileNumber", "");
                        // The transaction runs on the whole account node, so both balance children
                        // change in one atomic write.
                        DatabaseReference ref = firebaseDatabase.getReference("Accounts").child(mobileNumber);

                        // Freezes the amount for this transaction. The handler can run several
                        // times, and a later click could change enteredAmount in the meantime.
                        final double amount = enteredAmount;
                        ref.runTransaction(new Transaction.Handler() {
                            @NonNull
                            @Override
                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                // Firebase may first call doTransaction with no locally cached
                                // value. Returning success unchanged lets it run again with the
                                // server's data.
                                if (currentData.getValue() == null) return Transaction.success(currentData);
                                Double winning = currentData.child("winningBalance").getValue(Double.class);
                                Double deposit = currentData.child("accountBalance").getValue(Double.class);
                                double w = winning != null ? winning : 0.0;
                                double d = deposit != null ? deposit : 0.0;
                                // This re-checks against the server value. An abort reaches
                                // onComplete with committed false. Example: w=50 and amount=30
                                // write a winning balance of 20 and a deposit balance of d+30.
                                if (amount > w) return Transaction.abort();
                                currentData.child("winningBalance").setValue(w - amount);
                                currentData.child("accountBalance").setValue(d + amount);
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                // Hidden before the activity check, so the spinner clears even
                                // when no toast is shown.
                                progressBar.setVisibility(View.GONE);
                                if (!isFragmentActive || !isAdded()) return;
                                if (error != null) {
                                    Toast.makeText(requireContext(), "Conversion Failed #101: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                } else if (!committed) {
                                    Toast.makeText(requireContext(), "Insufficient Withdrawal Balance", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(requireContext(), "Coins Converted to Deposit Balance Successfully", Toast.LENGTH_SHORT).show();
                                    // The field is cleared only on success, so the same amount can
                                    // be retried after a failure.
                                    amountConvertTB.setText("");
                                }
                            }
                        });
                    } else {
                        progressBar.setVisibility(View.GONE);
                        // Example: with a balance of 50, an input of 60 gives the insufficient
                        // message. An input of 0 fails 0 > 50 and gives the greater-than-zero
                        // message.
                        String message = enteredAmount > currentWithdrawalBalance
                                ? "Insufficient Withdrawal Balance"
                                : "Amount must be greater than 0";
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    // parseDouble throws on text that is not a number, such as "1.2.3".
                    amountConvertTB.setError("Enter a valid amount");
                    amountConvertTB.requestFocus();
                }
            } else {
                amountConvertTB.setError("Enter Amount to Convert");
                amountConvertTB.requestFocus();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set back to true on return, so the button and transaction toasts work again.
        isFragmentActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the flag cleared, callbacks from an unfinished transaction skip their toasts. The
        // spinner is hidden so it is not left showing on return.
        isFragmentActive = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFragmentActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed here rather than in onDestroyView, so the cached balances stay
        // current while the view is recreated.
        if (balanceListener != null) balanceRef.removeEventListener(balanceListener);
    }
}
