/*
 * Shows each upcoming "lone wolf" match from the Firebase Realtime Database as a card, and runs
 * the flow for joining it. For every match, onBindViewHolder fills in the countdown, the fees, the
 * spots left and the progress bar. It wires tap handlers for a prize-pool dialog and a card
 * preview, where the preview loads the rules and participants of that match as nested lists. A
 * live listener on the match's MatchJoiningsList sets the join button's label. The click handler
 * branches on that label: joining checks the balance, may first show an ad, then chains a
 * joining-entry write, a balance deduction and a server-side counter increment. The view holder
 * keeps the active listener and its reference, so that each re-bind can detach the previous one.
 */
package com.draravex.esports786.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.draravex.esports786.DataHolder.MatchJoiningDetails;
import com.draravex.esports786.DataHolder.MatchRulesListDataHolder;
import com.draravex.esports786.DataHolder.ParticipantsListDataHolder;
import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.draravex.esports786.Util.SuccessDialog;
import com.draravex.esports786.WalletActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter whose rows come from the FirebaseRecyclerOptions query passed in, one
 * UpComingMatchesDataHolder per card, as the FirebaseUI base class delivers snapshots to
 * onBindViewHolder.
 */
public class UpcomingMatchesListAdapter_lonewolf extends FirebaseRecyclerAdapter<UpComingMatchesDataHolder, UpcomingMatchesListAdapter_lonewolf.UpcomingMatchesViewHolder> {

    /**
     * Kept because RewardedAd.show needs an Activity; a view's context is not enough for that
     * call.
     */
    Activity activity;

    public UpcomingMatchesListAdapter_lonewolf(@NonNull FirebaseRecyclerOptions<UpComingMatchesDataHolder> options, Activity activity) {
        super(options);
        this.activity = activity;
    }

    int cardCount = 0;

    /**
     * Called again every time a recycled holder is given a new position, so every listener and
     * click handler set here replaces the previous one for that row. The one exception is the
     * joinings listener, which must be removed explicitly.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onBindViewHolder(@NonNull UpcomingMatchesListAdapter_lonewolf.UpcomingMatchesViewHolder holder, int position, @NonNull UpComingMatchesDataHolder model) {
        // String.valueOf renders numeric fields as decimal text, and a null object reference as
        // the text "null", so these lines never throw on missing fields.
        String matchTitleTxt = String.valueOf(model.getMatchTitle());
        String matchDateTxt = String.valueOf(model.getMatchDate());
        String matchPrizePoolTxt = String.valueOf(model.getMatchPrizePool());
        String matchPerKillTxt = String.valueOf(model.getMatchPerKill());
        String matchEntryFeeTxt = String.valueOf(model.getMatchEntryFee());
        String matchTypeTxt = String.valueOf(model.getMatchType());
        String matchVersionTxt = String.valueOf(model.getMatchVersion());
        String matchMapTxt = String.valueOf(model.getMatchMap());

        // Runs on every bind, so recycled cards also slide in as they scroll onto the screen.
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim));

        //count down view
        boolean isTimeOverForMatchJoining = false;

        try {
            // Expects day-month-year followed by 24-hour time with seconds, interpreted in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date currentDateTime = new Date();

            try {
                // A null countdown string makes parse throw a NullPointerException rather than a
                // ParseException; the outer catch absorbs it, and the card still binds without a
                // running timer.
                Date CountDownEndTime = sdf.parse(model.getCountDownDate());
                // Milliseconds until the deadline. If the end time is 90 seconds from now, 90000
                // is passed to the countdown view; a past deadline gives a negative value.
                long leftTime = CountDownEndTime.getTime() - currentDateTime.getTime();
                holder.countdownView.start(leftTime);

                // compareTo returns a negative number when the end time is earlier than the
                // current time, which marks joining as closed for this bind.
                if(CountDownEndTime.compareTo(currentDateTime) < 0){
                    isTimeOverForMatchJoining = true;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }catch (Exception  e){

        }


        //ImageLoad
        try {
            // Shows the image_loading drawable while the image downloads and the not_found
            // drawable if the load fails; the surrounding catch stops a bad link from aborting the
            // bind.
            Picasso.get().load(model.getImageLink()).error(R.drawable.not_found).
                    placeholder(R.drawable.image_loading).into(holder.headerImage);
        }catch (Exception e){

        }


        holder.matchTitleTv.setText(matchTitleTxt);
        holder.matchDateTv.setText(matchDateTxt);
        holder.matchPrizePoolTv.setText(matchPrizePoolTxt);
        holder.matchPerKillTv.setText(matchPerKillTxt);
        // A zero fee is shown as "Free". The join click later uses the same zero test to decide
        // whether an ad runs before the confirmation dialog.
        if(model.getMatchEntryFee() == 0){
            holder.matchEntryFeeTv.setText("Free");
        }else {
            holder.matchEntryFeeTv.setText(matchEntryFeeTxt);
        }
        holder.matchTypeTv.setText(matchTypeTxt);
        holder.matchVersionTv.setText(matchVersionTxt);
        holder.matchMapTv.setText(matchMapTxt);

        // With 7 joined of 10 total, the label reads "7/10" and leftSpots is 3, giving "Only 3
        // spots left".
        String joinedPlayers = model.getMatchJoinedPlayer() + "/" + model.getMatchPlayer();
        int leftSpots = model.getMatchPlayer() - model.getMatchJoinedPlayer();
        String leftSpotsTxt = "Only " + String.valueOf(leftSpots) + " spots left";
        holder.matchSpotsLeftTv.setText(leftSpotsTxt);

        // The integer counts are turned into floats by way of their string form. For 7 joined out
        // of 10, progress is 7 on a 0 to 10 scale, with the "7/10" label drawn on the bar.
        holder.joiningProgressView.setProgress(Float.parseFloat(String.valueOf(model.getMatchJoinedPlayer())));
        holder.joiningProgressView.setMax(Float.parseFloat(String.valueOf(model.getMatchPlayer())));
        holder.joiningProgressView.setMin(0);
        holder.joiningProgressView.setAnimating(true);
        holder.joiningProgressView.setAutoAnimate(true);
        holder.joiningProgressView.setLabelText(joinedPlayers);


        // Opens a fresh prize dialog on each tap. Every rank row from second to tenth, and every
        // p2 to p10 row, is hidden, so only the first prize and the per-kill prize are shown.
        holder.prizePoolDropdownBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                Dialog prizePoolPreviewDialog = new Dialog(holder.itemView.getContext());
                // requestFeature has to run before setContentView, because Android rejects window
                // features that are requested after content has been added.
                prizePoolPreviewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background lets the rounded or custom shape of the layout
                // show instead of the default dialog frame.
                prizePoolPreviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                prizePoolPreviewDialog.setCancelable(true);
                prizePoolPreviewDialog.setContentView(R.layout.pool_reward_prizes_layout);

                TextView firstPrizeTv = prizePoolPreviewDialog.findViewById(R.id.firstPrizeTv);
                TextView restPerKillPrizeTv = prizePoolPreviewDialog.findViewById(R.id.restPerKillPrizeTv);
                TextView secondPrizeTv = prizePoolPreviewDialog.findViewById(R.id.secondPrizeTv);
                TextView thirdPrizeTv = prizePoolPreviewDialog.findViewById(R.id.thirdPrizeTv);
                TextView forthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.forthPrizeTv);
                TextView fifthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.fifthPrizeTv);
                TextView sixthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.sixthPrizeTv);
                TextView seventhPrizeTv = prizePoolPreviewDialog.findViewById(R.id.seventhPrizeTv);
                TextView eighthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.eighthPrizeTv);
                TextView ninthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.ninthPrizeTv);
                TextView tenthPrizeTv = prizePoolPreviewDialog.findViewById(R.id.tenthPrizeTv);
                TextView p2Tv = prizePoolPreviewDialog.findViewById(R.id.p2Tv);
                TextView p3Tv = prizePoolPreviewDialog.findViewById(R.id.p3Tv);
                TextView p4Tv = prizePoolPreviewDialog.findViewById(R.id.p4Tv);
                TextView p5Tv = prizePoolPreviewDialog.findViewById(R.id.p5Tv);
                TextView p6Tv = prizePoolPreviewDialog.findViewById(R.id.p6Tv);
                TextView p7Tv = prizePoolPreviewDialog.findViewById(R.id.p7Tv);
                TextView p8Tv = prizePoolPreviewDialog.findViewById(R.id.p8Tv);
                TextView p9Tv = prizePoolPreviewDialog.findViewById(R.id.p9Tv);
                TextView p10Tv = prizePoolPreviewDialog.findViewById(R.id.p10Tv);

                // The layout holds rows for ten ranks; these calls leave the ranks after the first
                // invisible and take up no space.
                secondPrizeTv.setVisibility(View.GONE);
                thirdPrizeTv.setVisibility(View.GONE);
                fifthPrizeTv.setVisibility(View.GONE);
                forthPrizeTv.setVisibility(View.GONE);
                sixthPrizeTv.setVisibility(View.GONE);
                seventhPrizeTv.setVisibility(View.GONE);
                eighthPrizeTv.setVisibility(View.GONE);
                ninthPrizeTv.setVisibility(View.GONE);
                tenthPrizeTv.setVisibility(View.GONE);
                p2Tv.setVisibility(View.GONE);
                p3Tv.setVisibility(View.GONE);
                p4Tv.setVisibility(View.GONE);
                p5Tv.setVisibility(View.GONE);
                p6Tv.setVisibility(View.GONE);
                p7Tv.setVisibility(View.GONE);
                p8Tv.setVisibility(View.GONE);
                p9Tv.setVisibility(View.GONE);
                p10Tv.setVisibility(View.GONE);

                //setting up prizePool details
                firstPrizeTv.setText(model.getFirstPrize());
                // The per-kill text is taken from the model at the time of the tap, the same value
                // the card shows in its per-kill field.
                restPerKillPrizeTv.setText(model.getMatchPerKill());



                prizePoolPreviewDialog.show();

            }
        });

        //for card preview dialog
        holder.headerImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // Preview dialog for one match. It is shown at once, and its rules and
                // participants sections appear or hide later, as the two single reads below
                // return.
                Dialog cardPreviewDialog = new Dialog(holder.itemView.getContext());
                cardPreviewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                cardPreviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cardPreviewDialog.setCancelable(true);
                cardPreviewDialog.setContentView(R.layout.card_preview);

                ImageView cardHeaderImageView = cardPreviewDialog.findViewById(R.id.headerImage_cardPreview);
                TextView cardTitleTv = cardPreviewDialog.findViewById(R.id.cardTitleTv_cardPreview);
                TextView participantsLabelTv = cardPreviewDialog.findViewById(R.id.participantsLabelTv);
                TextView ruleTextLabelTv = cardPreviewDialog.findViewById(R.id.matchRulesLabelTv);
                RecyclerView matchRulesRecyclerView = cardPreviewDialog.findViewById(R.id.recyclerViewForRules_cardPreview);

                //setting image
                try {
                    Picasso.get().load(model.getImageLink()).error(R.drawable.not_found).
                            placeholder(R.drawable.image_loading).into(cardHeaderImageView);
                } catch (Exception e) {

                }
                //setting card title
                cardTitleTv.setText(matchTitleTxt);


                // Looked up before the database reads so that both callbacks can reach it through
                // the captured local.
                RecyclerView participantsRecyclerView = cardPreviewDialog.findViewById(R.id.recyclerView_cardPreview);

                //verifying if rules are given or not
                String matchType = model.getMatchType().equals("Duo") ? "DuoMatches" : "SoloMatches";

                // Match nodes live under UpComingMatches_LoneWolf/<DuoMatches or
                // SoloMatches>/<matchNumber>. A type of exactly "Duo" picks DuoMatches, and every
                // other value picks SoloMatches.
                DatabaseReference rulesMatchReference = FirebaseDatabase.getInstance().getReference("UpComingMatches_LoneWolf")
                        .child(matchType)
                        .child(model.getMatchNumber());
                // A one-time read that only checks whether a MatchRules child exists, so the rules
                // label and list stay hidden for matches without rules.
                rulesMatchReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.child("MatchRules").exists()) {
                            ruleTextLabelTv.setVisibility(View.VISIBLE);
                            matchRulesRecyclerView.setVisibility(View.VISIBLE);
                            //rules list reference
                            DatabaseReference rulesReference = FirebaseDatabase.getInstance().getReference("UpComingMatches_LoneWolf")
                                    .child(matchType)
                                    .child(model.getMatchNumber())
                                    .child("MatchRules");

                            // Builds a nested FirebaseUI adapter on the MatchRules child.
                            // startListening is what makes it begin fetching and showing rule
                            // items.
                            FirebaseRecyclerOptions<MatchRulesListDataHolder> options = new FirebaseRecyclerOptions.Builder<MatchRulesListDataHolder>()
                                    .setQuery(rulesReference, MatchRulesListDataHolder.class)
                                    .build();
                            // The RecyclerView needs a layout manager before it can lay out any
                            // items, so it is set before the adapter is attached.
                            matchRulesRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                            MatchRulesListAdapter rulesListAdapter = new MatchRulesListAdapter(options);
                            matchRulesRecyclerView.setAdapter(rulesListAdapter);
                            rulesListAdapter.startListening();

                        } else {
                            ruleTextLabelTv.setVisibility(View.GONE);
                            matchRulesRecyclerView.setVisibility(View.GONE);
                        }

                    }

                    // On a read failure the rules section is hidden and a toast reports the error,
                    // so the dialog still shows its other parts.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        ruleTextLabelTv.setVisibility(View.GONE);
                        matchRulesRecyclerView.setVisibility(View.GONE);
                        Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Match Rules Error", Toast.LENGTH_SHORT).show();
                    }
                });


                //verifying if participants's list is given or not
                DatabaseReference participantsMatchReference = FirebaseDatabase.getInstance().getReference("UpComingMatches_LoneWolf")
                        .child(matchType)
                        .child(model.getMatchNumber());
                // Same pattern as the rules section: the participants list is built only when
                // MatchJoiningsList exists under the match node.
                participantsMatchReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.child("MatchJoiningsList").exists()) {
                            participantsLabelTv.setVisibility(View.VISIBLE);
                            participantsRecyclerView.setVisibility(View.VISIBLE);
                            //joining list reference
                            DatabaseReference participantsReference = FirebaseDatabase.getInstance().getReference("UpComingMatches_LoneWolf")
                                    .child(matchType)
                                    .child(model.getMatchNumber())
                                    .child("MatchJoiningsList");

                            // Each child under MatchJoiningsList becomes one
                            // ParticipantsListDataHolder row in the nested participants adapter.
                            FirebaseRecyclerOptions<ParticipantsListDataHolder> options = new FirebaseRecyclerOptions.Builder<ParticipantsListDataHolder>()
                                    .setQuery(participantsReference, ParticipantsListDataHolder.class)
                                    .build();
                            participantsRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                            ParticipantsListAdapter participantsListAdapter = new ParticipantsListAdapter(options);
                            participantsRecyclerView.setAdapter(participantsListAdapter);
                            participantsListAdapter.startListening();

                        } else {
                            participantsLabelTv.setVisibility(View.GONE);
                            participantsRecyclerView.setVisibility(View.GONE);
                        }

                    }

                    // On failure the participants section is hidden and a distinct toast names the
                    // failing list.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        participantsLabelTv.setVisibility(View.GONE);
                        participantsRecyclerView.setVisibility(View.GONE);
                        Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Participants List Error", Toast.LENGTH_SHORT).show();
                    }
                });

                //showing dialog
                cardPreviewDialog.show();

            }
        });


        //ifAlreadyJoined
        FirebaseDatabase firebaseDatabase1 = FirebaseDatabase.getInstance();
        // The user is identified by the "mobileNumber" value in the accountPref preferences. The
        // same value is the child key used when the user's joining entry is written.
        SharedPreferences accountPref1 = holder.itemView.getContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // Repeats the Duo/Solo mapping, so this listener watches the same node that the join flow
        // writes to.
        String matchType1 = model.getMatchType().equals("Duo") ? "DuoMatches" : "SoloMatches";
        // Copied into a local that never changes, because anonymous listener classes may only
        // capture effectively final locals.
        boolean finalIsTimeOverForMatchJoining = isTimeOverForMatchJoining;
        // A recycled holder still has the listener from its previous match attached. Removing it
        // stops updates from an older match from overwriting this row's button. On the first bind
        // the listener is null and nothing is removed.
        if (holder.joiningsListener != null) holder.joiningsRef.removeEventListener(holder.joiningsListener);
        // Points at this match's MatchJoiningsList, the node where the joining flow adds the
        // user's entry.
        DatabaseReference joiningsListReference = firebaseDatabase1.getReference("UpComingMatches_LoneWolf")
                .child(matchType1)
                .child(model.getMatchNumber())
                .child("MatchJoiningsList");
        // Stored on the holder together with the listener so the next bind of this holder can
        // detach exactly this pair.
        holder.joiningsRef = joiningsListReference;
        // addValueEventListener stays attached and fires again on every change to the joinings
        // list. After a successful join, the button therefore switches to "Room\nDetails" without
        // a rebind.
        holder.joiningsListener = joiningsListReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                holder.joinBtn.setEnabled(true); // a recycled row may come disabled from "Time Out" or "Full"
                // An entry keyed by the user's mobile number means they have already joined. The
                // label "Room\nDetails" must match the string the click handler compares against
                // exactly.
                if (snapshot.child(accountPref1.getString("mobileNumber", null)).exists()) {
                    holder.joinBtn.setText("Room\nDetails");
                    // setTextSize with a single float is in scaled pixels; the small size keeps
                    // the two-line label inside the button.
                    holder.joinBtn.setTextSize(8);
                    holder.joinBtn.setHighlightColor(Color.GRAY);
                } else {
                    //Check if join time is Over or not
                    if (finalIsTimeOverForMatchJoining) {
                        // The time-out decision uses the flag computed at bind time. A deadline
                        // that passes while the card stays on screen changes the label only on a
                        // later bind or a later listener event.
                        holder.joinBtn.setText("Time Out");
                        holder.joinBtn.setEnabled(false);
                    } else {
                        //checking if match is full or not if not then put join btn
                        if (model.getMatchJoinedPlayer() < model.getMatchPlayer()) {
                            // The full check uses the joined and total counts of the bound model,
                            // not the size of this snapshot. For 9 of 10 the label is "Join", and
                            // for 10 of 10 it becomes "Full".
                            holder.joinBtn.setText("Join");

                        } else {
                            //showing full
                            holder.joinBtn.setText("Full");
                            holder.joinBtn.setEnabled(false);
                        }
                    }

                }
            }

            // On a cancelled listener the button keeps whatever label and enabled state it already
            // has.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        // One progress dialog for this bind, shared by the balance check, the ad loading and every
        // step of the write chain, each of which dismisses it on its own exit path.
        KhalilProgressDialog khalilProgressDialog = new KhalilProgressDialog(holder.itemView.getContext(), "Please Wait...", R.raw.loading2, false);
        // Single-element arrays act as mutable holders, because the nested anonymous classes below
        // may only capture effectively final locals yet need to assign these values.
        FirebaseDatabase[] firebaseDatabase = {FirebaseDatabase.getInstance()};
        SharedPreferences accountPref = holder.itemView.getContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        double[] currentBalance = new double[1];
        SharedPreferences adsPref = holder.itemView.getContext().getSharedPreferences("adsPref", Context.MODE_PRIVATE);
        // Receives the loaded AdMob rewarded ad inside the load callback, so that it can be shown
        // from there.
        final RewardedAd[] mRewardedAd = {null};
        StartAppAd[] startAppAd = {null};
        // Dispatches on the label the joinings listener last wrote: "Join" starts the joining
        // flow, "Room\nDetails" shows the room credentials, and "Full" disables the button.
        holder.joinBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"SetTextI18n", "CutPasteId"})
            @Override
            public void onClick(View view) {

                // The connectivity check runs first, so no database read or dialog starts while
                // offline; instead the internet error screen is opened.
                if (!CheckInternetConnection.check(holder.itemView.getContext())) {
                    Toast.makeText(holder.itemView.getContext(), "Internet Error", Toast.LENGTH_SHORT).show();
                    holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), InternetErrorActivity.class));
                } else if (holder.joinBtn.getText().equals("Join")) {

                    //check if have sufficient money or not
                    khalilProgressDialog.showProgressDialog();
                    // A one-time read of Accounts/<mobileNumber> gives the balance used to decide
                    // between the confirmation path and the insufficient-balance dialog.
                    firebaseDatabase[0].getReference("Accounts")
                            .child(accountPref.getString("mobileNumber", null))
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // The balance node's value is converted through its string
                                    // form, so an integer or a decimal stored in the database both
                                    // parse into a double.
                                    currentBalance[0] = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                    // The check is inclusive. With a fee of 20, a balance of 20
                                    // proceeds, while a balance of 15 leads to the
                                    // insufficient-balance dialog. A free match always passes for
                                    // a non-negative balance.
                                    if (model.getMatchEntryFee() <= currentBalance[0]) {
                                        khalilProgressDialog.dismissProgressDialog();

                                        //rest all code will follow after confirmation dialog
                                        Dialog confirmMatchDialog = new Dialog(holder.itemView.getContext());
                                        confirmMatchDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        confirmMatchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        // Not cancelable by back or an outside tap, so the user
                                        // must press Yes or No. It is dismissed by No, by a
                                        // successful join, or by a failed counter update.
                                        confirmMatchDialog.setCancelable(false);
                                        confirmMatchDialog.setContentView(R.layout.confirm_match_joining_dialog);

                                        Button yesBtn = confirmMatchDialog.findViewById(R.id.yesBtn_confirmJoiningDialog);
                                        Button noBtn = confirmMatchDialog.findViewById(R.id.noBtn_confirmJoiningDialog);

                                        noBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                confirmMatchDialog.dismiss();
                                            }
                                        });

                                        // Yes does not close the confirmation dialog; it opens the
                                        // game-ID dialog above it, and both are closed when the
                                        // chain finishes.
                                        yesBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                //taking input of game ID name
                                                String matchType = model.getMatchType().equals("Duo") ? "DuoMatches" : "SoloMatches";

                                                //joining match
                                                firebaseDatabase[0] = FirebaseDatabase.getInstance();

                                                Dialog submitGameIDDialog = new Dialog(holder.itemView.getContext());
                                                submitGameIDDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                                submitGameIDDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                submitGameIDDialog.setCancelable(true);
                                                // Cancelable, so the user can back out of entering a
                                                // game ID before anything is written.
                                                submitGameIDDialog.setContentView(R.layout.submit_game_id_dialog);

                                                TextInputEditText gameIDnameTb = submitGameIDDialog.findViewById(R.id.gameIDNameTb_submitGameIDDialog);
                                                Button submitGameIDBtn = submitGameIDDialog.findViewById(R.id.submitIDBtn_submitGameIDDialog);

                                                submitGameIDBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                        // An empty game ID puts an error on the field and
                                                        // focuses it, and no write takes place.
                                                        if (!gameIDnameTb.getText().toString().isEmpty()) {
                                                            // Disabled and greyed before the writes start, so a
                                                            // second tap cannot launch a parallel join chain.
                                                            submitGameIDBtn.setEnabled(false);
                                                            submitGameIDBtn.setBackgroundColor(Color.GRAY);

                                                            // Step one of three: setValue stores a
                                                            // MatchJoiningDetails under the user's mobile number
                                                            // in MatchJoiningsList. Because the key is the
                                                            // number, a repeated write replaces that user's
                                                            // entry and does not add a second one.
                                                            String gameIdNameTxt = gameIDnameTb.getText().toString();

                                                            //saving value to the database
                                                            firebaseDatabase[0].getReference("UpComingMatches_LoneWolf")
                                                                    .child(matchType)
                                                                    .child(model.getMatchNumber())
                                                                    .child("MatchJoiningsList")
                                                                    .child(accountPref.getString("mobileNumber", null))
                                                                    .setValue(new MatchJoiningDetails(gameIdNameTxt, accountPref.getString("mobileNumber", null)))
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // Step two runs only after the joining entry is
                                                                            // saved. It re-reads the balance here instead of
                                                                            // reusing the value from the earlier check, since
                                                                            // the two reads can be far apart in time.
                                                                            if (task.isSuccessful()) {

                                                                                //decrease the user coin by subtracting entry fee
                                                                                firebaseDatabase[0].getReference("Accounts")
                                                                                        .child(accountPref.getString("mobileNumber", null))
                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                            @Override
                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                // With a balance of 50 and a fee of 20, 30 is
                                                                                                // written back. For a free match, the fee is 0 and
                                                                                                // the same balance is written unchanged.
                                                                                                double currentBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                double balanceAfterDeduction = currentBalance - model.getMatchEntryFee();
                                                                                                firebaseDatabase[0].getReference("Accounts")
                                                                                                        .child(accountPref.getString("mobileNumber", null))
                                                                                                        .child("accountBalance")
                                                                                                        .setValue(balanceAfterDeduction)
                                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                            @Override
                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                // Step three runs only after the new balance is
                                                                                                                // saved: it reads the match node and then increments
                                                                                                                // matchJoinedPlayer.
                                                                                                                if (task.isSuccessful()) {
                                                                                                                    //increasing by 1 the match joined prop

                                                                                                                    firebaseDatabase[0].getReference("UpComingMatches_LoneWolf")
                                                                                                                            .child(matchType)
                                                                                                                            .child(model.getMatchNumber())
                                                                                                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                @Override
                                                                                                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                    int currentJoinPlayers = Integer.parseInt(snapshot.child("matchJoinedPlayer").getValue().toString());
                                                                                                                                    int latestJoinPlayers = currentJoinPlayers + 1;
                                                                                                                                    // ServerValue.increment(1) makes the database add
                                                                                                                                    // one on the server, so two users joining at the
                                                                                                                                    // same moment each raise the count instead of one
                                                                                                                                    // overwriting the other.
                                                                                                                                    firebaseDatabase[0].getReference("UpComingMatches_LoneWolf")
                                                                                                                                            .child(matchType)
                                                                                                                                            .child(model.getMatchNumber())
                                                                                                                                            .child("matchJoinedPlayer")
                                                                                                                                            .setValue(ServerValue.increment(1)).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                                @Override
                                                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                                                    // Full success closes the progress, game-ID and
                                                                                                                                                    // confirmation dialogs, then shows the success
                                                                                                                                                    // animation. The joinings listener then changes the
                                                                                                                                                    // button to "Room\nDetails".
                                                                                                                                                    if (task.isSuccessful()) {
                                                                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                                                                        submitGameIDDialog.dismiss();
                                                                                                                                                        confirmMatchDialog.dismiss();
                                                                                                                                                        //showing dialog
                                                                                                                                                        SuccessDialog.showSuccessDialog(holder.itemView.getContext(), "Match Joined Successfully", R.raw.successful);

                                                                                                                                                    } else {
                                                                                                                                                        // The counter increment failed after the entry and
                                                                                                                                                        // the deduction were already saved. All dialogs are
                                                                                                                                                        // closed, and the exception text is shown in a
                                                                                                                                                        // second toast.
                                                                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                                                                        submitGameIDDialog.dismiss();
                                                                                                                                                        confirmMatchDialog.dismiss();
                                                                                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                                                                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                }

                                                                                                                                // The match-node read before the increment failed;
                                                                                                                                // the dialogs are closed and the error details are
                                                                                                                                // shown in a toast.
                                                                                                                                @Override
                                                                                                                                public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                    khalilProgressDialog.dismissProgressDialog();
                                                                                                                                    confirmMatchDialog.dismiss();
                                                                                                                                    submitGameIDDialog.dismiss();
                                                                                                                                    Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                                                                    Toast.makeText(holder.itemView.getContext(), error.getDetails().toString(), Toast.LENGTH_SHORT).show();
                                                                                                                                }
                                                                                                                            });
                                                                                                                } else {
                                                                                                                    // The balance write failed after the joining entry
                                                                                                                    // was saved. The progress and game-ID dialogs are
                                                                                                                    // closed, and the confirmation dialog stays behind
                                                                                                                    // them.
                                                                                                                    khalilProgressDialog.dismissProgressDialog();
                                                                                                                    submitGameIDDialog.dismiss();
                                                                                                                    Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                                                                                                    Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                            }

                                                                                            // The balance re-read failed; only the progress
                                                                                            // dialog is dismissed, and the game-ID dialog stays
                                                                                            // open with its submit button still disabled.
                                                                                            @Override
                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                khalilProgressDialog.dismissProgressDialog();
                                                                                                Toast.makeText(holder.itemView.getContext(), error.getDetails().toString(), Toast.LENGTH_SHORT).show();
                                                                                            }
                                                                                        });
                                                                            } else {
                                                                                // The joining-entry write failed, so nothing was
                                                                                // stored. The progress and game-ID dialogs close,
                                                                                // and the confirmation dialog remains.
                                                                                khalilProgressDialog.dismissProgressDialog();
                                                                                submitGameIDDialog.dismiss();
                                                                                Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                                                                Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });
                                                        } else {
                                                            // setError shows the message on the field itself,
                                                            // and requestFocus moves the cursor there for
                                                            // correction.
                                                            gameIDnameTb.setError("Enter Game ID Name");
                                                            gameIDnameTb.requestFocus();
                                                        }

                                                    }
                                                });
                                                // Shown above the still-open confirmation dialog.
                                                submitGameIDDialog.show();
                                            }
                                        });
                                        // Free matches show an ad before the confirmation dialog.
                                        // AdMob is used when admobEnabled is set, otherwise
                                        // StartApp when startappEnabled is set, and otherwise the
                                        // dialog opens directly. Both flags default to false.
                                        if (model.getMatchEntryFee() == 0) {
                                            khalilProgressDialog.showProgressDialog();

                                            if (adsPref.getBoolean("admobEnabled", false)) {
                                                AdRequest adRequestAdMob = new AdRequest.Builder().build();
                                                // The ad unit id comes from the adsPref preferences,
                                                // with an empty string as the default when it is not
                                                // set.
                                                RewardedAd.load(holder.itemView.getContext(), adsPref.getString("admobVideoId", ""), adRequestAdMob,
                                                        new RewardedAdLoadCallback() {
                                                            @Override
                                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                                // A failed load still opens the confirmation dialog,
                                                                // so a missing ad never blocks joining a free match.
                                                                Log.d("TAG", loadAdError.getMessage());
                                                                mRewardedAd[0] = null;
                                                                khalilProgressDialog.dismissProgressDialog();
                                                                confirmMatchDialog.show();
                                                            }

                                                            @Override
                                                            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                                                mRewardedAd[0] = rewardedAd;
                                                                Log.d("TAG", "Ad was loaded.");

                                                                // The dismissal callback covers a user who closes
                                                                // the ad early. The reward callback below covers one
                                                                // who watches it through. Both lead to the
                                                                // confirmation dialog.
                                                                mRewardedAd[0].setFullScreenContentCallback(new FullScreenContentCallback() {
                                                                    @Override
                                                                    public void onAdDismissedFullScreenContent() {
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        confirmMatchDialog.show();
                                                                    }
                                                                });
                                                                // Showing a rewarded ad needs the Activity held by
                                                                // the adapter, which is why the adapter keeps one.
                                                                mRewardedAd[0].show(activity, new OnUserEarnedRewardListener() {
                                                                    @Override
                                                                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        confirmMatchDialog.show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                );
                                            } else if (adsPref.getBoolean("startappEnabled", false)) {
                                                khalilProgressDialog.showProgressDialog();
                                                // A new StartAppAd is created for each tap and kept
                                                // in the array holder, so the listeners set below
                                                // belong to this ad only.
                                                startAppAd[0] = new StartAppAd(holder.itemView.getContext());
                                                // A completed video opens the confirmation dialog,
                                                // the same outcome as the reward path for AdMob.
                                                startAppAd[0].setVideoListener(new VideoListener() {
                                                    @Override
                                                    public void onVideoCompleted() {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        confirmMatchDialog.show();
                                                    }
                                                });
                                                // When the ad is hidden, or when it could not be
                                                // displayed, the flow goes on to the confirmation
                                                // dialog; the displayed and clicked events need no
                                                // action here.
                                                startAppAd[0].showAd(new AdDisplayListener() {
                                                    @Override
                                                    public void adHidden(Ad ad) {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        confirmMatchDialog.show();
                                                    }

                                                    @Override
                                                    public void adDisplayed(Ad ad) {

                                                    }

                                                    @Override
                                                    public void adClicked(Ad ad) {

                                                    }

                                                    @Override
                                                    public void adNotDisplayed(Ad ad) {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        confirmMatchDialog.show();
                                                    }
                                                });


                                            } else {
                                                khalilProgressDialog.dismissProgressDialog();
                                                confirmMatchDialog.show();
                                            }

                                        } else {
                                            // Paid matches skip ads; the progress dialog from the
                                            // balance check is closed and the confirmation dialog
                                            // is shown.
                                            khalilProgressDialog.dismissProgressDialog();
                                            confirmMatchDialog.show();
                                        }


                                    } else {
                                        // The balance is below the entry fee; the progress dialog
                                        // closes and a dialog offers a route to the wallet.
                                        khalilProgressDialog.dismissProgressDialog();

                                        //displaying dialog to show not sufficient amount
                                        Dialog insufficientBalanceDialog = new Dialog(holder.itemView.getContext());
                                        insufficientBalanceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        insufficientBalanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        insufficientBalanceDialog.setCancelable(true);
                                        insufficientBalanceDialog.setContentView(R.layout.insufficient_balance_dialog);

                                        Button gotoWalletBtn = insufficientBalanceDialog.findViewById(R.id.depositCoinsBtn_insufficientBalanceDialog);
                                        // Opens the wallet screen on top; the insufficient-balance
                                        // dialog is not dismissed by this tap.
                                        gotoWalletBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), WalletActivity.class));
                                            }
                                        });

                                        insufficientBalanceDialog.show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    khalilProgressDialog.dismissProgressDialog();
                                    Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Balance Details Error", Toast.LENGTH_SHORT).show();
                                }
                            });


                } else if (holder.joinBtn.getText().toString().equals("Room\nDetails")) {
                    //displaying dialog to show room details
                    Dialog roomDetailsDialog = new Dialog(holder.itemView.getContext());
                    // The room dialog reads the room id and password from the model bound to this
                    // card. It is reached only when the button reads "Room\nDetails", which
                    // happens once the user's joining entry exists.
                    roomDetailsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    roomDetailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    roomDetailsDialog.setCancelable(true);
                    roomDetailsDialog.setContentView(R.layout.match_room_details_dialog);

                    TextView roomIdTv = roomDetailsDialog.findViewById(R.id.roomID_roomDetailsDialog);
                    TextView roomPasswordTv = roomDetailsDialog.findViewById(R.id.roomPassword_roomDetailsDialog);
                    ImageView copyRoomIdBtn = roomDetailsDialog.findViewById(R.id.copyRoomIDBtn);
                    ImageView copyRoomPasswordBtn = roomDetailsDialog.findViewById(R.id.copyRoomPasswordBtn);

                    String roomIdText = model.getMatchRoomId();
                    String roomPasswordText = model.getMatchRoomPassword();

                    // The leading spaces pad the text away from the edge of the dialog.
                    roomIdTv.setText("  Room ID: " + roomIdText);
                    roomPasswordTv.setText("  Room Password: " + roomPasswordText);

                    // Each copy button puts its own value on the system clipboard as plain text,
                    // under a label that names the field, and confirms with a toast.
                    copyRoomIdBtn.setOnClickListener(view1 -> {
                        ClipboardManager clipboard = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Room ID", roomIdText);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(holder.itemView.getContext(), "Room ID copied to clipboard", Toast.LENGTH_SHORT).show();
                    });

                    copyRoomPasswordBtn.setOnClickListener(view1 -> {
                        ClipboardManager clipboard = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Room Password", roomPasswordText);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(holder.itemView.getContext(), "Room Password copied to clipboard", Toast.LENGTH_SHORT).show();
                    });


                    roomDetailsDialog.show();

                } else if (holder.joinBtn.getText().toString().equals("Full")) {
                    // The listener already disables the button when it shows "Full"; this keeps it
                    // disabled if the click is reached with that label.
                    holder.joinBtn.setEnabled(false);
                }
            }
        });
    }

    @NonNull
    @Override
    public UpcomingMatchesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed only so its layout parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_match_item_layout, parent, false);
        return new UpcomingMatchesListAdapter_lonewolf.UpcomingMatchesViewHolder(view);
    }

    /**
     * Caches the card's views once per created holder. It also carries the joinings reference and
     * listener across rebinds so that the adapter can detach them.
     */
    public class UpcomingMatchesViewHolder extends RecyclerView.ViewHolder {

        TextView matchTitleTv, matchDateTv, matchPrizePoolTv, matchPerKillTv, matchEntryFeeTv, matchMapTv, matchTypeTv, matchVersionTv, matchSpotsLeftTv;
        ImageView headerImage;
        ProgressView joiningProgressView;
        Button joinBtn;
        LinearLayout prizePoolDropdownBtn;
        CountdownView countdownView;
        /**
         * Set by onBindViewHolder together with joiningsListener. Both are null until the first
         * bind, which is why the removal step checks for null first.
         */
        DatabaseReference joiningsRef;
        ValueEventListener joiningsListener;

        public UpcomingMatchesViewHolder(@NonNull View itemView) {
            super(itemView);


            // Views are looked up once here and not on every bind, so binding only updates their
            // contents.
            matchTitleTv = itemView.findViewById(R.id.matchTitleTv_upcomingMatchItemCard);
            matchDateTv = itemView.findViewById(R.id.matchDateTv_upcomingMatchItemCard);
            matchPrizePoolTv = itemView.findViewById(R.id.matchPrizePoolTv_upcomingMatchItemCard);
            matchPerKillTv = itemView.findViewById(R.id.perKillTv_upcomingMatchItemCard);
            matchEntryFeeTv = itemView.findViewById(R.id.entryFeeTv_upcomingMatchItemCard);
            matchMapTv = itemView.findViewById(R.id.matchMapTv_upcomingMatchItemCard);
            matchTypeTv = itemView.findViewById(R.id.matchTypeTv_upcomingMatchItemCard);
            matchVersionTv = itemView.findViewById(R.id.matchVersionTv_upcomingMatchItemCard);
            matchSpotsLeftTv = itemView.findViewById(R.id.matchSpotsLeftTv_upcomingMatchItemCard);
            headerImage = itemView.findViewById(R.id.headerImage_upcomingMatchItemCard);
            joiningProgressView = itemView.findViewById(R.id.joiningsProgressView_upcomingMatchItemCard);
            joinBtn = itemView.findViewById(R.id.matchJoinBtn_upcomingMatchItemCard);
            prizePoolDropdownBtn = itemView.findViewById(R.id.prizePoolDropdownBtn);
            countdownView = itemView.findViewById(R.id.timeCountDownView);

        }
    }
}
