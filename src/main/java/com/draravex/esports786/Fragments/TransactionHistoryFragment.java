/*
 * Shows one of three transaction histories (deposit, withdraw and coin sharing) in a single frame
 * and switches between them with three Chips. onCreateView loads the deposit list without a
 * back-stack entry. Each chip click creates a new child fragment, swaps it in through loadFragment
 * and marks only the clicked chip as selected. The swaps go through the activity's support
 * fragment manager into the frame inside this fragment's layout. onStart and onResume share
 * checkedOnStart so that the connection check runs once per return to the foreground.
 */
package com.draravex.esports786.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.chip.Chip;

public class TransactionHistoryFragment extends Fragment {

    FrameLayout mainFrameLayout;
    LinearLayout rootLayout;
    /**
     * Holds the most recently created history fragment. Each click overwrites it before passing it
     * on.
     */
    Fragment fragment;
    Chip depositHistoryBtn, withdrawHistoryBtn, coinSharingHistoryBtn;
    /**
     * true only between onStart and the onResume right after it.
     */
    boolean checkedOnStart;

    public TransactionHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transaction_history, container, false);

        rootLayout = view.findViewById(R.id.rootLayout_transactionHistoryFragment);
        rootLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_to_top_anim));

        mainFrameLayout = view.findViewById(R.id.frameLayout_TransactionHistoryFragment);
        depositHistoryBtn = view.findViewById(R.id.depositHistoryBtn);
        withdrawHistoryBtn = view.findViewById(R.id.withdrawHistoryBtn);
        coinSharingHistoryBtn = view.findViewById(R.id.coinShareHistoryBtn);

        // Runs after the chips are found, because setDefaultFragment sets their selected state.
        setDefaultFragment();

        return view;
    }

    /**
     * Uses replace so any list already in the frame is swapped out. It does not add to the back
     * stack, so Back does not undo this first load. It sets only the deposit and withdraw chips
     * and leaves coinSharingHistoryBtn's selection unchanged.
     */
    private void setDefaultFragment() {
        fragment = new DepositTransactionHistoryFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_TransactionHistoryFragment, fragment)
                .commit();
        depositHistoryBtn.setSelected(true);
        withdrawHistoryBtn.setSelected(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each handler creates a new instance even if its chip is already selected, so tapping the
        // same chip twice adds two back-stack entries.
        depositHistoryBtn.setOnClickListener(v -> {
            fragment = new DepositTransactionHistoryFragment();
            loadFragment(fragment);

            depositHistoryBtn.setSelected(true);
            withdrawHistoryBtn.setSelected(false);
            coinSharingHistoryBtn.setSelected(false);
        });

        withdrawHistoryBtn.setOnClickListener(v -> {

            fragment = new WithdrawTransactionHistoryFragment();
            loadFragment(fragment);

            depositHistoryBtn.setSelected(false);
            withdrawHistoryBtn.setSelected(true);
            coinSharingHistoryBtn.setSelected(false);

        });



        // Marks coin sharing as the only selected chip, following the same pattern as the other
        // two handlers.
        coinSharingHistoryBtn.setOnClickListener(
                v -> {
                    fragment = new CoinSharingTransactionHistoryFragment();
                    loadFragment(fragment);

                    coinSharingHistoryBtn.setSelected(true);
                    depositHistoryBtn.setSelected(false);
                    withdrawHistoryBtn.setSelected(false);
                }
        );

    }

    /**
     * Example: starting from the deposit default, tapping withdraw and then coin sharing leaves
     * two back-stack entries. Back shows withdraw, and a second Back shows deposit.
     */
    public void loadFragment(Fragment fragment){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_TransactionHistoryFragment,fragment);
        // Every switch after the default load goes on the back stack. Back therefore undoes
        // the switches one at a time.
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the check so that the following onResume does not repeat it.
        checkedOnStart = true;

        // This check runs on every start and on a resume without a start. With no connection it
        // opens InternetErrorActivity.
        if (!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: on first display, onStart checks and onResume skips. After a pause with no
        // stop, only onResume runs, so it finds the flag false and checks.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(),"Internet Error",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(),InternetErrorActivity.class));
        }
        // Cleared so that only a resume with no start before it does its own check.
        checkedOnStart = false;
    }
}
