/*
 * Redeems a payment ID typed by the user for account coins. A tap on the submit button runs
 * checkInputs, which chains asynchronous Firebase Realtime Database steps. It looks up the ID
 * under PaymentIDs, reads the account balance under Accounts, writes the increased balance and
 * deletes the payment record, then shows a confirmation dialog and logs the deposit under the
 * account's DepositHistory. The account key is the mobileNumber value in accountPref. A progress
 * dialog stays up from the lookup until a success or error branch dismisses it. A contact button
 * opens a WhatsApp chat with the admin number from appControlPref, and onStart and onResume share
 * a flag to check connectivity.
 */
package com.draravex.esports786.Fragments;

import static android.content.Context.MODE_PRIVATE;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draravex.esports786.DataHolder.DepositHistoryDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaymentIdFragment extends Fragment {

    Button paymentIDSubmitBtn;
    TextInputEditText paymentIDTB;
    FirebaseDatabase firebaseDatabase;
    TextView contactAdminBtn;
    /**
     * Supplies the mobileNumber key that names the user's node under Accounts in every database
     * path this fragment writes.
     */
    SharedPreferences accountPref;
    /**
     * Read only for the adminContact number used by the contact button.
     */
    SharedPreferences appControlPref;
    /**
     * Created once per view and reused by every submission; each path out of checkInputs dismisses
     * it.
     */
    KhalilProgressDialog khalilProgressDialog;
    /**
     * True only between onStart and the next onResume, so only one of them checks connectivity.
     */
    boolean checkedOnStart;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_id, container, false);

        paymentIDSubmitBtn = view.findViewById(R.id.submit_paymentIdBtn_adCoinFragment);
        paymentIDTB = view.findViewById(R.id.paymentIdTB_adCoinFrgament);
        contactAdminBtn = view.findViewById(R.id.contactAdminBtn_adCoinFragment);
        accountPref = getActivity().getSharedPreferences("accountPref", MODE_PRIVATE);
        appControlPref = getActivity().getSharedPreferences("appControlPref", MODE_PRIVATE);

        // Opens a WhatsApp chat through an ACTION_VIEW intent whose URI ends with the adminContact
        // preference; if that key is missing, the literal text "null" is appended instead.
        contactAdminBtn.setOnClickListener(v -> {
            Intent contactAdminIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + appControlPref.getString("adminContact", "null")));
            startActivity(contactAdminIntent);
        });

        firebaseDatabase = FirebaseDatabase.getInstance();

        khalilProgressDialog = new KhalilProgressDialog(getActivity(),"Please Wait...", R.raw.loading2,false);

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is set here because the button and field were already bound in
        // onCreateView.
        paymentIDSubmitBtn.setOnClickListener(v -> {
            checkInputs();
        });

    }

    /**
     * Validates the field, then runs the redemption chain. Each step starts inside the previous
     * step's callback, so the order is fixed: look up the ID, read the balance, write the balance,
     * remove the ID, then show the dialog and write the history.
     */
    private void checkInputs() {
        // Only a fully empty field is rejected; spaces count as input and go on to the lookup.
        if (!paymentIDTB.getText().toString().isEmpty()) {

            khalilProgressDialog.showProgressDialog();

            // Captured as a final local so the nested callbacks use the text as it was at submit
            // time.
            final String paymentIDTxt = paymentIDTB.getText().toString();

            // Reads the whole PaymentIDs node once and uses the typed text as a child key.
            firebaseDatabase.getReference("PaymentIDs").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.child(paymentIDTxt).exists()) {

                        // Parses paymentAmount from its string form, so a stored 50 gives 50. Text
                        // that is not an integer, such as 50.5, throws NumberFormatException
                        // inside this callback.
                        final int newDepositAmount = Integer.parseInt(snapshot.child(paymentIDTxt).child("paymentAmount").getValue().toString());

                        //Reading current balance from reference Accounts/MobileNumber/AccountBalance
                        firebaseDatabase.getReference("Accounts").addListenerForSingleValueEvent(new ValueEventListener() {
                            // Reads the whole Accounts node once, then takes the accountBalance of
                            // the child named by mobileNumber.
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                //Adding AdCoins & Updating Account Balance
                                double currentBalance = Double.parseDouble(snapshot.child(accountPref.getString("mobileNumber", null))
                                        .child("accountBalance").getValue().toString());
                                // The int amount is widened to double before adding, for example
                                // 50 + 120.0 = 170.0.
                                double newBalance = newDepositAmount + currentBalance; // updation code

                                //Updating Balance to reference Accounts/MobileNumber/AccountBalance
                                firebaseDatabase.getReference("Accounts")
                                        .child(accountPref.getString("mobileNumber", null))
                                        .child("accountBalance")
                                        .setValue(newBalance)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            // Runs when the balance write finishes. The removal
                                            // that follows is started without looking at this
                                            // task's result.
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                                //Clearing Payment Record from reference PaymentIDs/PaymentID
                                                firebaseDatabase.getReference("PaymentIDs")
                                                        .child(paymentIDTxt)
                                                        .removeValue()
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                // Only a successful removal of the payment record
                                                                // leads to the confirmation dialog and the history
                                                                // entry.
                                                                if (task.isSuccessful()) {

                                                                    khalilProgressDialog.dismissProgressDialog();

                                                                    // requestFeature must come before setContentView.
                                                                    // The transparent background leaves the layout's own
                                                                    // shape visible, and setCancelable(false) means only
                                                                    // the close button dismisses the dialog.
                                                                    final Dialog depositDialog = new Dialog(getActivity());
                                                                    depositDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                                                    depositDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                    depositDialog.setCancelable(false);
                                                                    depositDialog.setContentView(R.layout.coins_deposited_layout);

                                                                    TextView depositedAmountTxt = depositDialog.findViewById(R.id.depoitAmountTxt_addCoinDialog);
                                                                    // For an amount of 50 this reads "50 Coins Added
                                                                    // Successfully".
                                                                    depositedAmountTxt.setText(newDepositAmount + " Coins Added Successfully");

                                                                    ImageView closeDialogBtn = depositDialog.findViewById(R.id.cancel_dialogBtn_addCoinDialog);
                                                                    // Closing the dialog also empties the input field.
                                                                    closeDialogBtn.setOnClickListener(v -> {
                                                                        depositDialog.dismiss();
                                                                        paymentIDTB.setText("");
                                                                    });


                                                                    depositDialog.show();

                                                                    Toast.makeText(getActivity(), "Deposit Successful \u2714", Toast.LENGTH_SHORT).show();

                                                                    //Adding deposit details to Accounts/MobileNumber/DepositHistory/DateAndTime
                                                                    firebaseDatabase = FirebaseDatabase.getInstance();
                                                                    // The pattern gives day-month-year, 24-hour time and
                                                                    // an AM/PM marker. The formatted string is used both
                                                                    // as the child key under DepositHistory and as the
                                                                    // stored time.
                                                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a", Locale.getDefault());
                                                                    String currentDateAndTime = sdf.format(new Date());
                                                                    DepositHistoryDataHolder depositHistory;
                                                                    depositHistory = new DepositHistoryDataHolder();
                                                                    String depositAmount = String.valueOf(newDepositAmount);

                                                                    // Writes a DepositHistoryDataHolder built from the
                                                                    // amount string and the timestamp; the completion of
                                                                    // this write is not observed.
                                                                    firebaseDatabase.getReference("Accounts")
                                                                            .child(accountPref.getString("mobileNumber", null))
                                                                            .child("DepositHistory")
                                                                            .child(currentDateAndTime)
                                                                            .setValue(new DepositHistoryDataHolder(depositAmount, currentDateAndTime));
                                                                } else {

                                                                    // The balance write has already been issued by this
                                                                    // point; only the record removal failed, and its
                                                                    // exception text is shown.
                                                                    khalilProgressDialog.dismissProgressDialog();

                                                                    Toast.makeText(getActivity(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                            }
                                        });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                                // Reached when the Accounts read is cancelled, after the payment
                                // ID was found but before any write.
                                khalilProgressDialog.dismissProgressDialog();

                                Toast.makeText(getActivity(), error.getDetails().toString(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    else {

                        // No child matches the typed ID, so nothing is written.
                        khalilProgressDialog.dismissProgressDialog();

                        Toast.makeText(getActivity(), "Invalid Payment ID", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                    // The PaymentIDs lookup itself was cancelled, and no account data has been
                    // read.
                    khalilProgressDialog.dismissProgressDialog();

                    Toast.makeText(getActivity(), error.getDetails(), Toast.LENGTH_SHORT).show();
                }
            });
        }else{

            // The dialog was not shown on this path; the field gets an error message and the
            // focus.
            khalilProgressDialog.dismissProgressDialog();
            paymentIDTB.setError("Enter Payment ID");
            paymentIDTB.requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        // An offline check here shows a toast and launches InternetErrorActivity over this screen.
        if(!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        // Clearing the flag makes a later resume without a fresh start run its own check.
        checkedOnStart = false;
    }
}
