/*
 * Hosts one of three deposit-method screens inside depositCoinsFrameLayout, and lets the user
 * switch between them with radio buttons. For the demo account number, only the no-method screen
 * appears. Otherwise a live AppControl listener reads three enable flags, shows the matching
 * buttons and loads the first enabled screen in a fixed priority. currentFragment records which
 * child screen is shown, so clicks skip reloading it. onStart and onResume share checkedOnStart,
 * so the internet check runs once per return. onDestroyView detaches the listener.
 */
package com.draravex.esports786.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class DepositCoinsFragment extends Fragment {

    /**
     * Holds one of "paymentIDFragment", "coinsTopUpFragment", "addMoneyFragment" or
     * "noDepositMethodFragment". It starts at payment ID, so clicking that button before any
     * snapshot changes nothing.
     */
    String currentFragment = "paymentIDFragment";
    RadioButton paymentIDRadioBtn, coinsTopUpRadioBtn,addMoneyRadioBtn;
    LinearLayout rootLayout;
    FirebaseDatabase firebaseDatabase;
    SharedPreferences accountPref;
    SharedPreferences appControlPref;
    boolean isTopUpCoinsEnabled = false;
    boolean isPaymentIdSystemEnabled = false;
    boolean isAddMoneyEnabled = false;
    ValueEventListener appControlListener;
    /**
     * Set in onStart and cleared at the end of onResume. It tells onResume whether onStart has
     * just run the same check.
     */
    boolean checkedOnStart;

    public DepositCoinsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deposit_coins, container, false);
        rootLayout = view.findViewById(R.id.rootLayout_adCoinFragment);
        Animation slideFromBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_to_top_anim);
        rootLayout.setAnimation(slideFromBottom);
        paymentIDRadioBtn = view.findViewById(R.id.paymentIDRadioBtn);
        coinsTopUpRadioBtn = view.findViewById(R.id.coinsTopUpRadioBtn);
        addMoneyRadioBtn = view.findViewById(R.id.addMoneyRadioBtn);

        appControlPref = getActivity().getSharedPreferences("appControlPref", Activity.MODE_PRIVATE);
        // Both preferences must be read before the demo-account comparison below.
        accountPref = getActivity().getSharedPreferences("accountPref", Activity.MODE_PRIVATE);



        // Each button handler does nothing if its screen is already current. Otherwise it sets the
        // key, checks only its own button and replaces the child screen. The manual setChecked
        // calls keep exactly one button checked.
        paymentIDRadioBtn.setOnClickListener(v -> {
            if (!currentFragment.equals("paymentIDFragment")) {
                currentFragment = "paymentIDFragment";
                paymentIDRadioBtn.setChecked(true);
                coinsTopUpRadioBtn.setChecked(false);
                addMoneyRadioBtn.setChecked(false);
                loadFragment(new PaymentIdFragment());
            }
        });

        coinsTopUpRadioBtn.setOnClickListener(v -> {
            if (!currentFragment.equals("coinsTopUpFragment")) {
                currentFragment = "coinsTopUpFragment";
                paymentIDRadioBtn.setChecked(false);
                coinsTopUpRadioBtn.setChecked(true);
                addMoneyRadioBtn.setChecked(false);
                loadFragment(new CoinsTopUpFragment());
            }
        });

        addMoneyRadioBtn.setOnClickListener(v -> {
            if (!currentFragment.equals("addMoneyFragment")) {
                currentFragment = "addMoneyFragment";
                paymentIDRadioBtn.setChecked(false);
                coinsTopUpRadioBtn.setChecked(false);
                addMoneyRadioBtn.setChecked(true);
                loadFragment(new AddMoneyFragment());
            }
        });

        // When neither preference holds a value, both default to "0" and match, so that case also
        // takes this branch.
        if(accountPref.getString("mobileNumber","0")
                .equals(appControlPref.getString("demoAccountNumber","0"))){
            // This branch registers no listener, so firebaseDatabase and appControlListener stay
            // null and onDestroyView skips removal.
            loadFragment(new NoDepositMethodAvailabeFragment());
            paymentIDRadioBtn.setVisibility(View.GONE);
            coinsTopUpRadioBtn.setVisibility(View.GONE);
            addMoneyRadioBtn.setVisibility(View.GONE);
        } else {
            firebaseDatabase = FirebaseDatabase.getInstance();
            // Stays attached until onDestroyView and runs again for every change under AppControl.
            appControlListener = firebaseDatabase.getReference().child("AppControl").addValueEventListener(new ValueEventListener() {
                // A flag is true only if its child exists and its value, turned into text, reads
                // "true" ignoring case. So both a boolean true and the string "true" enable a
                // method, and any other value disables it.
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (!isAdded()) return; // the deposit tab was left or the wallet closed
                    // Check for topUpEnable
                    isTopUpCoinsEnabled = snapshot.child("topUpEnable").exists()
                            && Boolean.parseBoolean(
                            String.valueOf(snapshot.child("topUpEnable").getValue()));

                    // Check for paymentIdSystemEnable
                    isPaymentIdSystemEnabled = snapshot.child("paymentIdSystemEnable").exists()
                            && Boolean.parseBoolean(
                            String.valueOf(snapshot.child("paymentIdSystemEnable").getValue()));

                    // Check for addMoneyEnable
                    isAddMoneyEnabled = snapshot.child("addMoneyEnable").exists()
                            && Boolean.parseBoolean(
                            String.valueOf(snapshot.child("addMoneyEnable").getValue()));

                    // Update visibility of radio buttons
                    coinsTopUpRadioBtn.setVisibility(isTopUpCoinsEnabled ? View.VISIBLE : View.GONE);
                    paymentIDRadioBtn.setVisibility(isPaymentIdSystemEnabled ? View.VISIBLE : View.GONE);
                    addMoneyRadioBtn.setVisibility(isAddMoneyEnabled ? View.VISIBLE : View.GONE);

                    // Handle fragment loading based on flags
                    if (!isPaymentIdSystemEnabled && !isTopUpCoinsEnabled && !isAddMoneyEnabled) {
                        // Reached when all three flags are false. Every button is unchecked, and
                        // the key matches no button, so any later click loads that button's
                        // screen.
                        loadFragment(new NoDepositMethodAvailabeFragment());
                        paymentIDRadioBtn.setChecked(false);
                        coinsTopUpRadioBtn.setChecked(false);
                        addMoneyRadioBtn.setChecked(false);
                        currentFragment = "noDepositMethodFragment";

                    } else if (isPaymentIdSystemEnabled) {
                        // Priority is payment ID, then top-up, then add money. Example: payment
                        // false, top-up "true" and add money true load and check top-up, while the
                        // add-money button stays visible. Every change reloads and resets the
                        // selection, so a choice the user made is replaced.
                        loadFragment(new PaymentIdFragment());
                        paymentIDRadioBtn.setChecked(true);
                        coinsTopUpRadioBtn.setChecked(false);
                        addMoneyRadioBtn.setChecked(false);
                        currentFragment = "paymentIDFragment";

                    } else if (isTopUpCoinsEnabled) {
                        loadFragment(new CoinsTopUpFragment());
                        paymentIDRadioBtn.setChecked(false);
                        coinsTopUpRadioBtn.setChecked(true);
                        addMoneyRadioBtn.setChecked(false);
                        currentFragment = "coinsTopUpFragment";

                    } else if (isAddMoneyEnabled) {
                        loadFragment(new AddMoneyFragment());
                        paymentIDRadioBtn.setChecked(false);
                        coinsTopUpRadioBtn.setChecked(false);
                        addMoneyRadioBtn.setChecked(true);
                        currentFragment = "addMoneyFragment";
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // On failure, all three buttons are hidden and only the no-method screen
                    // remains.
                    Log.d("error","Error checking AppControl flags: " + error.getDetails());
                    Toast.makeText(getActivity(), "Error loading deposit options", Toast.LENGTH_SHORT).show();
                    loadFragment(new NoDepositMethodAvailabeFragment());
                    paymentIDRadioBtn.setVisibility(View.GONE);
                    coinsTopUpRadioBtn.setVisibility(View.GONE);
                    addMoneyRadioBtn.setVisibility(View.GONE);
                }
            });
        }



        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks that the check ran here, so the onResume that follows skips repeating it.
        checkedOnStart = true;
        if(!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs only when the fragment resumes without passing through onStart.
        if(!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        // Reset so that the next resume without an onStart checks again.
        checkedOnStart = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (appControlListener != null) {
            // firebaseDatabase is non-null here because the listener is set only in the branch
            // that assigns it. Nulling the listener stops a second removal on a later call.
            firebaseDatabase.getReference().child("AppControl").removeEventListener(appControlListener);
            appControlListener = null;
        }
    }

    private void loadFragment(Fragment fragment) {
        // Uses the activity's fragment manager, not a child one. The replace is not added to the
        // back stack, so Back does not return to the previous method screen, and commit applies
        // the change asynchronously.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.depositCoinsFrameLayout, fragment);
        fragmentTransaction.commit();
    }
}
