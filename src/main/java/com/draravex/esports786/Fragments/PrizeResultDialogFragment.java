/*
 * Shows the outcome of a prize draw in a dialog and records the claim in Firebase under the phone
 * number saved in "accountPref". newInstance packs the reward into the fragment arguments.
 * onCreate loads the database root and the saved number, and onCreateView reads the arguments back
 * and wires three buttons. Every button path ends by marking the reward "Claimed". The claim
 * button first adds a positive amount to the account's winning balance and marks the reward only
 * once that transaction commits.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.draravex.esports786.HomeActivity;
import com.draravex.esports786.R;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

public class PrizeResultDialogFragment extends DialogFragment {

    private static final String ARG_REWARD_NAME = "rewardName";
    private static final String ARG_REWARD_AMOUNT = "rewardAmount";
    private static final String ARG_REWARD_IMAGE_URL = "rewardImageUrl";
    private static final String ARG_REWARD_ID = "rewardId";

    private DatabaseReference dbRef;
    private String phoneNumber;

    /**
     * The values travel in the argument Bundle rather than in constructor fields, so they survive
     * when the system recreates the dialog, for example after a rotation.
     */
    public static PrizeResultDialogFragment newInstance(
            String rewardName,
            double rewardAmount,
            String rewardImageUrl,
            String rewardId) {

        PrizeResultDialogFragment fragment = new PrizeResultDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_REWARD_NAME, rewardName);
        args.putDouble(ARG_REWARD_AMOUNT, rewardAmount);
        args.putString(ARG_REWARD_IMAGE_URL, rewardImageUrl);
        args.putString(ARG_REWARD_ID, rewardId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, before the dialog is built, for the no-title style and theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);

        dbRef = FirebaseDatabase.getInstance().getReference();

        SharedPreferences pref =
                requireContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        // An empty string, not null, marks a missing number, so claimCashReward and
        // markRewardClaimed can test isEmpty() without a null check.
        phoneNumber = pref.getString("mobileNumber", "");
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_prize_result, container, false);

        ImageView ivPrizeImage = view.findViewById(R.id.iv_prize_image);
        TextView tvPrizeMessage = view.findViewById(R.id.tv_prize_message);
        TextView tvSubtext = view.findViewById(R.id.tv_subtext);

        Button btnClaim = view.findViewById(R.id.btn_claim);
        Button btnPlayAgain = view.findViewById(R.id.btn_play_again);
        Button btnBackHome = view.findViewById(R.id.btn_back_home);

        Bundle args = getArguments();

        // Without arguments the texts, image and click listeners are never set, so the buttons do
        // nothing.
        if (args != null) {

            String rewardName = args.getString(ARG_REWARD_NAME);
            double rewardAmount = args.getDouble(ARG_REWARD_AMOUNT);
            String rewardImageUrl = args.getString(ARG_REWARD_IMAGE_URL);
            String rewardId = args.getString(ARG_REWARD_ID);

            tvPrizeMessage.setText("🎉 You Won " + rewardName);

            // The amount picks the path. With 25.0 the text reads "Added to your wallet" and a
            // claim credits the wallet. With 0 or any negative value it reads "Reward claimed" and
            // a claim only updates the status.
            tvSubtext.setText(
                    rewardAmount > 0
                            ? "Added to your wallet"
                            : "Reward claimed");

            Glide.with(this)
                    .load(rewardImageUrl)
                    .placeholder(R.drawable.mystery_box_placeholder)
                    .into(ivPrizeImage);

            btnClaim.setOnClickListener(v -> {

                if (rewardAmount > 0) {
                    claimCashReward(rewardAmount, rewardId);
                } else {
                    markRewardClaimed(rewardId);
                }

                // Dismisses at once without waiting for the database write; the wallet transaction
                // finishes in the background.
                dismiss();
            });

            btnPlayAgain.setOnClickListener(v -> {

                markRewardClaimed(rewardId);

                // Pops the parent fragment manager's back stack so the player returns to the
                // previous screen, then closes the dialog.
                getParentFragmentManager().popBackStack();

                dismiss();
            });

            btnBackHome.setOnClickListener(v -> {

                markRewardClaimed(rewardId);

                Intent intent = new Intent(requireContext(), HomeActivity.class);

                // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and drops
                // the activities above it, instead of stacking a new copy. Finishing the current
                // activity then removes the screen that hosted this dialog.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);

                requireActivity().finish();

                dismiss();
            });
        }

        return view;
    }

    private void claimCashReward(double rewardAmount, String rewardId) {

        // With no saved phone number there is no account path to credit, so nothing is written and
        // the reward is not marked either.
        if (phoneNumber.isEmpty()) {
            Toast.makeText(requireContext(), "Phone number not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The application context is captured now because onComplete runs after dismiss(), when
        // requireContext() would throw on the detached fragment.
        Context appContext = requireContext().getApplicationContext();

        dbRef.child("Accounts")
                .child(phoneNumber)
                .child("winningBalance")
                .runTransaction(new Transaction.Handler() {

                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {

                        double currentBalance = 0;

                        // A missing balance reads as null and counts as 0, so a first win of 10.5
                        // creates a balance of 10.5. With an existing 40.0 the result is 50.5.
                        Double value = currentData.getValue(Double.class);
                        if (value != null) {
                            currentBalance = value;
                        }

                        currentData.setValue(currentBalance + rewardAmount);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(
                            @Nullable DatabaseError error,
                            boolean committed,
                            @Nullable DataSnapshot currentData) {

                        // The status changes only after a committed credit, so a failed credit
                        // leaves the reward unclaimed and shows a toast instead.
                        if (error == null && committed) {
                            markRewardClaimed(rewardId);
                        } else {
                            Toast.makeText(
                                    appContext,
                                    "Error updating wallet",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void markRewardClaimed(String rewardId) {

        // Skips silently when no number was saved. The status write has no completion handling, so
        // a failure goes unreported.
        if (phoneNumber.isEmpty()) return;

        dbRef.child("Accounts")
                .child(phoneNumber)
                .child("rewards")
                .child(rewardId)
                .child("status")
                .setValue("Claimed");
    }
}
