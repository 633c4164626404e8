/*
 * Fills RecyclerView rows with match result records from a FirebaseRecyclerOptions source, showing
 * a result number, player name, kills and winnings. FirebaseRecyclerAdapter supplies each parsed
 * MatchResultsRecordDataHolder and its position. onBindViewHolder fills the row, numbers it by
 * counting down from the total given to the constructor, and alternates shade and slide direction
 * through one flag shared by all bind calls.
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

public class MatchResultRecordListAdapter_proguns extends FirebaseRecyclerAdapter<MatchResultsRecordDataHolder, MatchResultRecordListAdapter_proguns.MatchResultRecordListViewHolder> {

    /**
     * 1 means the next bound row gets white and left_to_right_anim, and 0 means light grey and
     * right_to_left_anim. onBindViewHolder flips it on every call.
     */
    int backGroundCode = 1;
    /**
     * Set once at construction and not updated as Firebase items change, so it fixes the top
     * number of the countdown.
     */
    int totalMatchResultCount;

    public MatchResultRecordListAdapter_proguns(@NonNull FirebaseRecyclerOptions<MatchResultsRecordDataHolder> options, int totalMatchResultCount) {
        super(options);
        this.totalMatchResultCount = totalMatchResultCount;
    }

    @Override
    protected void onBindViewHolder(@NonNull MatchResultRecordListAdapter_proguns.MatchResultRecordListViewHolder holder, int position, @NonNull MatchResultsRecordDataHolder model) {

        holder.playerNameTv.setText(model.getPlayerName());
        // String.valueOf is needed because passing an int straight to setText would be read as a
        // string resource id.
        holder.playerKillsTv.setText(String.valueOf(model.getPlayerKills()));
        holder.playerWinningTv.setText(String.valueOf(model.getPlayerWinnings()));

        // Counts down from the total: with a total of 10, position 0 shows #10 and position 9
        // shows #1.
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
    public MatchResultRecordListAdapter_proguns.MatchResultRecordListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_results_item_layout, parent, false);
        return new MatchResultRecordListAdapter_proguns.MatchResultRecordListViewHolder(view);
    }

    public class MatchResultRecordListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout matchResultCardLayout;
        TextView matchResultNumberTv, playerNameTv, playerKillsTv, playerWinningTv;

        public MatchResultRecordListViewHolder(@NonNull View itemView) {
            super(itemView);

            // Views are looked up once when the holder is created, so binding only sets text,
            // colour and animation.
            matchResultCardLayout = itemView.findViewById(R.id.matchResultCardLayout_matchResultItemLayout);
            matchResultNumberTv = itemView.findViewById(R.id.resultNumberTv_matchResultItemLayout);
            playerNameTv = itemView.findViewById(R.id.playerNameTv_matchResultItemLayout);
            playerKillsTv = itemView.findViewById(R.id.playerKillsTv_matchResultItemLayout);
            playerWinningTv = itemView.findViewById(R.id.playerWinningsTv_matchResultItemLayout);

        }
    }
}
