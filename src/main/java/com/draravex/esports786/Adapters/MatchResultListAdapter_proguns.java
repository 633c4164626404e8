/*
 * Binds each match summary from a Firebase query into a card, and when the card's result button is
 * tapped, opens a dialog listing that match's results under the MatchResults_ProGuns node. The
 * dialog first reads the MatchResult child once to count its entries. It then builds a nested
 * record adapter over the same node, ordered by playerWinnings, and passes it that count. A
 * second, ongoing listener on the match node switches between the empty-state layout and the list.
 * Dismissing the dialog stops the nested adapter and detaches that listener.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.MatchResultsListDataHolder;
import com.draravex.esports786.DataHolder.MatchResultsRecordDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class MatchResultListAdapter_proguns extends FirebaseRecyclerAdapter<MatchResultsListDataHolder,MatchResultListAdapter_proguns.MatchResultsListViewHolder> {

    int cardCount = 0;


    public MatchResultListAdapter_proguns(@NonNull FirebaseRecyclerOptions<MatchResultsListDataHolder> options) {
        super(options);
    }

    /**
     * Fills the card's text fields from the model's getters and replays the bottom-to-top entry
     * animation on every bind, including rebinds of recycled holders. The click listener is
     * replaced on each bind, so it captures the model of the row this holder currently shows.
     */
    @Override
    protected void onBindViewHolder(@NonNull MatchResultsListViewHolder holder, int position, @NonNull MatchResultsListDataHolder model) {

        holder.matchTitleTv.setText(model.getMatchTitle());
        holder.matchDateTv.setText(model.getMatchDate());
        holder.matchPrizePoolTv.setText(model.getMatchPrizePool());
        holder.matchPerKillTv.setText(model.getMatchPerKill());
        holder.matchEntryFeeTv.setText(model.getMatchEntryFee());
        holder.matchMapTv.setText(model.getMatchMap());
        holder.matchTypeTv.setText(model.getMatchType());
        holder.matchVersionTv.setText(model.getMatchVersion());
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(),R.anim.bottom_to_top_anim));

        // Each tap builds a fresh dialog with its own adapter and listeners; nothing from an
        // earlier tap is reused.
        holder.showResultBtn.setOnClickListener(view -> {

            Dialog dialog = new Dialog(holder.itemView.getContext());
            // requestFeature must run before setContentView, because Android rejects window
            // features once content is set, so this order has to stay.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Replaces the default dialog window background with a transparent one, so only the
            // inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.match_result_page_layout);
            // Looked up once here and captured by the match listener below, which switches its
            // visibility against the RecyclerView.
            final LinearLayout noResultRecordFoundLayout = dialog.findViewById(R.id.notFoundLayout_ResultRecordLayout);

            // The try covers only the synchronous setup and the registration call; errors raised
            // later inside the Firebase callbacks do not reach this catch.
            try {

                // A one-element array is used because the anonymous listener can capture only
                // effectively final locals but must write the count. The starting value is
                // overwritten in onDataChange before the adapter is built, so the adapter never
                // receives it.
                final int[] totalResultCount = {100};

                // A one-shot read of the MatchResult children. Building the list waits for this
                // result, while dialog.show() at the end runs at once.
                FirebaseDatabase.getInstance().getReference("MatchResults_ProGuns").child(String.valueOf(model.getMatchNumber())).child("MatchResult").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // getChildrenCount returns a long, which is narrowed to int through its
                        // string form. A match with 12 result entries stores 12; a match with no
                        // MatchResult node stores 0.
                        totalResultCount[0] = Integer.parseInt(String.valueOf(snapshot.getChildrenCount()));

                        // Queries the same node as the count read, sorted ascending by
                        // playerWinnings, so position 0 holds the smallest winnings.
                        Query query = FirebaseDatabase.getInstance().getReference("MatchResults_ProGuns").child(String.valueOf(model.getMatchNumber())).child("MatchResult").orderByChild("playerWinnings");
                        FirebaseRecyclerOptions<MatchResultsRecordDataHolder> options =
                                new FirebaseRecyclerOptions.Builder<MatchResultsRecordDataHolder>()
                                        .setQuery(query, MatchResultsRecordDataHolder.class)
                                        .build();

                        // The nested adapter gets the count taken at this one-shot read; entries
                        // added to MatchResult later do not change the number it holds.
                        MatchResultRecordListAdapter_proguns adapter = new MatchResultRecordListAdapter_proguns(options, totalResultCount[0]);
                        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView_matchResults);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(holder.itemView.getContext());
                        // Reverse layout with stack-from-end puts position 0 at the bottom and the
                        // last item at the top, so with the ascending sort the largest
                        // playerWinnings appear first.
                        linearLayoutManager.setReverseLayout(true);
                        linearLayoutManager.setStackFromEnd(true);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(adapter);

                        // FirebaseUI adapters load nothing until startListening is called; the
                        // matching stopListening is in the dismiss listener.
                        adapter.startListening();

                        // This listener stays attached to the whole match node while the dialog is
                        // open. On each change it checks again whether a MatchResult child exists,
                        // then shows either the empty-state layout or the list.
                        ValueEventListener matchListener = FirebaseDatabase.getInstance().getReference("MatchResults_ProGuns").child(model.getMatchNumber()).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Re-evaluated on every change under the match node, so the view
                                // switches to the list once results are written and back to the
                                // empty state if they are removed.
                                if (snapshot.child("MatchResult").exists()) {
                                    noResultRecordFoundLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    noResultRecordFoundLayout.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                                // Only shows a short toast; the current visibility of the layout
                                // and the list is left as it is.
                                Toast.makeText(holder.itemView.getContext(),"Something went wrong -- Match Results Error",Toast.LENGTH_SHORT).show();

                            }
                        });

                        // Installed only after the count read succeeds. Both cleanup calls must
                        // stay here, or the nested adapter and the match-node listener keep
                        // receiving updates after the dialog is gone.
                        dialog.setOnDismissListener(d -> {
                            adapter.stopListening();
                            // removeEventListener needs the same object that addValueEventListener
                            // returned, which is why it is kept in matchListener.
                            FirebaseDatabase.getInstance().getReference("MatchResults_ProGuns").child(model.getMatchNumber()).removeEventListener(matchListener);
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        // Reached when the count read fails. No adapter, match listener or dismiss
                        // cleanup is set up, and the dialog keeps its layout as inflated.
                        Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Match Results Error", Toast.LENGTH_SHORT).show();

                    }
                });

            } catch (Exception e) {

                e.printStackTrace();
                Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Match Results", Toast.LENGTH_SHORT).show();

            }

            // Shown right away; the list and the visibility switching fill in when the
            // asynchronous reads return.
            dialog.show();

        });

    }

    /**
     * Inflates match_result_item_layout without attaching it to the parent, since RecyclerView
     * adds the view itself.
     */
    @NonNull
    @Override
    public MatchResultsListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_result_item_layout,parent,false);

        return new MatchResultsListViewHolder(view);
    }


    /**
     * Looks up the card's views once per inflated layout, so later binds reuse these references
     * instead of calling findViewById again.
     */
    public class MatchResultsListViewHolder extends RecyclerView.ViewHolder{

        TextView matchTitleTv,matchDateTv,matchPerKillTv,matchPrizePoolTv,matchEntryFeeTv,matchMapTv, matchTypeTv, matchVersionTv;
        Button showResultBtn;

        public MatchResultsListViewHolder(@NonNull View itemView) {
            super(itemView);

            matchTitleTv = itemView.findViewById(R.id.matchTitleTv_matchResultItemCard);
            matchDateTv = itemView.findViewById(R.id.matchDateTv_matchResultItemCard);
            matchPerKillTv = itemView.findViewById(R.id.perKillTv_matchResultItemCard);
            matchPrizePoolTv = itemView.findViewById(R.id.matchPrizePoolTv_matchResultItemCard);
            matchEntryFeeTv = itemView.findViewById(R.id.entryFeeTv_matchResultItemCard);
            matchMapTv= itemView.findViewById(R.id.matchMapTv_matchResultItemCard);
            matchTypeTv= itemView.findViewById(R.id.matchTypeTv_matchResultItemCard);
            matchVersionTv= itemView.findViewById(R.id.matchVersionTv_matchResultItemCard);
            showResultBtn = itemView.findViewById(R.id.ResultBtn_matchResultItemCard);

        }
    }

}
