/*
 * Shows referral records from a Firebase query, each with a referral number, a reward and a date,
 * and animates every card as it binds. FirebaseUI supplies the rows from the constructor's
 * options. onCreateViewHolder inflates refer_list_item_layout, and the holder keeps its three
 * views for onBindViewHolder to fill.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.ReferListDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class ReferListAdapter extends FirebaseRecyclerAdapter<ReferListDataHolder, ReferListAdapter.ReferListViewHolder> {

    public ReferListAdapter(@NonNull FirebaseRecyclerOptions<ReferListDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull ReferListViewHolder holder, int position, @NonNull ReferListDataHolder model) {

        holder.referralNumberTv.setText(model.getReferralNumber());
        holder.referralRewardTv.setText(model.getReferralReward());
        holder.referDateTv.setText(model.getReferralDate());

        // Runs on every bind, so a recycled card replays the bottom-to-top animation each time it
        // scrolls back into view.
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim));

    }

    @NonNull
    @Override
    public ReferListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refer_list_item_layout, parent, false);
        return new ReferListViewHolder(rootView);
    }

    /**
     * The three text views are found once per inflated card, so each bind only sets text.
     */
    public class ReferListViewHolder extends RecyclerView.ViewHolder {
        TextView referralNumberTv;
        TextView referralRewardTv;
        TextView referDateTv;

        public ReferListViewHolder(@NonNull View itemView) {
            super(itemView);

            referralNumberTv = itemView.findViewById(R.id.referralNumberTv_referListItemLayout);
            // referralRewardTv is bound to the view whose id is
            // referralCoinsTv_referListItemLayout, so a change to the reward's layout has to use
            // that id.
            referralRewardTv = itemView.findViewById(R.id.referralCoinsTv_referListItemLayout);
            referDateTv = itemView.findViewById(R.id.referDateTv_referListItemLayout);

        }

    }

}
