/*
 * Shows a bottom sheet describing one mystery box: its ID, its entry fee and a scrolling list of
 * possible rewards. newInstance packs the values into the fragment's argument bundle, onCreate
 * unpacks them into fields, and onCreateView binds them to views. The reward list goes to a
 * private adapter that renders one row per reward. Keeping the data in arguments rather than only
 * in fields lets the framework restore it when the fragment is recreated.
 */
package com.draravex.esports786.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_MysteryBoxTournament;
import com.draravex.esports786.R;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BoxInfoBottomSheet extends BottomSheetDialogFragment {

    private String boxId;
    private double entryFee;
    private List<MainActivity_MysteryBoxTournament.Reward> rewards;

    private static final String ARG_BOX_ID = "box_id";
    private static final String ARG_ENTRY_FEE = "entry_fee";
    private static final String ARG_REWARDS = "rewards";

    /**
     * rewards must not be null, because new ArrayList<>(null) throws NullPointerException. The
     * list is copied into an ArrayList, a Serializable type, so later changes to the caller's list
     * do not reach the sheet.
     */
    public static BoxInfoBottomSheet newInstance(String boxId, double entryFee, List<MainActivity_MysteryBoxTournament.Reward> rewards) {
        BoxInfoBottomSheet fragment = new BoxInfoBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_BOX_ID, boxId);
        args.putDouble(ARG_ENTRY_FEE, entryFee);
        args.putSerializable(ARG_REWARDS, new ArrayList<>(rewards));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null boxId, a fee of 0.0 and null
        // rewards. onCreateView turns these into "N/A" and an empty list.
        if (getArguments() != null) {
            boxId = getArguments().getString(ARG_BOX_ID);
            entryFee = getArguments().getDouble(ARG_ENTRY_FEE);
            // The cast is unchecked; the stored value is the ArrayList built in newInstance.
            rewards = (List<MainActivity_MysteryBoxTournament.Reward>) getArguments().getSerializable(ARG_REWARDS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_box_info, container, false);

        // Initialize views
        TextView tvBoxId = view.findViewById(R.id.tv_box_id);
        TextView tvEntryFee = view.findViewById(R.id.tv_entry_fee);
        RecyclerView rvRewards = view.findViewById(R.id.rv_rewards);

        // Set box details
        tvBoxId.setText("Box ID: " + (boxId != null ? boxId : "N/A"));
        // Two decimal places are always shown, so a fee of 49.5 reads "Entry Fee: ₹49.50".
        tvEntryFee.setText(String.format("Entry Fee: ₹%.2f", entryFee));

        // Set up rewards RecyclerView
        RewardAdapter adapter = new RewardAdapter(rewards != null ? rewards : new ArrayList<>());
        rvRewards.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRewards.setAdapter(adapter);

        return view;
    }

    // Adapter for displaying rewards in RecyclerView
    private static class RewardAdapter extends RecyclerView.Adapter<RewardAdapter.ViewHolder> {
        /**
         * The list is set once in the constructor and the adapter never changes it, so the item
         * count stays fixed for the life of the adapter.
         */
        private final List<MainActivity_MysteryBoxTournament.Reward> rewards;

        RewardAdapter(List<MainActivity_MysteryBoxTournament.Reward> rewards) {
            this.rewards = rewards;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A null ID is shown as "N/A" and a null name as "Unknown"; the probability string
            // comes already formatted from the reward itself.
            MainActivity_MysteryBoxTournament.Reward reward = rewards.get(position);
            holder.tvRewardId.setText("ID: " + (reward.getRewardId() != null ? reward.getRewardId() : "N/A"));
            holder.tvRewardName.setText(reward.getRewardName() != null ? reward.getRewardName() : "Unknown");
            holder.tvRewardAmount.setText(String.format("₹%.2f", reward.getRewardAmount()));
            holder.tvProbability.setText(reward.getFormattedProbability());

            // Load reward image using Glide
            Glide.with(holder.itemView.getContext())
                    .load(reward.getRewardImageUrl())
                    .placeholder(R.drawable.mystery_box_placeholder)
                    .error(R.drawable.mystery_box_placeholder)
                    .into(holder.ivRewardImage);
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        /**
         * Looks up the five row views once when a row is inflated, so rebinding a recycled row
         * only sets text and images.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRewardId;
            TextView tvRewardName;
            TextView tvRewardAmount;
            TextView tvProbability;
            ImageView ivRewardImage;

            ViewHolder(View itemView) {
                super(itemView);
                tvRewardId = itemView.findViewById(R.id.tv_reward_id);
                tvRewardName = itemView.findViewById(R.id.tv_reward_name);
                tvRewardAmount = itemView.findViewById(R.id.tv_reward_amount);
                tvProbability = itemView.findViewById(R.id.tv_probability);
                ivRewardImage = itemView.findViewById(R.id.iv_reward_image);
            }
        }
    }
}
