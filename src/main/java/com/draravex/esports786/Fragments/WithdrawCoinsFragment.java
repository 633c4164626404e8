/*
 * Lets a signed-in user turn coins into a withdrawal request for one of ten payment methods.
 * onCreateView wires the views and hides the form for the demo account; for any other account it
 * listens to the WithdrawalMethods node, which shows or hides each method and picks a default,
 * while click handlers let the user switch methods. onViewCreated starts a live listener that
 * keeps the winning balance in a field, and the send button runs checkInputs and then
 * sendPaymentRequest. That method deducts the amount in a database transaction, writes a request
 * record and a history record, and gives the coins back if the request record can't be saved.
 * onDestroyView removes both listeners.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.draravex.esports786.DataHolder.WithdrawalHistoryDataHolder;
import com.draravex.esports786.DataHolder.WithdrawalRequestDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.SplashActivity;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.draravex.esports786.Util.SuccessDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WithdrawCoinsFragment extends Fragment {

    TextInputEditText accountNumberTB, accountHolderNameTB, withdrawalCoinsAmountTB;
    Button sendPaymentRequestBtn;
    /**
     * Static, so every instance of this fragment shares one rate and symbol;
     * setExchangeRateValuesInStrings overwrites both from appControlPref, and these defaults stay
     * only if that read fails.
     */
    static String exchangeRateCurrencySymbolTxt = "$";
    /**
     * currentWithdrawableBalance is kept current by the balance listener in getBalanceDetails;
     * currentEnteredWithdrawalAmount is set by checkInputs just before sendPaymentRequest reads
     * it.
     */
    double currentWithdrawableBalance, currentEnteredWithdrawalAmount;
    FirebaseDatabase firebaseDatabase;
    KhalilProgressDialog khalilProgressDialog;
    static float exchangeRateAmountTxt = 0.01f;
    LinearLayout rootLayout;
    RadioButton easyPaisaOptionBtn, jazzCashOptionBtn, gpayOptionBtn, paypalOptionBtn, upiOptionBtn, paytmOptionBtn, phonePeOptionBtn, fonePayOptionBtn, eSewaOptionBtn, khaltiOptionBtn;
    TextView selectWithdrawalMethodTv;

    SharedPreferences accountPref;
    /**
     * Starts on EasyPaisa so that configurePaymentMethod keeps it checked when it is enabled; it
     * is cleared to empty when that method turns out to be disabled.
     */
    String selectedPaymentMethodName = "EasyPaisa";
    static SharedPreferences appControlPref;
    ImageView paymentMethodLogoImage;
    LinearLayout noWithdrawalMethodsLayout, withdrawalMethodHolderLayout;
    /**
     * Held so onDestroyView can detach them; each stays null when its listener was never attached.
     */
    ValueEventListener withdrawalMethodsListener, balanceListener;
    /**
     * Set in onStart and cleared at the end of onResume, so the connectivity check runs once per
     * start and again on any resume that follows only a pause.
     */
    boolean checkedOnStart;
    public WithdrawCoinsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_withdraw_coins, container, false);
        rootView.findViewById(R.id.withdrawalOptionListLayout).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right_anim));
        rootLayout = rootView.findViewById(R.id.rootLayout_radeemCoinFragment);
        rootLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_to_top_anim));

        // One dialog instance is reused by the method loader, the balance listener and the whole
        // send flow; each path that shows it also dismisses it.
        khalilProgressDialog = new KhalilProgressDialog(getActivity(), "Please wait...", R.raw.loading2, false);
        firebaseDatabase = FirebaseDatabase.getInstance();

        accountNumberTB = rootView.findViewById(R.id.withdrawalAccountNumberTB_withdrawalCoins);
        accountHolderNameTB = rootView.findViewById(R.id.withdrawalAccounHolderNameTB_withdrawalCoins);
        withdrawalCoinsAmountTB = rootView.findViewById(R.id.withdrawalCoinsTB_withdrawCoins);
        sendPaymentRequestBtn = rootView.findViewById(R.id.sendPaymentRequestBtn_withdrawalCoins);

        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // Assigned before setExchangeRateValuesInStrings runs below, because that static method
        // reads this static field.
        appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);

        easyPaisaOptionBtn = rootView.findViewById(R.id.easypaisaBtn_withdrawPage);
        jazzCashOptionBtn = rootView.findViewById(R.id.jazzcashBtn_withdrawPage);
        paymentMethodLogoImage = rootView.findViewById(R.id.paymentMethodLogoImg);
        gpayOptionBtn = rootView.findViewById(R.id.GPayBtn_withdrawPage);
        paypalOptionBtn = rootView.findViewById(R.id.PayPalBtn_withdrawPage);
        upiOptionBtn = rootView.findViewById(R.id.UPIBtn_withdrawPage);
        paytmOptionBtn = rootView.findViewById(R.id.PaytmBtn_withdrawPage);
        phonePeOptionBtn = rootView.findViewById(R.id.PhonePeBtn_withdrawPage);
        fonePayOptionBtn = rootView.findViewById(R.id.FonePayBtn_withdrawPage);
        eSewaOptionBtn = rootView.findViewById(R.id.ESewaBtn_withdrawPage);
        khaltiOptionBtn = rootView.findViewById(R.id.KhaltiBtn_withdrawPage);
        selectWithdrawalMethodTv = rootView.findViewById(R.id.tv1_withdrawCoinsFragment);

        SplashActivity.getAppControlDetails(getActivity());
        setExchangeRateValuesInStrings();

        withdrawalMethodHolderLayout = rootView.findViewById(R.id.withdrawalMethodsHolderLayout);
        noWithdrawalMethodsLayout = rootView.findViewById(R.id.noWithdrawalMethodsLayout);

        // The demo account gets a "no methods" view and no WithdrawalMethods listener. When
        // neither preference holds a value, both defaults are "0", the strings match, and this
        // branch is taken.
        if (accountPref.getString("mobileNumber", "0").equals(appControlPref.getString("demoAccountNumber", "0"))) {
            noWithdrawalMethodsLayout.setVisibility(View.VISIBLE);
            withdrawalMethodHolderLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.withdrawalOptionsListLayoutHolder).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv1_withdrawCoinsFragment).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.withdrawalOptionsListLayoutHolder).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv1_withdrawCoinsFragment).setVisibility(View.VISIBLE);
            khalilProgressDialog.showProgressDialog();

            // addValueEventListener fires once with the current data and again on every later
            // change, so methods can appear or vanish while the screen is open.
            withdrawalMethodsListener = firebaseDatabase.getReference("WithdrawalMethods").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing key reads as null and counts as disabled. A value that can't be
                    // converted to Boolean throws, which lands in the catch below, and the finally
                    // dismisses the dialog either way.
                    try {
                        // Read which methods are enabled
                        boolean easyPaisaEnable = snapshot.child("easyPaisa").getValue(Boolean.class) != null && snapshot.child("easyPaisa").getValue(Boolean.class);
                        boolean jazzCashEnable = snapshot.child("jazzCash").getValue(Boolean.class) != null && snapshot.child("jazzCash").getValue(Boolean.class);
                        boolean gPayEnable = snapshot.child("gPay").getValue(Boolean.class) != null && snapshot.child("gPay").getValue(Boolean.class);
                        boolean payPalEnable = snapshot.child("payPal").getValue(Boolean.class) != null && snapshot.child("payPal").getValue(Boolean.class);
                        boolean upiEnable = snapshot.child("upi").getValue(Boolean.class) != null && snapshot.child("upi").getValue(Boolean.class);
                        boolean paytmEnable = snapshot.child("paytm").getValue(Boolean.class) != null && snapshot.child("paytm").getValue(Boolean.class);
                        boolean phonePeEnable = snapshot.child("phonepe").getValue(Boolean.class) != null && snapshot.child("phonepe").getValue(Boolean.class);
                        boolean fonePayEnable = snapshot.child("fonePay").getValue(Boolean.class) != null && snapshot.child("fonePay").getValue(Boolean.class);
                        boolean eSewaEnable = snapshot.child("eSewa").getValue(Boolean.class) != null && snapshot.child("eSewa").getValue(Boolean.class);
                        boolean khaltiEnable = snapshot.child("khalti").getValue(Boolean.class) != null && snapshot.child("khalti").getValue(Boolean.class);

                        // Configure each payment method
                        configurePaymentMethod(easyPaisaEnable, easyPaisaOptionBtn, "EasyPaisa", R.drawable.easypaisa_png, InputType.TYPE_CLASS_PHONE, "Account Number");
                        // The call order is the fallback order. For example, if the selected
                        // EasyPaisa is disabled, its name is cleared and JazzCash, if enabled, is
                        // checked next; a method earlier in this list is never chosen in the same
                        // pass.
                        configurePaymentMethod(jazzCashEnable, jazzCashOptionBtn, "JazzCash", R.drawable.jazzcash_logo, InputType.TYPE_CLASS_PHONE, "Account Number");
                        configurePaymentMethod(gPayEnable, gpayOptionBtn, "GPay", R.drawable.gpay_icon, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Account Number / Email");
                        configurePaymentMethod(payPalEnable, paypalOptionBtn, "PayPal", R.drawable.paypal_icon, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Account Number / Email");
                        configurePaymentMethod(upiEnable, upiOptionBtn, "UPI", R.drawable.upi_png, InputType.TYPE_CLASS_TEXT, "UPI ID");
                        configurePaymentMethod(paytmEnable, paytmOptionBtn, "Paytm", R.drawable.paytm_logo, InputType.TYPE_CLASS_TEXT, "Paytm Account ID");
                        configurePaymentMethod(phonePeEnable, phonePeOptionBtn, "PhonePe", R.drawable.phonepe_logo, InputType.TYPE_CLASS_TEXT, "PhonePe Account ID");
                        configurePaymentMethod(fonePayEnable, fonePayOptionBtn, "FonePay", R.drawable.fonepay_logo, InputType.TYPE_CLASS_TEXT, "FonePay Account ID");
                        configurePaymentMethod(eSewaEnable, eSewaOptionBtn, "ESewa", R.drawable.esewa_logo, InputType.TYPE_CLASS_TEXT, "E-Sewa Account ID");
                        configurePaymentMethod(khaltiEnable, khaltiOptionBtn, "Khalti", R.drawable.khalti_logo, InputType.TYPE_CLASS_TEXT, "Khalti Account ID");

                        // Check if any method is enabled
                        boolean hasEnabledMethod = easyPaisaEnable || jazzCashEnable || gPayEnable || payPalEnable ||
                                upiEnable || paytmEnable || phonePeEnable || fonePayEnable || eSewaEnable || khaltiEnable;

                        // Update visibility based on enabled methods
                        if (!hasEnabledMethod) {
                            // All payment methods are disabled
                            noWithdrawalMethodsLayout.setVisibility(View.VISIBLE);
                            withdrawalMethodHolderLayout.setVisibility(View.GONE);
                            selectWithdrawalMethodTv.setVisibility(View.GONE);
                        } else {
                            // At least one payment method is enabled
                            noWithdrawalMethodsLayout.setVisibility(View.GONE);
                            withdrawalMethodHolderLayout.setVisibility(View.VISIBLE);
                            selectWithdrawalMethodTv.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("WithdrawCoinsFragment", "Error processing withdrawal methods", e);
                        Toast.makeText(getActivity(), "Error loading withdrawal methods", Toast.LENGTH_SHORT).show();
                    } finally {
                        // Runs on every snapshot, including later updates when the dialog is no
                        // longer showing.
                        khalilProgressDialog.dismissProgressDialog();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    khalilProgressDialog.dismissProgressDialog();
                    Toast.makeText(getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("WithdrawCoinsFragment", "Firebase error fetching withdrawal methods", error.toException());
                }
            });
        }

        setupPaymentMethodListeners();
        return rootView;
    }

    /**
     * Hides a disabled method, or, for an enabled one that is the current or first free selection,
     * checks it and makes the account field's logo, hint and keyboard match it. Enabled methods
     * that are not selected are left as they are. The "hide completely" comment on the next line
     * is existing.
     */
    private void configurePaymentMethod(boolean isEnabled, RadioButton radioButton, String methodName, int logoResId, int inputType, String hint) {
        if (!isEnabled) {
            radioButton.setVisibility(View.GONE);  // Hide completely if not enabled
            // A disabled method can't stay selected: the next enabled one takes its place.
            if (selectedPaymentMethodName.equals(methodName)) selectedPaymentMethodName = "";
        } else if (selectedPaymentMethodName.equals(methodName) || selectedPaymentMethodName.isEmpty()) {
            // Reached either when this method is already the selection or when an earlier disabled
            // one cleared the name; both cases make it the checked method.
            selectedPaymentMethodName = methodName;
            radioButton.setChecked(true);
            paymentMethodLogoImage.setImageResource(logoResId);
            accountNumberTB.setHint(hint);
            accountNumberTB.setInputType(inputType);
            accountNumberTB.requestFocus();
        }
    }

    /**
     * The five arrays below are parallel: index i in each one describes the same method, in the
     * same order as paymentButtons. Adding or moving a method means editing all of them together,
     * and also the configurePaymentMethod calls above.
     */
    private void setupPaymentMethodListeners() {
        RadioButton[] paymentButtons = {
                easyPaisaOptionBtn, jazzCashOptionBtn, gpayOptionBtn, paypalOptionBtn,
                upiOptionBtn, paytmOptionBtn, phonePeOptionBtn, fonePayOptionBtn,
                eSewaOptionBtn, khaltiOptionBtn
        };
        String[] methodNames = {
                "EasyPaisa", "JazzCash", "GPay", "PayPal", "UPI",
                "Paytm", "PhonePe", "FonePay", "ESewa", "Khalti"
        };
        int[] logoResIds = {
                R.drawable.easypaisa_png, R.drawable.jazzcash_logo, R.drawable.gpay_icon,
                R.drawable.paypal_icon, R.drawable.upi_png, R.drawable.paytm_logo,
                R.drawable.phonepe_logo, R.drawable.fonepay_logo, R.drawable.esewa_logo,
                R.drawable.khalti_logo
        };
        String[] hints = {
                "Account Number", "Account Number", "Account Number / Email", "Account Number / Email",
                "UPI ID", "Paytm Account ID", "PhonePe Account ID", "FonePay Account ID",
                "E-Sewa Account ID", "Khalti Account ID"
        };
        int[] inputTypes = {
                InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT,
                InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT
        };

        for (int i = 0; i < paymentButtons.length; i++) {
            // The loop variable can't be captured by the lambda, so a final copy of the index is
            // taken for each button.
            final int index = i;
            paymentButtons[i].setOnClickListener(v -> {
                selectedPaymentMethodName = methodNames[index];
                paymentMethodLogoImage.setImageResource(logoResIds[index]);
                accountNumberTB.setHint(hints[index]);
                accountNumberTB.setInputType(inputTypes[index]);
                accountNumberTB.requestFocus();

                // Checks the clicked button and unchecks every other one, so exactly one of the
                // ten stays checked.
                for (RadioButton button : paymentButtons) {
                    button.setChecked(button == paymentButtons[index]);
                }

                // Switching method empties all three fields, including the amount, so an account
                // number typed for one method never carries over to another.
                clearEditTextFields();
            });
        }
    }

    /**
     * Static and public, so it runs on whatever appControlPref was last assigned. Before any
     * instance has created its view that field is null; the resulting exception is caught and the
     * previous values stay.
     */
    public static void setExchangeRateValuesInStrings() {
        try {
            exchangeRateAmountTxt = appControlPref.getFloat("coinExchageRate", 0.01f);
            exchangeRateCurrencySymbolTxt = appControlPref.getString("coinExchangeCurrency", "$");
        } catch (Exception e) {
            Log.e("WithdrawCoinsFragment", "Error setting exchange rate values", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned firebaseDatabase and accountPref, which
        // getBalanceDetails needs.
        getBalanceDetails();

        // Each tap goes through validation first; the network work starts only if every check
        // passes.
        sendPaymentRequestBtn.setOnClickListener(v -> {
            checkInputs();
        });
    }

    /**
     * Checks the fields in screen order and stops at the first problem, putting the error and
     * focus on that field. Balance and minimum limits are left to sendPaymentRequest.
     */
    private void checkInputs() {
        if (accountNumberTB.getText().toString().trim().isEmpty()) {
            accountNumberTB.setError("Account Number");
            accountNumberTB.requestFocus();
            return;
        }

        if (accountHolderNameTB.getText().toString().trim().isEmpty()) {
            accountHolderNameTB.setError("Account Holder Name");
            accountHolderNameTB.requestFocus();
            return;
        }

        if (withdrawalCoinsAmountTB.getText().toString().trim().isEmpty()) {
            withdrawalCoinsAmountTB.setError("Withdrawal Coins");
            withdrawalCoinsAmountTB.requestFocus();
            return;
        }

        try {
            // Double.parseDouble also accepts forms like "1e3" (1000.0) and "NaN". NaN passes the
            // <= 0 test here and is rejected by the negated check in sendPaymentRequest.
            currentEnteredWithdrawalAmount = Double.parseDouble(withdrawalCoinsAmountTB.getText().toString().trim());
            if (currentEnteredWithdrawalAmount <= 0) {
                withdrawalCoinsAmountTB.setError("Enter a valid amount");
                withdrawalCoinsAmountTB.requestFocus();
                return;
            }

            // Shown before sendPaymentRequest, so every early return and every callback path in
            // that method must dismiss it.
            khalilProgressDialog.showProgressDialog();
            sendPaymentRequest();
        } catch (NumberFormatException e) {
            withdrawalCoinsAmountTB.setError("Invalid withdrawal amount");
            withdrawalCoinsAmountTB.requestFocus();
            Log.e("WithdrawCoinsFragment", "Invalid withdrawal amount input", e);
        }
    }

    private void sendPaymentRequest() {
        // Stored as an int and widened to double. With a default minimum of 100 and a balance of
        // 300: 50 is rejected as below the minimum, 400 as above the balance, and 200 goes
        // through.
        double minimumWithdrawal = appControlPref.getInt("minimumWithdrawal", 100);

        // Negated form so that NaN amounts are rejected too
        if (!(currentEnteredWithdrawalAmount <= currentWithdrawableBalance && currentEnteredWithdrawalAmount >= minimumWithdrawal)) {
            khalilProgressDialog.dismissProgressDialog();
            withdrawalCoinsAmountTB.setError("Insufficient Balance or Below Minimum");
            withdrawalCoinsAmountTB.requestFocus();
            Toast.makeText(getActivity(), "Insufficient Balance -- Minimum Withdrawal: " + minimumWithdrawal, Toast.LENGTH_SHORT).show();
            return;
        }

        firebaseDatabase = FirebaseDatabase.getInstance();
        final double deductedBalanceAfterWithdrawalRequest = currentWithdrawableBalance - currentEnteredWithdrawalAmount;
        // The coin amount is converted with the stored rate. For example, 500 coins at 0.01 "$"
        // gives 5.0, and the text becomes "5.0 $" followed by "(Exchange Rate: 0.01 $)" on the
        // next line.
        float withdrawalAccordingToExchangeRateAmount = (float) (currentEnteredWithdrawalAmount * exchangeRateAmountTxt);
        final String exchangedWithdrawalAmountTxt = withdrawalAccordingToExchangeRateAmount + " " +
                exchangeRateCurrencySymbolTxt + "\n(Exchange Rate: " + exchangeRateAmountTxt + " " + exchangeRateCurrencySymbolTxt + ")";

        // The mobile number is the account key in the database; without it there is no balance
        // node to deduct from.
        String phoneNumber = accountPref.getString("mobileNumber", null);
        if (phoneNumber == null) {
            khalilProgressDialog.dismissProgressDialog();
            Toast.makeText(getActivity(), "Error: User not authenticated", Toast.LENGTH_SHORT).show();
            return;
        }

        // Fixes the amount that was checked here, so the transaction and any refund use this value
        // even if the field is changed later by another submit.
        final double withdrawnAmount = currentEnteredWithdrawalAmount;
        // A one-element array lets the anonymous handler record whether the run that finally
        // committed actually changed the balance.
        final boolean[] deducted = {false};
        firebaseDatabase.getReference("Accounts").child(phoneNumber).child("winningBalance")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        // doTransaction may run more than once, so the flag is reset at the start
                        // of each run and only the last run decides it.
                        deducted[0] = false;
                        Object value = currentData.getValue();
                        // Firebase may first call this with no locally cached value. Returning
                        // success on null lets the server answer with the real balance and run
                        // this again; if the node truly is empty, the commit happens with deducted
                        // still false.
                        if (value == null) {
                            return Transaction.success(currentData);
                        }
                        double balance = readBalance(value);
                        // This is checked against the server's balance, not the cached field, so
                        // two quick requests can't both spend the same coins. The negated form
                        // also aborts on NaN.
                        if (!(withdrawnAmount <= balance)) {
                            return Transaction.abort();
                        }
                        // Writes a double, so a balance stored as a whole number can come back as
                        // a decimal value.
                        currentData.setValue(balance - withdrawnAmount);
                        deducted[0] = true;
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    // Both must hold: a commit without a deduction (an empty balance node) is
                    // treated the same as a failure.
                    if (committed && deducted[0]) {
                        // The 12-hour time with AM/PM and seconds, followed by the phone number,
                        // forms the record key. Requests made by the same user in the same second
                        // therefore share a key.
                        String currentDateAndTime = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(new Date());
                        String requestNumber = currentDateAndTime + " " + phoneNumber;
                        String registeredMobileNumber = phoneNumber;

                        // The request record is written first; the history record is written only
                        // after it succeeds.
                        firebaseDatabase.getReference("WithdrawalRequests").child(requestNumber).setValue(
                                new WithdrawalRequestDataHolder(
                                        currentEnteredWithdrawalAmount + " Coins Withdraw = " + exchangedWithdrawalAmountTxt,
                                        currentDateAndTime,
                                        accountNumberTB.getText().toString().trim(),
                                        accountHolderNameTB.getText().toString().trim(),
                                        phoneNumber,
                                        requestNumber,
                                        selectedPaymentMethodName,
                                        registeredMobileNumber
                                )
                        ).addOnCompleteListener(task1 -> {
                            if (task1.isSuccessful()) {
                                // Stored under the user's own account with status "Pending", using
                                // the same requestNumber key as the request record.
                                firebaseDatabase.getReference("Accounts").child(phoneNumber).child("WithdrawalHistory").child(requestNumber)
                                        .setValue(new WithdrawalHistoryDataHolder(
                                                currentEnteredWithdrawalAmount + " Coins Withdraw = " + exchangedWithdrawalAmountTxt,
                                                currentDateAndTime,
                                                accountNumberTB.getText().toString().trim(),
                                                accountHolderNameTB.getText().toString().trim(),
                                                phoneNumber,
                                                "Pending",
                                                selectedPaymentMethodName))
                                        .addOnCompleteListener(task2 -> {
                                            if (task2.isSuccessful()) {
                                                khalilProgressDialog.dismissProgressDialog();
                                                SuccessDialog.showSuccessDialog(getActivity(), "Withdrawal Request Sent", R.raw.email);
                                                Toast.makeText(getActivity(), "Withdrawal Request Sent", Toast.LENGTH_SHORT).show();
                                                clearEditTextFields();
                                            } else {
                                                khalilProgressDialog.dismissProgressDialog();
                                                Toast.makeText(getActivity(), "Error saving withdrawal history", Toast.LENGTH_SHORT).show();
                                                Log.e("WithdrawCoinsFragment", "Failed to save withdrawal history", task2.getException());
                                            }
                                        });
                            } else {
                                khalilProgressDialog.dismissProgressDialog();
                                Toast.makeText(getActivity(), "Error saving withdrawal request", Toast.LENGTH_SHORT).show();
                                Log.e("WithdrawCoinsFragment", "Failed to save withdrawal request", task1.getException());
                                // The coins are returned only when the request record fails. If
                                // the history write fails, the request already exists and the
                                // deduction stands.
                                refundWithdrawal(phoneNumber, withdrawnAmount);
                            }
                        });
                    } else {
                        khalilProgressDialog.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Error updating balance", Toast.LENGTH_SHORT).show();
                        Log.e("WithdrawCoinsFragment", "Failed to update winning balance", error == null ? null : error.toException());
                    }
                    }
                });
    }

    /**
     * Turns a stored balance into a double. Numbers convert directly, a string like "250" parses
     * to 250.0, and anything unparsable, such as "abc" or null (which becomes "null"), gives 0.0.
     */
    private static double readBalance(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Adds the amount back inside a transaction, so concurrent changes to the balance are not
     * overwritten. A missing node counts as 0, so it ends up holding just the amount.
     */
    private void refundWithdrawal(String phoneNumber, double amount) {
        firebaseDatabase.getReference("Accounts").child(phoneNumber).child("winningBalance")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        currentData.setValue(readBalance(currentData.getValue()) + amount);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                        // A failed refund is only logged; the user has already been told the
                        // request failed.
                        if (!committed) {
                            Log.e("WithdrawCoinsFragment", "Failed to restore winning balance", error == null ? null : error.toException());
                        }
                    }
                });
    }

    /**
     * Keeps currentWithdrawableBalance in step with the database for the pre-check in
     * sendPaymentRequest; the transaction later checks the real value again.
     */
    private void getBalanceDetails() {
        String phoneNumber = accountPref.getString("mobileNumber", null);
        if (phoneNumber == null) {
            Toast.makeText(getActivity(), "Error: User not authenticated", Toast.LENGTH_SHORT).show();
            return;
        }

        balanceListener = firebaseDatabase.getReference("Accounts").child(phoneNumber).child("winningBalance")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            if (snapshot.exists()) {
                                Object value = snapshot.getValue();
                                // Firebase returns whole numbers as Long and fractional ones as
                                // Double; a string balance is parsed, and a bad string throws into
                                // the catch below.
                                if (value instanceof Long) {
                                    currentWithdrawableBalance = ((Long) value).doubleValue();
                                } else if (value instanceof Double) {
                                    currentWithdrawableBalance = (Double) value;
                                } else if (value instanceof String) {
                                    currentWithdrawableBalance = Double.parseDouble((String) value);
                                } else {
                                    // Reached for other types such as a Boolean or a map; a zero
                                    // balance makes every positive withdrawal fail the pre-check.
                                    currentWithdrawableBalance = 0.0;
                                    Log.e("WithdrawCoinsFragment", "Unexpected balance type: " + value.getClass().getSimpleName());
                                    Toast.makeText(getActivity(), "Error: Invalid balance format", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A missing balance node counts as zero, so the form can't send
                                // until a balance exists.
                                currentWithdrawableBalance = 0.0;
                                Toast.makeText(getActivity(), "Balance not found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            currentWithdrawableBalance = 0.0;
                            Log.e("WithdrawCoinsFragment", "Error parsing winning balance", e);
                            Toast.makeText(getActivity(), "Error parsing balance", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Dismisses the shared progress dialog in case it is showing.
                        khalilProgressDialog.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("WithdrawCoinsFragment", "Firebase error fetching balance", error.toException());
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal needs the same path each listener was attached to, so both references are
        // rebuilt from the node names and the stored mobile number.
        if (withdrawalMethodsListener != null) firebaseDatabase.getReference("WithdrawalMethods").removeEventListener(withdrawalMethodsListener);
        if (balanceListener != null) firebaseDatabase.getReference("Accounts").child(accountPref.getString("mobileNumber", null)).child("winningBalance").removeEventListener(balanceListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks that this start has done the connectivity check, so the onResume that follows
        // right after does not repeat it.
        checkedOnStart = true;
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the rate on every resume, so changes saved to appControlPref while the fragment
        // was paused are used by the next request.
        setExchangeRateValuesInStrings();
        // Checks only when onStart didn't run just before, such as a resume after a pause.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }

    /**
     * Used after a successful request and on every method switch; the selected method and logo
     * stay as they are.
     */
    public void clearEditTextFields() {
        accountNumberTB.setText("");
        accountHolderNameTB.setText("");
        withdrawalCoinsAmountTB.setText("");
    }
}
