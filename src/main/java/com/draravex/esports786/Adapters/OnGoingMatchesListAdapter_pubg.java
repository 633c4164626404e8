/*
 * Shows live match records from a Firebase Realtime Database query as animated cards, each with a
 * button that opens the match's watch link. FirebaseUI supplies the rows and the item count from
 * the options passed to the constructor. onCreateViewHolder inflates one card, and the holder
 * looks up its views once; onBindViewHolder then fills those views from the model at each
 * position. As with any FirebaseRecyclerAdapter, rows arrive only while the owner has called
 * startListening on the adapter.
 */
package com.draravex.esports786.Adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.OnGoingMatchesDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class OnGoingMatchesListAdapter_pubg extends FirebaseRecyclerAdapter<OnGoingMatchesDataHolder, OnGoingMatchesListAdapter_pubg.OnGoingMatchesViewHolder> {

    int cardCount = 0;

    /**
     * The options carry the query and the parser that turns each snapshot into an
     * OnGoingMatchesDataHolder, and the base class keeps them.
     */
    public OnGoingMatchesListAdapter_pubg(@NonNull FirebaseRecyclerOptions<OnGoingMatchesDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull OnGoingMatchesViewHolder holder, int position, @NonNull OnGoingMatchesDataHolder model) {

        holder.matchTitleTv.setText(model.getMatchTitle());
        holder.matchDateTv.setText(model.getMatchDate());
        holder.matchEntryFeeTv.setText(model.getMatchEntryFee());
        holder.matchMapTv.setText(model.getMatchMap());
        holder.matchPerKillTv.setText(model.getMatchPerKill());
        holder.matchPrizePoolTv.setText(model.getMatchPrizePool());
        holder.matchVersionTv.setText(model.getMatchVersion());
        holder.matchTypeTv.setText(model.getMatchType());

        // The animation starts on every bind, so a recycled card that scrolls back into view
        // animates again, not just the first time it appears.
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim));

        // A new listener is set on each bind and replaces the one left from the row this holder
        // showed before, so a click always uses the model bound last.
        holder.watchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link goes to ACTION_VIEW as a parsed URI, so whichever installed app handles
                // that scheme opens it, started from the card's own context.
                Intent watchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWatchLink().toString()));
                holder.itemView.getContext().startActivity(watchIntent);
            }
        });
    }

    @NonNull
    @Override
    public OnGoingMatchesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ongoing_match_item_layout, parent, false);
        return new OnGoingMatchesViewHolder(rootView);
    }

    /**
     * The views are found once per inflated card here, so binds only write text and never search
     * the layout.
     */
    public class OnGoingMatchesViewHolder extends RecyclerView.ViewHolder {

        TextView matchTitleTv;
        TextView matchDateTv;
        TextView matchPrizePoolTv;
        TextView matchPerKillTv;
        TextView matchEntryFeeTv;
        TextView matchTypeTv;
        TextView matchVersionTv;
        TextView matchMapTv;
        Button watchBtn;
        public OnGoingMatchesViewHolder(@NonNull View itemView) {
            super(itemView);

            matchTitleTv = itemView.findViewById(R.id.matchTitleTv_ongoingMatchItemCard);
            matchDateTv = itemView.findViewById(R.id.matchDateTv_ongoingMatchItemCard);
            matchPrizePoolTv = itemView.findViewById(R.id.matchPrizePoolTv_ongoingMatchItemCard);
            matchPerKillTv = itemView.findViewById(R.id.perKillTv_ongoingMatchItemCard);
            matchEntryFeeTv = itemView.findViewById(R.id.entryFeeTv_ongoingMatchItemCard);
            matchTypeTv = itemView.findViewById(R.id.matchTypeTv_ongoingMatchItemCard);
            matchVersionTv = itemView.findViewById(R.id.matchVersionTv_ongoingMatchItemCard);
            matchMapTv = itemView.findViewById(R.id.matchMapTv_ongoingMatchItemCard);
            watchBtn = itemView.findViewById(R.id.matchWatchBtn_ongoingMatchItemCard);

        }
    }

}
