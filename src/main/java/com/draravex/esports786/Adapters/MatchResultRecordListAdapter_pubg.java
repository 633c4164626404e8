/*
 * Shows match result records from a FirebaseRecyclerOptions source as RecyclerView rows with a
 * result number, player name, kills and winnings. FirebaseRecyclerAdapter hands each parsed
 * MatchResultsRecordDataHolder and its position to onBindViewHolder. That method fills the row,
 * numbers it downward from the total passed in at construction, and alternates background shade
 * and slide animation through one flag shared across all bind calls.
 */
package com.draravex.esports786.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.MatchResultsRecordDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class MatchResultRecordListAdapter_pubg extends FirebaseRecyclerAdapter<MatchResultsRecordDataHolder, MatchResultRecordListAdapter_pubg.MatchResultRecordListViewHolder> {

    /**
     * A value of 1 gives the next bound row white with left_to_right_anim, and 0 gives light grey
     * with right_to_left_anim. Each bind flips it.
     */
    int backGroundCode = 1;
    /**
     * Only assigned in the constructor, so later Firebase additions or removals do not move the
     * top of the countdown.
     */
    int totalMatchResultCount;

    public MatchResultRecordListAdapter_pubg(@NonNull FirebaseRecyclerOptions<MatchResultsRecordDataHolder> options, int totalMatchResultCount) {
        super(options);
        this.totalMatchResultCount = totalMatchResultCount;
    }

    @Override
    protected void onBindViewHolder(@NonNull MatchResultRecordListAdapter_pubg.MatchResultRecordListViewHolder holder, int position, @NonNull MatchResultsRecordDataHolder model) {

        holder.playerNameTv.setText(model.getPlayerName());
        // Kills and winnings go through String.valueOf because setText with a bare int treats it
        // as a string resource id.
        holder.playerKillsTv.setText(String.valueOf(model.getPlayerKills()));
        holder.playerWinningTv.setText(String.valueOf(model.getPlayerWinnings()));

        // With a total of 8, position 0 reads #8 and position 7 reads #1.
        int matchResultNumber = totalMatchResultCount - position;
        holder.matchResultNumberTv.setText("#" + String.valueOf(matchResultNumber));

//        animating recycler view item
        if (this.backGroundCode == 1) {
            this.backGroundCode = 0;
            holder.matchResultCardLayout.setBackgroundColor(Color.WHITE);
            holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.left_to_right_anim));
        } else if (this.backGroundCode == 0) {
            holder.matchResultCardLayout.setBackgroundColor(Color.LTGRAY);
            this.backGroundCode = 1;
            holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.right_to_left_anim));
        }
    }

    @NonNull
    @Override
    public MatchResultRecordListAdapter_pubg.MatchResultRecordListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_results_item_layout, parent, false);
        return new MatchResultRecordListAdapter_pubg.MatchResultRecordListViewHolder(view);
    }

    public class MatchResultRecordListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout matchResultCardLayout;
        TextView matchResultNumberTv, playerNameTv, playerKillsTv, playerWinningTv;

        public MatchResultRecordListViewHolder(@NonNull View itemView) {
            super(itemView);

            // Each view is found once per holder instead of on every bind.
            matchResultCardLayout = itemView.findViewById(R.id.matchResultCardLayout_matchResultItemLayout);
            matchResultNumberTv = itemView.findViewById(R.id.resultNumberTv_matchResultItemLayout);
            playerNameTv = itemView.findViewById(R.id.playerNameTv_matchResultItemLayout);
            playerKillsTv = itemView.findViewById(R.id.playerKillsTv_matchResultItemLayout);
            playerWinningTv = itemView.findViewById(R.id.playerWinningsTv_matchResultItemLayout);

        }
    }
}
