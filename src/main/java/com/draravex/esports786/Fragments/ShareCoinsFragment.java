/*
 * Shows a form for sending coins from the signed-in account, whose key is the "mobileNumber" saved
 * in shared preferences, to another account under the "Accounts" node of Firebase Realtime
 * Database. Two live listeners keep the sender's "winningBalance" and the minimum sharing amount
 * from "AppControl" in fields, which the button handler checks before any write. A transfer first
 * confirms the receiver exists, then credits the receiver's "accountBalance" and, only once that
 * succeeds, debits the sender's "winningBalance". The last step writes a history entry under both
 * accounts. Both listeners are removed in onDestroyView, using the same paths they were added on.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draravex.esports786.DataHolder.CoinSharingHistoryDataHolder;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareCoinsFragment extends Fragment {

    TextInputEditText accountNumberTB, amountTB;
    Button shareCoinsNowBtn;
    FirebaseDatabase firebaseDatabase;
    /**
     * senderAccountBalance mirrors the sender's "winningBalance" and stays 0.0 until the first
     * snapshot arrives, so a send tried before then fails the balance check.
     */
    double senderAccountBalance, receiverAccountBalance;
    /**
     * Holds the smallest amount that may be sent; it is set from the cached preference in
     * onCreateView and refreshed each time "AppControl" changes.
     */
    int minimumCoinSharingLimit;
    KhalilProgressDialog khalilProgressDialog;
    SharedPreferences accountPref, appControlPref;
    /**
     * Both listener handles are kept so that onDestroyView can detach them from the same
     * references they were added to.
     */
    ValueEventListener appControlListener, senderBalanceListener;

    public ShareCoinsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without being attached, because the fragment framework adds the
        // returned view to the container itself.
        View rootLayout = inflater.inflate(R.layout.fragment_share_coins, container, false);

        //animation
        rootLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_to_top_anim));

        firebaseDatabase = FirebaseDatabase.getInstance();
        // One dialog instance is shared by every step of a transfer; each exit path of the chain
        // below dismisses it.
        khalilProgressDialog = new KhalilProgressDialog(getActivity(), "Please Wait...", R.raw.loading2, false);

        //get sender account shared prefs
        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        //hooks
        accountNumberTB = rootLayout.findViewById(R.id.accountNumberTB_shareCoinsFragment);
        amountTB = rootLayout.findViewById(R.id.coinsAmountTB_shareCoinsFragment);
        shareCoinsNowBtn = rootLayout.findViewById(R.id.shareCoinsNowBtn_shareCoinsFragment);

        //getting shared prefs
        appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);

        // This is a continuous listener, so the limit follows server changes while the view lives,
        // and it must be removed in onDestroyView.
        appControlListener = FirebaseDatabase.getInstance().getReference("AppControl")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        //save a control info in a shared prefs
                        SharedPreferences.Editor appControlPrefEditor = appControlPref.edit();
                        // The server value is converted through its string form, so it must be a
                        // whole number; a stored value such as 25.5 makes parseInt throw.
                        appControlPrefEditor.putInt("minimumCoinSharingLimit", Integer.parseInt(snapshot.child("minimumCoinSharingLimit").getValue().toString()));
                        appControlPrefEditor.apply();
                        appControlPrefEditor.commit();

                        //get minimum coin sharing limit through shared prefs
                        minimumCoinSharingLimit = appControlPref.getInt("minimumCoinSharingLimit", 30);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(getActivity(), error.getDetails().toString(), Toast.LENGTH_SHORT).show();
                    }
                });

        //get minimum coin sharing limit
        minimumCoinSharingLimit = appControlPref.getInt("minimumCoinSharingLimit", 30);

        // Starts the live sender-balance listener; it must run after accountPref is set, because
        // it reads the mobile number from it.
        getSenderAccountBalanceDetails();

        shareCoinsNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: receiver non-empty, amount a positive integer, receiver not
                // the sender, enough balance, at least the minimum; the first failure flags its
                // field or shows a toast and stops.
                if (!accountNumberTB.getText().toString().isEmpty()) {
                    // parseAmount returns -1 for text that is not an integer, so "abc", "12.5" and
                    // values past the int range are all rejected as if empty.
                    if (!amountTB.getText().toString().isEmpty() && parseAmount(amountTB.getText().toString()) > 0) {

                        // Compares the entered number with the sender's stored mobile number,
                        // blocking transfers to the account itself.
                        if (!accountNumberTB.getText().toString().equals(accountPref.getString("mobileNumber", ""))) {

                            // This parse cannot throw, because parseAmount already accepted the
                            // same text as a positive int.
                            int enteredAmountTxt = Integer.parseInt(amountTB.getText().toString());
                            // The int is widened to double for the comparison; with a balance of
                            // 100.0, entering 150 sets an error on the amount field.
                            if (enteredAmountTxt <= senderAccountBalance) {

                                // With the default limit of 30, an amount of 25 is refused and 30
                                // is accepted.
                                if (enteredAmountTxt >= minimumCoinSharingLimit) {

                                    firebaseDatabase = FirebaseDatabase.getInstance();
                                    // The dialog stays up across the asynchronous chain below and
                                    // is dismissed on each branch that completes.
                                    khalilProgressDialog.showProgressDialog();
                                    //set receiver account balance
                                    String accountNumberTxt = accountNumberTB.getText().toString();
                                    int amountTxt = Integer.parseInt(amountTB.getText().toString());

                                    // A one-time read confirms the receiver account exists before
                                    // any balance is changed.
                                    firebaseDatabase.getReference("Accounts")
                                            .child(accountNumberTxt)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if (snapshot.exists()) {

                                                        firebaseDatabase.getReference("Accounts")
                                                                .child(accountNumberTxt)
                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                                                                        // The receiver's balance is read into the field, but
                                                                        // the credit below does not use it; the server
                                                                        // applies the increment to the stored value.
                                                                        receiverAccountBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());

                                                                        //set receiver account balance
                                                                        firebaseDatabase.getReference("Accounts")
                                                                                .child(accountNumberTxt)
                                                                                .child("accountBalance")
                                                                                .setValue(ServerValue.increment(amountTxt))
                                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        // The sender is debited only after the credit
                                                                                        // succeeds, so a failed credit leaves both balances
                                                                                        // unchanged.
                                                                                        if (task.isSuccessful()) {

                                                                                            //set sender account balance
                                                                                            firebaseDatabase.getReference("Accounts")
                                                                                                    .child(accountPref.getString("mobileNumber", ""))
                                                                                                    .child("winningBalance")
                                                                                                    .setValue(ServerValue.increment(-amountTxt))
                                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if (task.isSuccessful()) {

                                                                                                                //save coin sharing details
                                                                                                                saveCoinSharingHistory();
                                                                                                                // Dismissing and clearing come after
                                                                                                                // saveCoinSharingHistory, which reads the account
                                                                                                                // number and amount from the text fields; clearing
                                                                                                                // first would write empty values into both history
                                                                                                                // entries.
                                                                                                                khalilProgressDialog.dismissProgressDialog();
                                                                                                                Toast.makeText(getActivity(), "Sharing Successful", Toast.LENGTH_SHORT).show();
                                                                                                                clearEditTextFields();

                                                                                                            } else {
                                                                                                                // take back the receiver's credit, as the sender was not debited
                                                                                                                firebaseDatabase.getReference("Accounts").child(accountNumberTxt).child("accountBalance").setValue(ServerValue.increment(-amountTxt));
                                                                                                                khalilProgressDialog.dismissProgressDialog();
                                                                                                                Toast.makeText(getActivity(), "Sharing Failed - Something went wrong (Sender)", Toast.LENGTH_SHORT).show();
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                        } else {
                                                                                            khalilProgressDialog.dismissProgressDialog();
                                                                                            Toast.makeText(getActivity(), "Sharing Failed - Something went wrong (Receiver)", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                                    }
                                                                });

                                                    } else {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        // A missing "Accounts" child means the number is not
                                                        // registered; the field is flagged and focused so
                                                        // the user can correct it.
                                                        accountNumberTB.setError("Non-registered or Invalid Account Number");
                                                        accountNumberTB.requestFocus();
                                                        Toast.makeText(getActivity(), "Non-registered or Invalid Account Number", Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {

                                                }
                                            });

                                } else {
                                    // This runs before the dialog is shown, so the dismiss here
                                    // only makes sure no dialog stays on screen.
                                    khalilProgressDialog.dismissProgressDialog();
                                    Toast.makeText(getActivity(), "Sharing Failed - Minimum sharing amount should be greater or equal to " + minimumCoinSharingLimit, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // Insufficient balance is shown only as a field error, without a
                                // toast.
                                amountTB.setError("Sharing Failed - Insufficient Balance.");
                                amountTB.requestFocus();
                            }

                        } else {
                            accountNumberTB.setError("Own Account Number is not allowed");
                            accountNumberTB.requestFocus();
                            Toast.makeText(getActivity(), "You cannot use your own account number.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        amountTB.setError("Enter Coins Amount");
                        amountTB.requestFocus();
                    }

                } else {
                    accountNumberTB.setError("Account Number");
                    accountNumberTB.requestFocus();
                }

            }
        });

        return rootLayout;
    }

    /**
     * Writes one entry under the sender's "CoinSharingHistory" and one under the receiver's, both
     * keyed by the same timestamp string; the two writes are started one after the other without
     * waiting for either to finish.
     */
    private void saveCoinSharingHistory() {

        // The formatted time, with a 12-hour "hh", is used both as the child key and as the stored
        // date, so entries written within the same second share a key.
        String currentDateAndTime = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(new Date());

        //for sender account number
        firebaseDatabase = FirebaseDatabase.getInstance();
        // The sender's entry names the receiver and the amount sent, taken from the text fields as
        // they are when this method runs.
        firebaseDatabase.getReference("Accounts")
                .child(accountPref.getString("mobileNumber", ""))
                .child("CoinSharingHistory")
                .child(currentDateAndTime)
                .setValue(new CoinSharingHistoryDataHolder(
                        "Receiver" + ": " + accountNumberTB.getText().toString(),
                        "You Sent" + ": " + amountTB.getText().toString() + " coins",
                        currentDateAndTime
                ));

        //for receiver account number
        firebaseDatabase.getReference("Accounts")
                .child(accountNumberTB.getText().toString())
                .child("CoinSharingHistory")
                .child(currentDateAndTime)
                .setValue(new CoinSharingHistoryDataHolder(
                        "Sender" + ": " + accountPref.getString("mobileNumber", ""),
                        "You Received" + ": " + amountTB.getText().toString() + " coins",
                        currentDateAndTime
                ));
    }

    /**
     * Returns the parsed value, or -1 for any text Integer.parseInt rejects, so that callers can
     * use a plain "> 0" check.
     */
    private int parseAmount(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener must be removed from the same reference it was added to; otherwise it keeps
        // firing after the view is gone.
        firebaseDatabase.getReference("AppControl").removeEventListener(appControlListener);
        // Rebuilds the sender path from the stored mobile number, which has to be the same as when
        // the listener was added for the removal to match.
        firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber", "")).removeEventListener(senderBalanceListener);
    }

    private void clearEditTextFields() {
        // Runs only after a successful transfer, once the history has been written from these
        // fields.
        accountNumberTB.setText("");
        amountTB.setText("");
    }

    private void getSenderAccountBalanceDetails() {
        //get Sender account balance
        firebaseDatabase = FirebaseDatabase.getInstance();
        // A continuous listener on the sender's whole account node, so any change under it updates
        // the cached balance.
        senderBalanceListener = firebaseDatabase.getReference("Accounts")
                .child(accountPref.getString("mobileNumber", ""))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Object winningBalance = snapshot.child("winningBalance").getValue();
                        // A missing "winningBalance" counts as 0, so every amount then fails the
                        // insufficient-balance check.
                        senderAccountBalance = winningBalance == null ? 0 : Double.parseDouble(winningBalance.toString());

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

}
