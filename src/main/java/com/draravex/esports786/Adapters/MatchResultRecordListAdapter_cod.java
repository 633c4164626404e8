/*
 * Shows each player's result entry for a match as a row with name, kills and winnings. Rows are
 * numbered backwards from a total passed in at construction. Rows alternate between white and
 * light gray backgrounds with opposite slide-in animations.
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

public class MatchResultRecordListAdapter_cod extends FirebaseRecyclerAdapter<MatchResultsRecordDataHolder,MatchResultRecordListAdapter_cod.MatchResultRecordListViewHolder> {

    /**
     * backGroundCode starts at 1, so the first row bound is white. It is a single adapter-wide
     * toggle flipped on each bind.
     */
    int totalMatchResultCount, backGroundCode = 1;

    /**
     * totalMatchResultCount is expected to equal the number of items the query yields, because the
     * row numbers are computed by subtracting positions from it.
     */
    public MatchResultRecordListAdapter_cod(@NonNull FirebaseRecyclerOptions<MatchResultsRecordDataHolder> options, int totalMatchResultCount) {
        super(options);

        this.totalMatchResultCount = totalMatchResultCount;

    }

    @Override
    protected void onBindViewHolder(@NonNull MatchResultRecordListViewHolder holder, int position, @NonNull MatchResultsRecordDataHolder model) {

        holder.playerNameTv.setText(model.getPlayerName());
        holder.playerKillsTv.setText(String.valueOf(model.getPlayerKills()));
        holder.playerWinningTv.setText(String.valueOf(model.getPlayerWinnings()));

        // Numbers run backwards from the total: with a count of 5, position 0 shows #5 and
        // position 4 shows #1. If the count is smaller than the number of items, later positions
        // get 0 or negative numbers.
        int matchResultNumber = totalMatchResultCount - position;

        String matchResultNumberText = "#" + String.valueOf(matchResultNumber);

        holder.matchResultNumberTv.setText(matchResultNumberText);

        // The shade follows the order of binds, not the position: the toggle lives on the adapter,
        // so a row rebound after scrolling can get a different color than before.
        if (backGroundCode == 1) {

            backGroundCode = 0;
            holder.matchResultCardLayout.setBackgroundColor(Color.WHITE);
            holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.left_to_right_anim));

        } else if (backGroundCode == 0) {

            holder.matchResultCardLayout.setBackgroundColor(Color.LTGRAY);
            backGroundCode = 1;
            holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.right_to_left_anim));

        }

    }

    @NonNull
    @Override
    public MatchResultRecordListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_results_item_layout, parent, false);

        return new MatchResultRecordListViewHolder(view);
    }

    /**
     * Looks up the row's background container and four text views once per inflated layout.
     */
    public class MatchResultRecordListViewHolder extends RecyclerView.ViewHolder {

        TextView matchResultNumberTv, playerNameTv, playerKillsTv, playerWinningTv;
        LinearLayout matchResultCardLayout;

        public MatchResultRecordListViewHolder(@NonNull View itemView) {
            super(itemView);

            matchResultCardLayout = itemView.findViewById(R.id.matchResultCardLayout_matchResultItemLayout);

            matchResultNumberTv = itemView.findViewById(R.id.resultNumberTv_matchResultItemLayout);
            playerNameTv = itemView.findViewById(R.id.playerNameTv_matchResultItemLayout);
            playerKillsTv = itemView.findViewById(R.id.playerKillsTv_matchResultItemLayout);
            playerWinningTv = itemView.findViewById(R.id.playerWinningsTv_matchResultItemLayout);

        }
    }

}
