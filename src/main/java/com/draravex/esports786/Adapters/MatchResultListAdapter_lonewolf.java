/*
 * Binds a Firebase-backed list of match cards and, on a result-button tap, opens a dialog of that
 * match's player results from MatchResults_LoneWolf. Binding copies the model's fields and
 * animates the card in. A tap reads the match's MatchResult node once to count its records, then,
 * if the dialog is still open, attaches the free-fire record adapter over the same node ordered by
 * playerWinnings and a live listener that switches between the list and a not-found layout. The
 * dismiss listener detaches both.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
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

/**
 * Only renders rows; the caller owns the query in the options and has to start listening for data
 * to arrive.
 */
public class MatchResultListAdapter_lonewolf extends FirebaseRecyclerAdapter<MatchResultsListDataHolder, MatchResultListAdapter_lonewolf.MatchResultsListViewHolder> {


    public MatchResultListAdapter_lonewolf(@NonNull FirebaseRecyclerOptions<MatchResultsListDataHolder> options) {
        super(options);
    }


    @Override
    protected void onBindViewHolder(@NonNull MatchResultsListViewHolder holder, int position, @NonNull MatchResultsListDataHolder model) {

        // Card fields show the model's values as returned, without formatting.
        holder.matchTitleTv.setText(model.getMatchTitle());
        holder.matchDateTv.setText(model.getMatchDate());
        holder.matchPrizePoolTv.setText(model.getMatchPrizePool());
        holder.matchPerKillTv.setText(model.getMatchPerKill());
        holder.matchEntryFeeTv.setText(model.getMatchEntryFee());
        holder.matchMapTv.setText(model.getMatchMap());
        holder.matchTypeTv.setText(model.getMatchType());
        holder.matchVersionTv.setText(model.getMatchVersion());


        //Animation of List Items
        Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim);
        // Replays on every bind, including each time a recycled card is rebound.
        holder.itemView.startAnimation(animation);
        //------------------------------------


        holder.showResultBtn.setOnClickListener(v -> {

            // Each tap builds a separate dialog with its own adapter and listeners.
            Dialog ResultDialog = new Dialog(holder.itemView.getContext());
            // The no-title feature is requested before setContentView because Android rejects
            // feature requests once content exists.
            ResultDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the layout's own background visible.
            ResultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ResultDialog.setCancelable(true);
            ResultDialog.setContentView(R.layout.match_result_page_layout);

            LinearLayout noResultRecordFoundLayout = ResultDialog.findViewById(R.id.notFoundLayout_ResultRecordLayout);

            // Guards only the synchronous setup; exceptions inside the later Firebase callbacks
            // are not caught here.
            try{

                // A one-element array so the callback can write the count; the initial 100 is
                // replaced before use.
                final int[] totalResultCount = {100};


                // A single-value read fires once and detaches itself, giving the record count when
                // the dialog opened.
                FirebaseDatabase.getInstance().getReference("MatchResults_LoneWolf").child(model.getMatchNumber()).child("MatchResult").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // The read completes after show(), so if the user has already closed the
                        // dialog nothing is attached to it, because its dismiss listener has
                        // already run and would never remove them.
                        if (!ResultDialog.isShowing()) return;
                        // Casts the long child count to int, e.g. 9 records give 9.
                        totalResultCount[0] = (int) snapshot.getChildrenCount();



                        // Firebase sorts this query by playerWinnings in ascending order.
                        Query query = FirebaseDatabase.getInstance().getReference("MatchResults_LoneWolf").child(model.getMatchNumber()).child("MatchResult").orderByChild("playerWinnings");
                        FirebaseRecyclerOptions<MatchResultsRecordDataHolder> firebaseRecyclerOptions = new FirebaseRecyclerOptions.Builder<MatchResultsRecordDataHolder>()
                                .setQuery(query, MatchResultsRecordDataHolder.class)
                                .build();


                        // Records are shown with the free-fire record adapter class, which
                        // receives the count as a fixed value.
                        MatchResultRecordListAdapter_freefire matchResultRecordListAdapterLonewolf = new MatchResultRecordListAdapter_freefire(firebaseRecyclerOptions,totalResultCount[0]);

                        //recyclerView set up
                        RecyclerView recyclerView = ResultDialog.findViewById(R.id.recyclerView_matchResults);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(holder.itemView.getContext());
                        // Reverse layout with stack-from-end shows the ascending query from its
                        // end, so winnings 15, 25 and 60 read 60, 25, 15 from the top.
                        linearLayoutManager.setReverseLayout(true);
                        linearLayoutManager.setStackFromEnd(true);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(matchResultRecordListAdapterLonewolf);
                        // The adapter listens live until the dismiss listener stops it.
                        matchResultRecordListAdapterLonewolf.startListening();


                        /*
                             When there is no result records found && there are result records.
                         */
                        ValueEventListener resultVisibilityListener = FirebaseDatabase.getInstance().getReference("MatchResults_LoneWolf").child(model.getMatchNumber()).addValueEventListener(new ValueEventListener() {
                            // Called on every change to the whole match node, so the list or the
                            // not-found layout is shown as soon as MatchResult appears or
                            // disappears.
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                if(snapshot.child("MatchResult").exists()){
                                    noResultRecordFoundLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    noResultRecordFoundLayout.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }

                            // Errors are ignored, leaving the views with their last visibility.
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                        // Set only after the adapter and listener exist, so dismissing detaches
                        // exactly what this read created.
                        ResultDialog.setOnDismissListener(dialog -> {
                            matchResultRecordListAdapterLonewolf.stopListening();
                            // A fresh reference to the same path is enough, since Firebase matches
                            // the removal by path and listener object.
                            FirebaseDatabase.getInstance().getReference("MatchResults_LoneWolf").child(model.getMatchNumber()).removeEventListener(resultVisibilityListener);
                        });

                    }

                    // On a cancelled read nothing is attached, and the dialog stays as inflated.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });



            }
            catch (Exception e){
                e.printStackTrace();
                Toast.makeText(holder.itemView.getContext(), "Something Went Wrong -- Match Results", Toast.LENGTH_SHORT).show();
            }

            // Shown before the read returns; its list is filled in when the callback runs.
            ResultDialog.show();


        });


    }


    @Override
    public MatchResultsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_result_item_layout, parent, false);
        return new MatchResultsListViewHolder(view);
    }


    /**
     * Static holder, so it keeps no reference to the adapter; it looks up the card's views once so
     * each bind only assigns values.
     */
    public static class MatchResultsListViewHolder extends RecyclerView.ViewHolder {

        TextView matchTitleTv, matchDateTv, matchPerKillTv, matchPrizePoolTv, matchEntryFeeTv, matchMapTv, matchTypeTv, matchVersionTv;
        Button showResultBtn;

        public MatchResultsListViewHolder(@NonNull View itemView) {
            super(itemView);


            matchTitleTv = itemView.findViewById(R.id.matchTitleTv_matchResultItemCard);
            matchDateTv = itemView.findViewById(R.id.matchDateTv_matchResultItemCard);
            matchPerKillTv = itemView.findViewById(R.id.perKillTv_matchResultItemCard);
            matchPrizePoolTv = itemView.findViewById(R.id.matchPrizePoolTv_matchResultItemCard);
            matchEntryFeeTv = itemView.findViewById(R.id.entryFeeTv_matchResultItemCard);
            matchMapTv = itemView.findViewById(R.id.matchMapTv_matchResultItemCard);
            matchTypeTv = itemView.findViewById(R.id.matchTypeTv_matchResultItemCard);
            matchVersionTv = itemView.findViewById(R.id.matchVersionTv_matchResultItemCard);
            showResultBtn = itemView.findViewById(R.id.ResultBtn_matchResultItemCard);
        }


    }
}
