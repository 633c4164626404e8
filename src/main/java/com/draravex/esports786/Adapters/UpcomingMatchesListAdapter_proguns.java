/*
 * Binds each match under the gameNode database node to a list card and runs that card's joining
 * flow. Binding fills the texts, starts a countdown, wires the prize and preview dialogs, and
 * attaches a live listener on the match's MatchJoiningsList that sets the join button's label; the
 * click handler then branches on that label. A join reads the balance, may show a rewarded ad for
 * a free match, asks for confirmation and a game ID, then chains the joining entry, fee deduction,
 * joined-count increment and referral bonus, each write started only after the previous one
 * succeeds. A successful join posts a notification and sets two exact alarms.
 */
package com.draravex.esports786.Adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.draravex.esports786.DataHolder.MatchJoiningDetails;
import com.draravex.esports786.DataHolder.MatchRulesListDataHolder;
import com.draravex.esports786.DataHolder.ParticipantsListDataHolder;
import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.MatchReminderReceiver;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Adapter for displaying upcoming matches in a RecyclerView using Firebase Realtime Database.
 * Extends FirebaseRecyclerAdapter to bind UpComingMatchesDataHolder data to ViewHolder.
 */
public class UpcomingMatchesListAdapter_proguns extends FirebaseRecyclerAdapter<UpComingMatchesDataHolder, UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder> {

    int cardCount=0;
    /**
     * Kept for the adapter's lifetime. Rewarded ads are shown on it, its runtime class is the tap
     * target of the join notification, and its class name is the target_activity_class extra of
     * both alarms.
     */
    Activity activity;
    /**
     * Root of every match path this adapter reads or writes, shaped as
     * gameNode/<SoloMatches|SquadMatches|DuoMatches>/<matchNumber>/...; account and referral data
     * live under separate root nodes. The field is protected and not final, so a subclass can
     * assign another root and reuse the whole flow.
     */
    protected String gameNode = "UpComingMatches_ProGuns"; // database node of this game's upcoming matches

    /**
     * Constructor for UpcomingMatchesListAdapter
     * @param options FirebaseRecyclerOptions containing query and data model
     * @param activity Activity used for showing ads and as notification target
     */
    public UpcomingMatchesListAdapter_proguns(@NonNull FirebaseRecyclerOptions<UpComingMatchesDataHolder> options, Activity activity) {
        // The options carry the query and the model class. The base adapter maps each child of
        // that query to an UpComingMatchesDataHolder and calls onBindViewHolder with it, but only
        // after the owner of this adapter has called startListening.
        super(options);
        this.activity = activity; // Store activity reference
    }

    /**
     * Binds data from Firebase to views in ViewHolder
     * @param holder ViewHolder to bind data to
     * @param position Position of item in RecyclerView
     * @param model Data model containing match details
     */
    @Override
    protected void onBindViewHolder(@NonNull UpcomingMatchesViewHolder holder, int position, @NonNull UpComingMatchesDataHolder model) {
        // Convert Firebase data to string for setting text
        String matchTitleTxt = String.valueOf(model.getMatchTitle());
        // String.valueOf turns numeric fields into text and turns a null object into the text
        // "null" instead of throwing, so the setText calls below always get a non-null string from
        // these locals.
        String matchDateTxt = String.valueOf(model.getMatchDate());
        String matchPrizePoolTxt = String.valueOf(model.getMatchPrizePool());
        String matchPerKillTxt = String.valueOf(model.getMatchPerKill());
        String matchEntryFeeTxt = String.valueOf(model.getMatchEntryFee());
        String matchTypeTxt = String.valueOf(model.getMatchType());
        String matchVersionTxt = String.valueOf(model.getMatchVersion());
        String matchMapTxt = String.valueOf(model.getMatchMap());

        // Load bottom-to-top animation
        Animation recyclerViewAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim);
        // Runs on every bind, including rebinds of recycled rows and rebinds caused by data
        // changes, so the slide-in replays whenever a card scrolls back into view or its match
        // data changes.
        holder.itemView.startAnimation(recyclerViewAnim);

        // countDown
        boolean isTimeOverForMatchJoining = false;
        try {
            // Day-month-year with a 24-hour clock, so 8:30 pm must be written 20:30:00. Parsing
            // uses the device's default time zone, so the stored text is read as local time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date currentDate = new Date();

            try {
                // parse throws ParseException for text that doesn't match the pattern, which is
                // caught just below; a null countDownDate fails with a runtime exception instead,
                // which the outer catch swallows without logging.
                Date countDownDate = sdf.parse(model.getCountDownDate());
                long currentTimeInMillis = currentDate.getTime();
                long countDownTimeInMillis = countDownDate.getTime();
                // Milliseconds until the deadline. For example, a deadline 90 minutes ahead gives
                // 90 × 60 × 1000 = 5,400,000; a deadline that has already passed gives a negative
                // number.
                long timeLeft = countDownTimeInMillis - currentTimeInMillis;

                // The countdown view gets the remaining time measured at bind time, so a rebind
                // restarts it from a freshly computed value.
                holder.countdownView.start(timeLeft);

                // compareTo is negative only when the deadline is strictly earlier than now; a
                // deadline equal to the current millisecond still counts as open.
                if (countDownDate.compareTo(currentDate) < 0) {
                    isTimeOverForMatchJoining = true;
                } else {
                    isTimeOverForMatchJoining = false;
                }

            } catch (ParseException e) {
                // A parse failure is only logged: the countdown is not started during this bind
                // and the flag keeps its false value.
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        // Load match image using Picasso with error and placeholder handling
        try {
            // The placeholder shows while the image downloads and not_found replaces it if the
            // download fails. The surrounding catch only covers exceptions thrown while the
            // request is being built.
            Picasso.get()
                    .load(model.getImageLink())
                    .error(R.drawable.not_found)
                    .placeholder(R.drawable.image_loading)
                    .into(holder.headerImage);
        } catch (Exception e) {
            // Ignore image loading failures
        }

        // Set match details in ViewHolder
        holder.matchTitleTv.setText(matchTitleTxt);
        holder.matchDateTv.setText(matchDateTxt);
        holder.matchPrizePoolTv.setText(matchPrizePoolTxt);
        holder.matchPerKillTv.setText(matchPerKillTxt);
        // A fee of exactly zero is shown as Free: fee 0 gives Free, fee 20 gives the text 20. The
        // same zero test later decides whether a rewarded ad runs before the confirmation dialog.
        if (model.getMatchEntryFee()==0){
            holder.matchEntryFeeTv.setText("Free");
        }else {
            holder.matchEntryFeeTv.setText(matchEntryFeeTxt);
        }

        holder.matchTypeTv.setText(matchTypeTxt);
        holder.matchVersionTv.setText(matchVersionTxt);
        holder.matchMapTv.setText(matchMapTxt);

        // Set progress for joined players
        String playersProgressBarTxt = model.getMatchJoinedPlayer() + "/" + model.getMatchPlayer();
        // Calculate remaining spots
        int leftSpots = model.getMatchPlayer() - model.getMatchJoinedPlayer();
        // leftSpots is capacity minus joined. For example, 100 players with 37 joined gives "Only
        // 63 spots left". The counts come from this model snapshot and change only when the row is
        // rebound.
        String leftSpotsTxt = "Only " + String.valueOf(leftSpots) + " spots left";
        holder.matchSpotsLeftTv.setText(leftSpotsTxt);

        // calculate joining progress view
        holder.joiningProgressView.setProgress(Float.parseFloat(String.valueOf(model.getMatchJoinedPlayer())));
        holder.joiningProgressView.setMax(Float.parseFloat(String.valueOf(model.getMatchPlayer())));
        holder.joiningProgressView.setMin(0);
        holder.joiningProgressView.setAnimating(true);
        holder.joiningProgressView.setAutoAnimate(true);
        // The label reads joined/capacity, e.g. 37/100, built from the same two counts as the bar.
        holder.joiningProgressView.setLabelText(playersProgressBarTxt);

        /********************************* Dialogs **************************/
        // Pool & Reward dialog
        holder.prizePoolDropdownBtn.setOnClickListener(view -> {
            // A fresh dialog is built on every tap, so nothing carries over between openings; it
            // reads the prize texts from the model captured by this bind.
            Dialog poolRewardDialog = new Dialog(holder.itemView.getContext());
            // requestFeature has to run before setContentView, because Android refuses window
            // features once content has been added; every dialog in this adapter keeps the same
            // order.
            poolRewardDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            poolRewardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            poolRewardDialog.setCancelable(true);
            poolRewardDialog.setContentView(R.layout.pool_reward_prizes_layout);

            // Get dialog views
            TextView firstPrizeTv, secondPrizeTv, thirdPrizeTv, fourthPrizeTv, fifthPrizeTv, sixthPrizeTv, seventhPrizeTv,
                    eighthPrizeTv, ninthPrizeTv, tenthPrizeTv, restPerKillPrizeTv,p3Tv,p4Tv,p5Tv,p6Tv,p7Tv,p8Tv,p9Tv,p10Tv;

            // Views are looked up on the dialog only after setContentView, because before that the
            // dialog has no view hierarchy and findViewById would return null.
            firstPrizeTv = poolRewardDialog.findViewById(R.id.firstPrizeTv);
            secondPrizeTv = poolRewardDialog.findViewById(R.id.secondPrizeTv);
            thirdPrizeTv = poolRewardDialog.findViewById(R.id.thirdPrizeTv);
            fourthPrizeTv = poolRewardDialog.findViewById(R.id.forthPrizeTv);
            fifthPrizeTv = poolRewardDialog.findViewById(R.id.fifthPrizeTv);
            sixthPrizeTv = poolRewardDialog.findViewById(R.id.sixthPrizeTv);
            seventhPrizeTv = poolRewardDialog.findViewById(R.id.seventhPrizeTv);
            eighthPrizeTv = poolRewardDialog.findViewById(R.id.eighthPrizeTv);
            ninthPrizeTv = poolRewardDialog.findViewById(R.id.ninthPrizeTv);
            tenthPrizeTv = poolRewardDialog.findViewById(R.id.tenthPrizeTv);
            restPerKillPrizeTv = poolRewardDialog.findViewById(R.id.restPerKillPrizeTv);

            // p3Tv to p10Tv are the place labels. Each is hidden or shown together with its prize
            // amount below, so a place and its amount always appear or disappear as a pair.
            p3Tv = poolRewardDialog.findViewById(R.id.p3Tv);
            p4Tv = poolRewardDialog.findViewById(R.id.p4Tv);
            p5Tv = poolRewardDialog.findViewById(R.id.p5Tv);
            p6Tv = poolRewardDialog.findViewById(R.id.p6Tv);
            p7Tv = poolRewardDialog.findViewById(R.id.p7Tv);
            p8Tv = poolRewardDialog.findViewById(R.id.p8Tv);
            p9Tv = poolRewardDialog.findViewById(R.id.p9Tv);
            p10Tv = poolRewardDialog.findViewById(R.id.p10Tv);

            // First and second place are set without any check; only places three to ten can be
            // hidden.
            firstPrizeTv.setText(model.getFirstPrize());
            secondPrizeTv.setText(model.getSecondPrize());

            // Only the exact text "0" hides a place. Its amount and its label both become GONE, so
            // the list closes up instead of leaving a gap; any other text, including an empty one,
            // is displayed.
            if (model.getThirdPrize().equals("0")){
                thirdPrizeTv.setVisibility(View.GONE);
                p3Tv.setVisibility(View.GONE);
            }else {
                // Both branches set visibility explicitly, so the result doesn't depend on the
                // layout's default visibility for these rows.
                thirdPrizeTv.setVisibility(View.VISIBLE);
                p3Tv.setVisibility(View.VISIBLE);
                thirdPrizeTv.setText(model.getThirdPrize());
            }

            // Fourth place follows the same rule, with p4Tv as its label and getForthPrize as its
            // amount.
            if (model.getForthPrize().equals("0")){
                fourthPrizeTv.setVisibility(View.GONE);
                p4Tv.setVisibility(View.GONE);
            }else {
                fourthPrizeTv.setVisibility(View.VISIBLE);
                p4Tv.setVisibility(View.VISIBLE);
                fourthPrizeTv.setText(model.getForthPrize());
            }

            // Fifth place, with p5Tv as its label; the same "0" test decides whether the pair is
            // shown.
            if (model.getFifthPrize().equals("0")){
                fifthPrizeTv.setVisibility(View.GONE);
                p5Tv.setVisibility(View.GONE);
            }else {
                fifthPrizeTv.setVisibility(View.VISIBLE);
                p5Tv.setVisibility(View.VISIBLE);
                fifthPrizeTv.setText(model.getFifthPrize());
            }

            // Sixth place, paired with p6Tv.
            if (model.getSixthPrize().equals("0")){
                sixthPrizeTv.setVisibility(View.GONE);
                p6Tv.setVisibility(View.GONE);
            }else {
                sixthPrizeTv.setVisibility(View.VISIBLE);
                p6Tv.setVisibility(View.VISIBLE);
                sixthPrizeTv.setText(model.getSixthPrize());
            }

            // Seventh place, paired with p7Tv.
            if (model.getSeventhPrize().equals("0")){
                seventhPrizeTv.setVisibility(View.GONE);
                p7Tv.setVisibility(View.GONE);
            }else {
                seventhPrizeTv.setVisibility(View.VISIBLE);
                p7Tv.setVisibility(View.VISIBLE);
                seventhPrizeTv.setText(model.getSeventhPrize());
            }

            // Eighth place, paired with p8Tv.
            if (model.getEighthPrize().equals("0")){
                eighthPrizeTv.setVisibility(View.GONE);
                p8Tv.setVisibility(View.GONE);
            }else {
                eighthPrizeTv.setVisibility(View.VISIBLE);
                p8Tv.setVisibility(View.VISIBLE);
                eighthPrizeTv.setText(model.getEighthPrize());
            }

            // Ninth place, paired with p9Tv.
            if (model.getNinthPrize().equals("0")){
                ninthPrizeTv.setVisibility(View.GONE);
                p9Tv.setVisibility(View.GONE);
            }else {
                ninthPrizeTv.setVisibility(View.VISIBLE);
                p9Tv.setVisibility(View.VISIBLE);
                ninthPrizeTv.setText(model.getNinthPrize());
            }

            // Tenth place, paired with p10Tv; this is the last place that can be hidden.
            if (model.getTenthPrize().equals("0")){
                tenthPrizeTv.setVisibility(View.GONE);
                p10Tv.setVisibility(View.GONE);
            }else {
                tenthPrizeTv.setVisibility(View.VISIBLE);
                p10Tv.setVisibility(View.VISIBLE);
                tenthPrizeTv.setText(model.getTenthPrize());
            }

            restPerKillPrizeTv.setText(model.getMatchPerKill());

            // Shown only after every place has been filled or hidden, so the dialog never appears
            // half populated.
            poolRewardDialog.show();
        });


        // Card Preview Dialog
        holder.headerImage.setOnClickListener(view -> {
            // Like the prize dialog, the preview is rebuilt on every tap, and its two lists get
            // new adapters each time it opens.
            Dialog cardPreviewDialog = new Dialog(holder.itemView.getContext());
            cardPreviewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            cardPreviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cardPreviewDialog.setCancelable(true);
            cardPreviewDialog.setContentView(R.layout.card_preview);

            // Get dialog views
            ImageView cardHeaderImageView = cardPreviewDialog.findViewById(R.id.headerImage_cardPreview);
            TextView cardTitleTv = cardPreviewDialog.findViewById(R.id.cardTitleTv_cardPreview);
            TextView participantsLabelTv = cardPreviewDialog.findViewById(R.id.participantsLabelTv);
            TextView ruleTextLabelTv = cardPreviewDialog.findViewById(R.id.matchRulesLabelTv);

            // Get recycler view
            RecyclerView participantsRecyclerView,matchRulesRecyclerView;
            // Both lists start in the visibility the layout gives them and are shown or hidden
            // once the asynchronous reads below answer.
            participantsRecyclerView = cardPreviewDialog.findViewById(R.id.recyclerView_cardPreview);
            matchRulesRecyclerView = cardPreviewDialog.findViewById(R.id.recyclerViewForRules_cardPreview);

            // Same image as the card header, loaded separately into the dialog's own ImageView
            // with the same placeholder and error images.
            try {
                Picasso.get()
                        .load(model.getImageLink())
                        .error(R.drawable.not_found)
                        .placeholder(R.drawable.image_loading)
                        .into(cardHeaderImageView);
            } catch (Exception e) {
            }

            // Reuses the title text computed at the top of this bind rather than reading the model
            // again.
            cardTitleTv.setText(matchTitleTxt);

            // Maps the display type to its database group node: Solo to SoloMatches, Squad to
            // SquadMatches, Duo to DuoMatches. Any other type keeps the initial text "Solo", which
            // then becomes the path segment. The same mapping is repeated in the callbacks below
            // and for the join state listener.
            String groupName="Solo";
            if (model.getMatchType().equals("Solo")){
                groupName="SoloMatches";
            } else if (model.getMatchType().equals("Squad")){
                groupName="SquadMatches";
            } else if (model.getMatchType().equals("Duo")) {
                groupName="DuoMatches";
            }

            // Check Rules
            ValueEventListener matchRulesListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The whole match node is read once and only checked for a MatchRules child,
                    // so the label and list can be hidden when the match has no rules.
                    if (snapshot.child("MatchRules").exists()){
                        ruleTextLabelTv.setVisibility(View.VISIBLE);
                        matchRulesRecyclerView.setVisibility(View.VISIBLE);
                        // This local shadows the outer groupName and recomputes the same value,
                        // because the callback builds its own reference from the model.
                        String groupName="Solo";
                        if (model.getMatchType().equals("Solo")){
                            groupName="SoloMatches";
                        } else if (model.getMatchType().equals("Squad")){
                            groupName="SquadMatches";
                        } else if (model.getMatchType().equals("Duo")) {
                            groupName="DuoMatches";
                        }

                        // Path is gameNode/<group>/<matchNumber>/MatchRules; for example, a Squad
                        // match numbered 12 reads gameNode/SquadMatches/12/MatchRules.
                        DatabaseReference matchRulesReference = FirebaseDatabase.getInstance().getReference(gameNode)
                                .child(groupName)
                                .child(model.getMatchNumber())
                                .child("MatchRules");

                        // The options map every child of MatchRules to a MatchRulesListDataHolder
                        // for the rules adapter.
                        FirebaseRecyclerOptions<MatchRulesListDataHolder> rules = new FirebaseRecyclerOptions.Builder<MatchRulesListDataHolder>()
                                .setQuery(matchRulesReference, MatchRulesListDataHolder.class)
                                .build();

                        // A RecyclerView lays out no rows until a layout manager is set, so this
                        // comes before the adapter.
                        matchRulesRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                        MatchRulesListAdapter matchRulesListAdapter = new MatchRulesListAdapter(rules);
                        matchRulesRecyclerView.setAdapter(matchRulesListAdapter);
                        // A FirebaseRecyclerAdapter shows nothing until startListening. From then
                        // on the rules list follows live database changes, while the decision to
                        // show or hide the section was made from a single read.
                        matchRulesListAdapter.startListening();

                    }else {
                        // match rules doesn't exists in firebase database so hide the ruleTextLable Tv and rules recycler view
                        ruleTextLabelTv.setVisibility(View.GONE);
                        matchRulesRecyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // If the read is cancelled, for example refused by database rules, the rules
                    // section is hidden and a short message is shown.
                    ruleTextLabelTv.setVisibility(View.GONE);
                    matchRulesRecyclerView.setVisibility(View.GONE);
                    Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Match Rules Error", Toast.LENGTH_SHORT).show();
                }
            };
            // Registers the listener defined above. addListenerForSingleValueEvent delivers one
            // callback and then detaches, so this check runs once per dialog opening.
            FirebaseDatabase.getInstance().getReference(gameNode)
                    .child(groupName)
                    .child(model.getMatchNumber())
                    .addListenerForSingleValueEvent(matchRulesListener);

            // Participants
            FirebaseDatabase.getInstance().getReference(gameNode)
                    .child(groupName)
                    .child(model.getMatchNumber())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Same pattern as the rules: one read decides visibility, then a
                            // listening adapter shows the entries of MatchJoiningsList.
                            if (snapshot.child("MatchJoiningsList").exists()){
                                participantsLabelTv.setVisibility(View.VISIBLE);
                                participantsRecyclerView.setVisibility(View.VISIBLE);
                                String groupName="Solo";
                                if (model.getMatchType().equals("Solo")){
                                    groupName="SoloMatches";
                                } else if (model.getMatchType().equals("Squad")){
                                    groupName="SquadMatches";
                                } else if (model.getMatchType().equals("Duo")) {
                                    groupName="DuoMatches";
                                }


                                // Participants come from
                                // gameNode/<group>/<matchNumber>/MatchJoiningsList, the same node
                                // the join step writes the player's entry into, so a new join
                                // shows up here while the dialog is open.
                                DatabaseReference participantsListReference = FirebaseDatabase.getInstance().getReference(gameNode)
                                        .child(groupName)
                                        .child(model.getMatchNumber())
                                        .child("MatchJoiningsList");

                                FirebaseRecyclerOptions<ParticipantsListDataHolder> participants = new FirebaseRecyclerOptions.Builder<ParticipantsListDataHolder>()
                                        .setQuery(participantsListReference, ParticipantsListDataHolder.class)
                                        .build();

                                participantsRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                                ParticipantsListAdapter participantsListAdapter = new ParticipantsListAdapter(participants);
                                participantsRecyclerView.setAdapter(participantsListAdapter);
                                // Started here so the participants list fills and keeps updating
                                // while the preview dialog is open.
                                participantsListAdapter.startListening();

                            }else {
                                // participants list doesn't exists in firebase database so hide the participantsLabel Tv and participants recycler view
                                participantsLabelTv.setVisibility(View.GONE);
                                participantsRecyclerView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // On cancellation the participants section is hidden and a message is
                            // shown, matching the rules error handling.
                            participantsLabelTv.setVisibility(View.GONE);
                            participantsRecyclerView.setVisibility(View.GONE);
                            Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Participants List Error", Toast.LENGTH_SHORT).show();
                        }
                    });


            // display the card preview dialog
            cardPreviewDialog.show();
        });


        /******************************************************************** Join Button **********************************************************************/
        // Join button click listener
        // match joining procedure

        FirebaseDatabase firebaseDatabase;

        // check if already joined
        firebaseDatabase = FirebaseDatabase.getInstance();
        // The mobileNumber stored in accountPref is the account key throughout this adapter: it
        // names the joining entry, the Accounts record and the referral history entry.
        SharedPreferences accountPrefForStatus = holder.itemView.getContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        // Same type-to-node mapping as in the preview dialog; this copy feeds the join-state
        // listener.
        String groupName="Solo";
        if (model.getMatchType().equals("Solo")){
            groupName="SoloMatches";
        } else if (model.getMatchType().equals("Squad")){
            groupName="SquadMatches";
        } else if (model.getMatchType().equals("Duo")) {
            groupName="DuoMatches";
        }

        // A copy is needed because the listener below may only capture effectively final locals.
        // Its value is fixed at bind time, so a row bound before the deadline keeps that answer
        // until it is bound again.
        boolean finalIsTimeOverForMatchJoining = isTimeOverForMatchJoining;
        // A recycled holder still carries the listener of the match it showed before. Removing it
        // first keeps one live listener per holder, so updates for an earlier match can't
        // overwrite this row's button.
        if (holder.joiningsListener != null) holder.joiningsRef.removeEventListener(holder.joiningsListener);
        // The reference is stored on the holder so the next bind can detach the listener from the
        // right path.
        holder.joiningsRef = firebaseDatabase.getReference(gameNode)
                .child(groupName)
                .child(model.getMatchNumber())
                .child("MatchJoiningsList");
        // A persistent listener: it fires once with the current joinings and again whenever any
        // entry under this match's MatchJoiningsList changes, including the entry the join flow
        // writes.
        holder.joiningsListener = holder.joiningsRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        holder.joinBtn.setEnabled(true); // a recycled row may come disabled from "Time Out" or "Full"
                        // Labels take precedence in order: already joined, then deadline passed,
                        // then free spot, else Full. A player whose number is in the list sees
                        // Room Details even after the deadline; a new player with 37 of 100 joined
                        // before the deadline sees Join.
                        if (snapshot.child(accountPrefForStatus.getString("mobileNumber", null)).exists()){
                            holder.joinBtn.setText("Room\nDetails");
                            // The smaller text size lets the two-line label fit on the button.
                            holder.joinBtn.setTextSize(8f);
                            holder.joinBtn.setHighlightColor(Color.GRAY);
                        } else if (finalIsTimeOverForMatchJoining) {
                            holder.joinBtn.setText("Time Out");
                            // Disabled so no click reaches the handler; the next onDataChange
                            // enables the button again before choosing its label.
                            holder.joinBtn.setEnabled(false);
                        } else if (model.getMatchJoinedPlayer() < model.getMatchPlayer()) {
                            holder.joinBtn.setText("Join");
                        } else {
                            holder.joinBtn.setText("Full");
                            holder.joinBtn.setEnabled(false);
                        }
                    }

                    // The empty cancel handler leaves whatever label the button had from its last
                    // update or from its layout.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });

        // Progress Dialog
        KhalilProgressDialog khalilProgressDialog = new KhalilProgressDialog(holder.itemView.getContext(), "Please Wait...", R.raw.loading2, false);

        // Firebase
        FirebaseDatabase[] firebaseDatabase1 = new FirebaseDatabase[]{FirebaseDatabase.getInstance()};
        // The same preferences file as accountPrefForStatus, read again for the click path.
        SharedPreferences accountPref = holder.itemView.getContext().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        // One-element arrays act as mutable boxes: the lambdas and anonymous listeners below can
        // assign their single slot, while captured locals themselves must be effectively final.
        double[] currentBalance = new double[1];

        // rewarded ad then startapp ad
        SharedPreferences adsPref = holder.itemView.getContext().getSharedPreferences("adsPref", Context.MODE_PRIVATE);
        // Holds the loaded rewarded ad so the load callback can configure and show it.
        RewardedAd[] mRewardedAd = new RewardedAd[1];
        // Filled only when the StartApp branch runs.
        StartAppAd[] startAppAd = {null};

        // A new click listener is set on every bind. It dispatches only on the button's current
        // label, which the join-state listener maintains, so the label is the state machine of
        // this card.
        holder.joinBtn.setOnClickListener((view) -> {
            // Without a connection the handler stops here and opens the internet error screen; no
            // database call is made.
            if (!CheckInternetConnection.check(holder.itemView.getContext())) {
                Toast.makeText(holder.itemView.getContext(), "Internet Error", Toast.LENGTH_SHORT).show();
                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), InternetErrorActivity.class));
            } else {
                // Join starts the full flow; Room Details shows the room dialog, and Full keeps
                // the button disabled.
                if (holder.joinBtn.getText().equals("Join")) {
                    // get user's current balance
                    khalilProgressDialog.showProgressDialog();
                    // The balance is read once from Accounts/<mobileNumber> while the progress
                    // dialog is up. This read only gates the confirmation; the deduction later
                    // reads the balance again.
                    firebaseDatabase1[0].getReference("Accounts")
                            .child(accountPref.getString("mobileNumber", null))
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    // Going through toString lets a stored whole or decimal number
                                    // parse, e.g. 250 becomes 250.0. The comparison that follows
                                    // allows a fee equal to the balance: fee 20 with balance 20
                                    // passes and would leave 0 after deduction.
                                    currentBalance[0] = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());

                                    // compare user's current balance with match entry fee
                                    if (model.getMatchEntryFee() <= currentBalance[0]) {
                                        // balance is enough, ask for confirmation
                                        khalilProgressDialog.dismissProgressDialog();

                                        // show dialog for confirmation
                                        Dialog confirmMatchDialog;
                                        // The confirmation dialog is built before any ad runs, so
                                        // each ad callback below only has to show it.
                                        confirmMatchDialog = new Dialog(holder.itemView.getContext());
                                        confirmMatchDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        confirmMatchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        // Not cancelable: the back key and outside taps leave it
                                        // open, so it closes only through No or through the
                                        // dismiss calls after a join attempt.
                                        confirmMatchDialog.setCancelable(false);
                                        confirmMatchDialog.setContentView(R.layout.confirm_match_joining_dialog);

                                        // get dialogs ids
                                        Button confirmMatchDialogYesBtn, confirmMatchDialogNoBtn;

                                        confirmMatchDialogYesBtn = confirmMatchDialog.findViewById(R.id.yesBtn_confirmJoiningDialog);
                                        confirmMatchDialogNoBtn = confirmMatchDialog.findViewById(R.id.noBtn_confirmJoiningDialog);

                                        // No only closes the dialog; nothing has been written at
                                        // this point.
                                        confirmMatchDialogNoBtn.setOnClickListener(view -> confirmMatchDialog.dismiss());


                                        confirmMatchDialogYesBtn.setOnClickListener((v) -> {
                                            // Yes opens the game ID dialog. The confirmation stays
                                            // open underneath and is dismissed together with it
                                            // once the increment step finishes.
                                            showSubmitGameIdDialog(firebaseDatabase1, model, holder, accountPref, khalilProgressDialog, confirmMatchDialog, matchTitleTxt, matchDateTxt, v);
                                        });

                                        // Only free matches show an ad first; a paid match goes
                                        // straight to the confirmation.
                                        if (model.getMatchEntryFee() == 0) {
                                            // The progress dialog stays up while an ad loads; each
                                            // ad callback that continues the flow dismisses it
                                            // before showing the confirmation.
                                            khalilProgressDialog.showProgressDialog();
                                            // AdMob takes precedence: StartApp is tried only when
                                            // admobEnabled is false.
                                            if (adsPref.getBoolean("admobEnabled", false)) {
                                                AdRequest adRequest = new AdRequest.Builder().build();

                                                // The ad unit id comes from adsPref under
                                                // admobVideoId, with an empty default when none is
                                                // stored.
                                                RewardedAd.load(holder.itemView.getContext(),
                                                        adsPref.getString("admobVideoId", ""),
                                                        adRequest,
                                                        new RewardedAdLoadCallback() {
                                                            @Override
                                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                                // A failed load doesn't block joining: the
                                                                // confirmation opens without an ad.
                                                                Log.d("TAG", loadAdError.getMessage());
                                                                mRewardedAd[0] = null;
                                                                khalilProgressDialog.dismissProgressDialog();
                                                                confirmMatchDialog.show();
                                                            }

                                                            @Override
                                                            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                                                mRewardedAd[0] = rewardedAd;
                                                                // Closing the ad continues to the confirmation
                                                                // whether or not the reward was earned.
                                                                mRewardedAd[0].setFullScreenContentCallback(new FullScreenContentCallback() {
                                                                    @Override
                                                                    public void onAdDismissedFullScreenContent() {
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        confirmMatchDialog.show();
                                                                    }
                                                                });
                                                                Log.d("TAG", "Ad was loaded.");
                                                                // The ad is shown on the stored activity. Earning
                                                                // the reward also opens the confirmation, so after a
                                                                // complete view both this callback and the dismiss
                                                                // callback call show on the same dialog.
                                                                mRewardedAd[0].show(activity, new OnUserEarnedRewardListener() {
                                                                    @Override
                                                                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                                                        // Handle the reward.
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        confirmMatchDialog.show();
                                                                    }
                                                                });

                                                            }
                                                        });

                                            } else if (adsPref.getBoolean("startappEnabled", false)) {
                                                // The progress dialog is already showing from the
                                                // free-match check above; this call repeats it for
                                                // the StartApp branch.
                                                khalilProgressDialog.showProgressDialog();
                                                startAppAd[0] = new StartAppAd(holder.itemView.getContext());

                                                // Finishing the video continues the flow, like the
                                                // AdMob reward callback.
                                                startAppAd[0].setVideoListener(() -> {
                                                    khalilProgressDialog.dismissProgressDialog();
                                                    confirmMatchDialog.show();
                                                });

                                                // Hiding the ad or failing to display it both lead
                                                // to the confirmation; displayed and clicked events
                                                // need no action.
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
                                                        // Failing to show an ad is treated like a failed
                                                        // AdMob load: joining goes on.
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        confirmMatchDialog.show();
                                                    }
                                                });
                                            } else {
                                                // No ad network is enabled, so the free match goes
                                                // straight to the confirmation.
                                                khalilProgressDialog.dismissProgressDialog();
                                                confirmMatchDialog.show();
                                            }
                                        } else {
                                            // Paid matches skip ads and open the confirmation as
                                            // soon as the balance check passes.
                                            khalilProgressDialog.dismissProgressDialog();
                                            confirmMatchDialog.show();
                                        }

                                    }else {
                                        // insufficient Balance error dialog
                                        khalilProgressDialog.dismissProgressDialog();

                                        Dialog insufficientBalanceDialog;
                                        // Shown when the fee exceeds the balance, e.g. fee 50 with
                                        // balance 30; nothing is written to the database.
                                        insufficientBalanceDialog = new Dialog(holder.itemView.getContext());
                                        insufficientBalanceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        insufficientBalanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        insufficientBalanceDialog.setCancelable(true);
                                        insufficientBalanceDialog.setContentView(R.layout.insufficient_balance_dialog);

                                        // get dialog ids
                                        Button insufficientBalanceDepositCoinBtn;
                                        insufficientBalanceDepositCoinBtn = insufficientBalanceDialog.findViewById(R.id.depositCoinsBtn_insufficientBalanceDialog);

                                        // click listener
                                        insufficientBalanceDepositCoinBtn.setOnClickListener(view -> {
                                            // Opens the wallet screen; the insufficient-balance
                                            // dialog is left open behind it.
                                            holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), WalletActivity.class));
                                        });

                                        // show dialog
                                        insufficientBalanceDialog.show();
                                    }
                                }

                                // Declared inside the anonymous balance listener, so this method
                                // and the helpers after it can reach the adapter's gameNode and
                                // activity. Its parameters carry the same objects the lambdas
                                // captured. It dispatches on the match type to a game ID dialog
                                // whose submit handler uses the matching node name; an unknown
                                // type ends the flow with a message.
                                void showSubmitGameIdDialog(FirebaseDatabase[] firebaseDatabase1, UpComingMatchesDataHolder model, UpcomingMatchesViewHolder holder, SharedPreferences accountPref, KhalilProgressDialog khalilProgressDialog, Dialog confirmMatchDialog, String matchTitleTxt, String matchDateTxt, View v) {
                                    // Refills the shared box with the database instance; every
                                    // following write in the chain reads it from there.
                                    firebaseDatabase1[0] = FirebaseDatabase.getInstance();
                                    if (model.getMatchType().equals("Solo")) {
                                        Dialog submitGameIDDialog = new Dialog(holder.itemView.getContext());
                                        // Node name used by every path the Solo branch writes.
                                        String finalMatchType = "SoloMatches";
                                        // Copied now so the submit callback and the later alarm
                                        // extras use this model's match number.
                                        String finalMatchNumber = model.getMatchNumber();

                                        submitGameIDDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        submitGameIDDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        submitGameIDDialog.setCancelable(true);
                                        // All three match types use the same dialog layout; they
                                        // differ only in node name and in which submit helper
                                        // runs.
                                        submitGameIDDialog.setContentView(R.layout.submit_game_id_dialog);

                                        // get id of submit game id dialog
                                        Button submitGameIDBtn;
                                        TextInputEditText gameIDnameTb;

                                        submitGameIDBtn = submitGameIDDialog.findViewById(R.id.submitIDBtn_submitGameIDDialog);
                                        gameIDnameTb = submitGameIDDialog.findViewById(R.id.gameIDNameTb_submitGameIDDialog);

                                        // Each tap goes through the Solo submit helper, which
                                        // validates the field before writing anything.
                                        submitGameIDBtn.setOnClickListener((v1) -> {
                                            onSubmitSoloGameIdClicked(gameIDnameTb, submitGameIDBtn, firebaseDatabase1, finalMatchType, model, accountPref, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, finalMatchNumber, v1);
                                        });
                                        // display submit game id dialog
                                        submitGameIDDialog.show();

                                    } else if (model.getMatchType().equals("Squad")) {
                                        Dialog submitGameIDDialog = new Dialog(holder.itemView.getContext());
                                        // Squad branch: the same dialog, with SquadMatches as the
                                        // node name for every later write.
                                        String finalMatchType = "SquadMatches";
                                        String finalMatchNumber = model.getMatchNumber();

                                        submitGameIDDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        submitGameIDDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        submitGameIDDialog.setCancelable(true);
                                        submitGameIDDialog.setContentView(R.layout.submit_game_id_dialog);

                                        // get id of submit game id dialog
                                        Button submitGameIDBtn;
                                        TextInputEditText gameIDnameTb;

                                        submitGameIDBtn = submitGameIDDialog.findViewById(R.id.submitIDBtn_submitGameIDDialog);
                                        gameIDnameTb = submitGameIDDialog.findViewById(R.id.gameIDNameTb_submitGameIDDialog);

                                        submitGameIDBtn.setOnClickListener((v1) -> {
                                            onSubmitSquadGameIdClicked(gameIDnameTb, submitGameIDBtn, firebaseDatabase1, finalMatchType, model, accountPref, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, finalMatchNumber, v1);
                                        });
                                        // display submit game id dialog
                                        submitGameIDDialog.show();
                                    } else if (model.getMatchType().equals("Duo")) {
                                        Dialog submitGameIDDialog = new Dialog(holder.itemView.getContext());
                                        // Duo branch: the same dialog, with DuoMatches as the node
                                        // name for every later write.
                                        String finalMatchType = "DuoMatches";
                                        String finalMatchNumber = model.getMatchNumber();

                                        submitGameIDDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        submitGameIDDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        submitGameIDDialog.setCancelable(true);
                                        submitGameIDDialog.setContentView(R.layout.submit_game_id_dialog);

                                        // get id of submit game id dialog
                                        Button submitGameIDBtn;
                                        TextInputEditText gameIDnameTb;

                                        submitGameIDBtn = submitGameIDDialog.findViewById(R.id.submitIDBtn_submitGameIDDialog);
                                        gameIDnameTb = submitGameIDDialog.findViewById(R.id.gameIDNameTb_submitGameIDDialog);

                                        submitGameIDBtn.setOnClickListener((v1) -> {
                                            onSubmitDuoGameIdClicked(gameIDnameTb, submitGameIDBtn, firebaseDatabase1, finalMatchType, model, accountPref, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, finalMatchNumber, v1);
                                        });
                                        // display submit game id dialog
                                        submitGameIDDialog.show();
                                    } else {
                                        // A type other than Solo, Squad or Duo has no node name,
                                        // so no game ID dialog opens; the confirmation dialog
                                        // stays open.
                                        khalilProgressDialog.dismissProgressDialog();
                                        // something went wrong
                                        Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Match Type Error", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Validates the game ID and writes the player's joining entry; the
                                // rest of the chain runs in onSoloGameIdSaved once that write
                                // completes.
                                void onSubmitSoloGameIdClicked(TextInputEditText gameIDnameTb, Button submitGameIDBtn, FirebaseDatabase[] firebaseDatabase1, String finalMatchType, UpComingMatchesDataHolder model, SharedPreferences accountPref, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String finalMatchNumber, View v1) {
                                    // Only an empty field is rejected; text made of spaces passes
                                    // this check.
                                    if (!gameIDnameTb.getText().toString().isEmpty()) {

                                        // disable submit game id button
                                        submitGameIDBtn.setEnabled(false);
                                        // The button is disabled and greyed before the write so a
                                        // second tap can't start another one; the failure paths
                                        // close the dialog rather than enable the button again.
                                        submitGameIDBtn.setBackgroundColor(Color.GRAY);

                                        // Read once and reused for the entry, the notification and
                                        // the alarm extras.
                                        String gameIdNameTxt = gameIDnameTb.getText().toString();

                                        // Writes
                                        // gameNode/SoloMatches/<matchNumber>/MatchJoiningsList/<mobileNumber>.
                                        // The key is the mobile number, so a second write replaces
                                        // the same entry, and it is the child the join-state
                                        // listener checks, so success turns this card's button
                                        // into Room Details.
                                        firebaseDatabase1[0].getReference(gameNode)
                                                .child(finalMatchType)
                                                .child(model.getMatchNumber())
                                                .child("MatchJoiningsList")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .setValue(new MatchJoiningDetails(gameIdNameTxt, accountPref.getString("mobileNumber", null)))
                                                .addOnCompleteListener(task -> {
                                                    // Called with the write's task whether it succeeded
                                                    // or failed; the helper branches on the result.
                                                    onSoloGameIdSaved(firebaseDatabase1, accountPref, model, finalMatchType, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, gameIdNameTxt, finalMatchNumber, task);
                                                });

                                    } else {
                                        // The error shows on the field and focus returns to it;
                                        // the dialog stays open and nothing is written.
                                        gameIDnameTb.setError("Enter Game ID Name");
                                        gameIDnameTb.requestFocus();
                                    }
                                }

                                // Runs after the joining entry write. On success it deducts the
                                // fee, raises the joined count, announces the join and pays any
                                // referral bonus, each step inside the previous one's success
                                // callback; on failure it closes the game ID dialog and reports
                                // the exception.
                                void onSoloGameIdSaved(FirebaseDatabase[] firebaseDatabase1, SharedPreferences accountPref, UpComingMatchesDataHolder model, String finalMatchType, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String gameIdNameTxt, String finalMatchNumber, Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Reads the balance again instead of reusing the value
                                        // from the click, so the deduction starts from what the
                                        // database holds now.
                                        firebaseDatabase1[0].getReference("Accounts")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        double currentBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                        // For example, balance 250 and fee 20 give 230; a
                                                        // free match writes the balance back unchanged.
                                                        double balanceAfterDeduction = currentBalance - model.getMatchEntryFee();

                                                        // The new balance is written as an absolute value
                                                        // computed on the device, not as a server-side
                                                        // increment.
                                                        firebaseDatabase1[0].getReference("Accounts")
                                                                .child(accountPref.getString("mobileNumber", null))
                                                                .child("accountBalance")
                                                                .setValue(balanceAfterDeduction)
                                                                .addOnCompleteListener(task1 -> {
                                                                    // The joined count is touched only after the balance
                                                                    // write succeeds.
                                                                    if (task1.isSuccessful()) {
                                                                        // update joined player
                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                .child(finalMatchType)
                                                                                .child(model.getMatchNumber())
                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                        // Reads the match node first; the count itself is
                                                                                        // raised below with ServerValue.increment(1), which
                                                                                        // the server adds to its stored value.
                                                                                        int currentJoinPlayers = Integer.parseInt(snapshot.child("matchJoinedPlayer").getValue().toString());
                                                                                        int latestJoinPlayers = currentJoinPlayers + 1;

                                                                                        // update current join player
                                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                                .child(finalMatchType)
                                                                                                .child(model.getMatchNumber())
                                                                                                .child("matchJoinedPlayer")
                                                                                                .setValue(ServerValue.increment(1))
                                                                                                .addOnCompleteListener(task -> {
                                                                                                    // The server applied increment(1) to whatever it
                                                                                                    // held at that moment, so two joins in flight both
                                                                                                    // count, e.g. 37 becomes 39. Success ends the
                                                                                                    // visible flow: the progress and both dialogs close
                                                                                                    // and the success animation plays.
                                                                                                    if (task.isSuccessful()) {
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialogs
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();

                                                                                                        // show successful dialog -- match joined
                                                                                                        SuccessDialog.showSuccessDialog(holder.itemView.getContext(), "Match Joined Successfully", R.raw.successful);

                                                                                                        // Code to show joining notification
                                                                                                        showJoinNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt,model.getCountDownDate());
                                                                                                        // Sets the alarm for ten minutes before the start;
                                                                                                        // it returns without scheduling if that moment has
                                                                                                        // passed.
                                                                                                        scheduleMatchReminder(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());
                                                                                                        // Sets the alarm for the start itself, passing the
                                                                                                        // group node name as its matchType.
                                                                                                        scheduleMatchStartNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), finalMatchType, finalMatchNumber,activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());


                                                                                                        // Code for refer reward
                                                                                                        // Fetch and set refer reward condition
                                                                                                        // -- If Match Joined Successfully, check if upline person exists
                                                                                                        FirebaseDatabase.getInstance()
                                                                                                                .getReference("Accounts")
                                                                                                                .child(accountPref.getString("mobileNumber", null))
                                                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                    @Override
                                                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                        // referralNumber holds a referral code, the text
                                                                                                                        // null when there is none, or the prefixed form
                                                                                                                        // written further down once the bonus has been paid.
                                                                                                                        String referralNumberTxt = snapshot.child("referralNumber").getValue().toString();

                                                                                                                        // Pays only when a code is present and not yet
                                                                                                                        // marked paid; once the mark below is written, later
                                                                                                                        // joins by this account skip this branch.
                                                                                                                        if (!referralNumberTxt.equals("null") && !referralNumberTxt.startsWith("Refer Reward Paid - ")) {
                                                                                                                            FirebaseDatabase.getInstance()
                                                                                                                                    .getReference("ReferCodeList")
                                                                                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                        @Override
                                                                                                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                            // ReferCodeList maps each code to the referrer's
                                                                                                                                            // mobile number; an unknown code ends the referral
                                                                                                                                            // step with nothing paid.
                                                                                                                                            if (snapshot.child(referralNumberTxt).exists()) {
                                                                                                                                                String referPersonNumber = snapshot.child(referralNumberTxt).getValue().toString();
                                                                                                                                                // add referral reward
                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                            @Override
                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                // get refer reward from app control prefs
                                                                                                                                                                int referralReward = holder.itemView.getContext().getSharedPreferences("appControlPref", Context.MODE_PRIVATE).getInt("referralBonus", 0);
                                                                                                                                                                // The bonus is read from appControlPref under
                                                                                                                                                                // referralBonus, defaulting to 0, and added to the
                                                                                                                                                                // referrer's balance read just now, e.g. 100 + 20 =
                                                                                                                                                                // 120.
                                                                                                                                                                double currentBalanceOfRefererPerson = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                double finalCalculatedBalance = currentBalanceOfRefererPerson + referralReward;

                                                                                                                                                                // set the calculated balance to firebase
                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                                        .child("accountBalance")
                                                                                                                                                                        .setValue(finalCalculatedBalance)
                                                                                                                                                                        .addOnCompleteListener(task1 -> {
                                                                                                                                                                            // Each further referral step runs only if the
                                                                                                                                                                            // previous write succeeded, so a failed credit
                                                                                                                                                                            // leaves the code unmarked.
                                                                                                                                                                            if (task1.isSuccessful()) {
                                                                                                                                                                                // mark referral as paid to avoid repetition
                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                        child("referralNumber")
                                                                                                                                                                                        .setValue("Refer Reward Paid - " + referralNumberTxt)
                                                                                                                                                                                        .addOnCompleteListener(task2 -> {
                                                                                                                                                                                            // The history entry sits under the referrer's
                                                                                                                                                                                            // ReferListHistory, keyed by this account's number,
                                                                                                                                                                                            // with text such as 20 Coins Received.
                                                                                                                                                                                            if (task2.isSuccessful()) {
                                                                                                                                                                                                // save the update into ReferList history
                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                        .child(referPersonNumber).
                                                                                                                                                                                                        child("ReferListHistory")
                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                        child("referralReward")
                                                                                                                                                                                                        .setValue(String.valueOf(referralReward) + " Coins Received")
                                                                                                                                                                                                        .addOnCompleteListener(task3 -> {
                                                                                                                                                                                                            // The joining player then gets half the bonus by
                                                                                                                                                                                                            // integer division: 20 gives 10, 15 gives 7, and a
                                                                                                                                                                                                            // bonus of 0 or 1 gives 0.
                                                                                                                                                                                                            if (task3.isSuccessful()) {
                                                                                                                                                                                                                // Again, set referral reward on the basis of referral reward for referred person
                                                                                                                                                                                                                int referredPersonReward = referralReward / 2;
                                                                                                                                                                                                                // add reward to currentLoggedInUser
                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null))
                                                                                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                                                                                // Read after the fee deduction, so the half bonus is
                                                                                                                                                                                                                                // added to the reduced balance, e.g. 230 + 10 = 240.
                                                                                                                                                                                                                                double currentBalanceOfReferred = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                                                                                double calculatedBalanceForReferred = referredPersonReward + currentBalanceOfReferred;

                                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                                                        child("accountBalance")
                                                                                                                                                                                                                                        .setValue(calculatedBalanceForReferred)
                                                                                                                                                                                                                                        .addOnCompleteListener(task4 -> {
                                                                                                                                                                                                                                            if (task4.isSuccessful()) {
                                                                                                                                                                                                                                                // The only visible sign of the referral payout; the
                                                                                                                                                                                                                                                // referral chain's failure and cancel paths show
                                                                                                                                                                                                                                                // nothing.
                                                                                                                                                                                                                                                Toast.makeText(holder.itemView.getContext(), "Congratulations! You have received " + referredPersonReward + " Coins as Refer Reward", Toast.LENGTH_LONG).show();
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        });
                                                                                                                                                                                                                            }

                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        });
                                                                                                                                                                                                            }
                                                                                                                                                                                                        });
                                                                                                                                                                                            }
                                                                                                                                                                                        });
                                                                                                                                                                            }
                                                                                                                                                                        });
                                                                                                                                                            }

                                                                                                                                                            @Override
                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                            }
                                                                                                                                                        });
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        @Override
                                                                                                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                        }
                                                                                                                                    });
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                    }
                                                                                                                });
                                                                                                    } else {
                                                                                                        // By this point the joining entry and the deduction
                                                                                                        // are already written; this path closes both dialogs
                                                                                                        // and shows the exception text.
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialog
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();
                                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                                                    }
                                                                                                });

                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                        // A cancelled read of the match node closes both
                                                                                        // dialogs and shows the database error details.
                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                        // dismiss dialogs
                                                                                        confirmMatchDialog.dismiss();
                                                                                        submitGameIDDialog.dismiss();
                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });

                                                                    } else {
                                                                        // A failed balance write closes only the game ID
                                                                        // dialog; the confirmation stays open.
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        // dismiss dialog
                                                                        submitGameIDDialog.dismiss();
                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                                                        Toast.makeText(holder.itemView.getContext(), task1.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });

                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                        // A cancelled balance read only hides the progress;
                                                        // both dialogs stay open.
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                    } else {
                                        // The joining entry was not written, so the join-state
                                        // listener keeps Join; the game ID dialog closes and the
                                        // confirmation stays.
                                        khalilProgressDialog.dismissProgressDialog();
                                        // dismiss dialog
                                        submitGameIDDialog.dismiss();
                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Squad counterpart of onSubmitSoloGameIdClicked: the same
                                // validation and button lock, writing under SquadMatches and
                                // continuing in onSquadGameIdSaved.
                                void onSubmitSquadGameIdClicked(TextInputEditText gameIDnameTb, Button submitGameIDBtn, FirebaseDatabase[] firebaseDatabase1, String finalMatchType, UpComingMatchesDataHolder model, SharedPreferences accountPref, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String finalMatchNumber, View v1) {
                                    if (!gameIDnameTb.getText().toString().isEmpty()) {

                                        // disable submit game id button
                                        submitGameIDBtn.setEnabled(false);
                                        submitGameIDBtn.setBackgroundColor(Color.GRAY);

                                        String gameIdNameTxt = gameIDnameTb.getText().toString();
                                        // Same entry path as the Solo branch with SquadMatches as
                                        // the group, e.g.
                                        // gameNode/SquadMatches/12/MatchJoiningsList/<mobileNumber>.
                                        firebaseDatabase1[0].getReference(gameNode)
                                                .child(finalMatchType)
                                                .child(model.getMatchNumber())
                                                .child("MatchJoiningsList")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .setValue(new MatchJoiningDetails(gameIdNameTxt, accountPref.getString("mobileNumber", null)))
                                                .addOnCompleteListener(task -> {
                                                    onSquadGameIdSaved(firebaseDatabase1, accountPref, model, finalMatchType, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, gameIdNameTxt, finalMatchNumber, task);
                                                });

                                    } else {
                                        // Empty game ID: the error shows on the field and the
                                        // dialog stays open.
                                        gameIDnameTb.setError("Enter Game ID Name");
                                        gameIDnameTb.requestFocus();
                                    }
                                }

                                // Squad counterpart of onSoloGameIdSaved; the chain of reads and
                                // writes is the same step for step, only the node name differs.
                                void onSquadGameIdSaved(FirebaseDatabase[] firebaseDatabase1, SharedPreferences accountPref, UpComingMatchesDataHolder model, String finalMatchType, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String gameIdNameTxt, String finalMatchNumber, Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        firebaseDatabase1[0].getReference("Accounts")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        double currentBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                        // Fee deducted from a freshly read balance, as in
                                                        // the Solo chain, e.g. 250 − 20 = 230.
                                                        double balanceAfterDeduction = currentBalance - model.getMatchEntryFee();

                                                        firebaseDatabase1[0].getReference("Accounts")
                                                                .child(accountPref.getString("mobileNumber", null))
                                                                .child("accountBalance")
                                                                .setValue(balanceAfterDeduction)
                                                                .addOnCompleteListener(task1 -> {
                                                                    // The joined count is raised only after the
                                                                    // deduction has been stored.
                                                                    if (task1.isSuccessful()) {
                                                                        // update joined player
                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                .child(finalMatchType)
                                                                                .child(model.getMatchNumber())
                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                        int currentJoinPlayers = Integer.parseInt(snapshot.child("matchJoinedPlayer").getValue().toString());
                                                                                        int latestJoinPlayers = currentJoinPlayers + 1;

                                                                                        // update current join player
                                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                                .child(finalMatchType)
                                                                                                .child(model.getMatchNumber())
                                                                                                .child("matchJoinedPlayer")
                                                                                                .setValue(ServerValue.increment(1))
                                                                                                .addOnCompleteListener(task -> {
                                                                                                    // The server-side increment succeeded; from here on
                                                                                                    // the flow matches the Solo success path.
                                                                                                    if (task.isSuccessful()) {
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialogs
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();

                                                                                                        // show successful dialog -- match joined
                                                                                                        SuccessDialog.showSuccessDialog(holder.itemView.getContext(), "Match Joined Successfully", R.raw.successful);

                                                                                                        // Code to show joining notification
                                                                                                        showJoinNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt,model.getCountDownDate());

                                                                                                        // Reminder ten minutes ahead; it returns without
                                                                                                        // scheduling if the start is closer than that.
                                                                                                        scheduleMatchReminder(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());
                                                                                                        // Start alarm carrying SquadMatches as its
                                                                                                        // matchType.
                                                                                                        scheduleMatchStartNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), finalMatchType, finalMatchNumber,activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());

                                                                                                        // Code for refer reward
                                                                                                        // Fetch and set refer reward condition
                                                                                                        // -- If Match Joined Successfully, check if upline person exists
                                                                                                        FirebaseDatabase.getInstance()
                                                                                                                .getReference("Accounts")
                                                                                                                .child(accountPref.getString("mobileNumber", null))
                                                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                    @Override
                                                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                        String referralNumberTxt = snapshot.child("referralNumber").getValue().toString();

                                                                                                                        // Same paid-marker check as in the Solo chain.
                                                                                                                        if (!referralNumberTxt.equals("null") && !referralNumberTxt.startsWith("Refer Reward Paid - ")) {
                                                                                                                            FirebaseDatabase.getInstance()
                                                                                                                                    .getReference("ReferCodeList")
                                                                                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                        @Override
                                                                                                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                            if (snapshot.child(referralNumberTxt).exists()) {
                                                                                                                                                String referPersonNumber = snapshot.child(referralNumberTxt).getValue().toString();
                                                                                                                                                // add referral reward
                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                            @Override
                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                // get refer reward from app control prefs
                                                                                                                                                                int referralReward = holder.itemView.getContext().getSharedPreferences("appControlPref", Context.MODE_PRIVATE).getInt("referralBonus", 0);
                                                                                                                                                                // The referrer's credit is computed on the device
                                                                                                                                                                // from a fresh read and then written back as an
                                                                                                                                                                // absolute balance.
                                                                                                                                                                double currentBalanceOfRefererPerson = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                double finalCalculatedBalance = currentBalanceOfRefererPerson + referralReward;

                                                                                                                                                                // set the calculated balance to firebase
                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                                        .child("accountBalance")
                                                                                                                                                                        .setValue(finalCalculatedBalance)
                                                                                                                                                                        .addOnCompleteListener(task1 -> {
                                                                                                                                                                            if (task1.isSuccessful()) {
                                                                                                                                                                                // mark referral as paid to avoid repetition
                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                        child("referralNumber")
                                                                                                                                                                                        .setValue("Refer Reward Paid - " + referralNumberTxt)
                                                                                                                                                                                        .addOnCompleteListener(task2 -> {
                                                                                                                                                                                            if (task2.isSuccessful()) {
                                                                                                                                                                                                // save the update into ReferList history
                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                        .child(referPersonNumber).
                                                                                                                                                                                                        child("ReferListHistory")
                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                        child("referralReward")
                                                                                                                                                                                                        .setValue(String.valueOf(referralReward) + " Coins Received")
                                                                                                                                                                                                        .addOnCompleteListener(task3 -> {
                                                                                                                                                                                                            // The half bonus for the joining player is computed
                                                                                                                                                                                                            // only after the history entry has been saved.
                                                                                                                                                                                                            if (task3.isSuccessful()) {
                                                                                                                                                                                                                // Again, set referral reward on the basis of referral reward for referred person
                                                                                                                                                                                                                int referredPersonReward = referralReward / 2;
                                                                                                                                                                                                                // add reward to currentLoggedInUser
                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null))
                                                                                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                                                                                // The joining player's balance is read again here,
                                                                                                                                                                                                                                // after the fee deduction has been stored.
                                                                                                                                                                                                                                double currentBalanceOfReferred = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                                                                                double calculatedBalanceForReferred = referredPersonReward + currentBalanceOfReferred;

                                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                                                        child("accountBalance")
                                                                                                                                                                                                                                        .setValue(calculatedBalanceForReferred)
                                                                                                                                                                                                                                        .addOnCompleteListener(task4 -> {
                                                                                                                                                                                                                                            if (task4.isSuccessful()) {
                                                                                                                                                                                                                                                // Shown only when the joining player's bonus write
                                                                                                                                                                                                                                                // succeeds.
                                                                                                                                                                                                                                                Toast.makeText(holder.itemView.getContext(), "Congratulations! You have received " + referredPersonReward + " Coins as Refer Reward", Toast.LENGTH_LONG).show();
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        });
                                                                                                                                                                                                                            }

                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        });
                                                                                                                                                                                                            }
                                                                                                                                                                                                        });
                                                                                                                                                                                            }
                                                                                                                                                                                        });
                                                                                                                                                                            }
                                                                                                                                                                        });
                                                                                                                                                            }

                                                                                                                                                            @Override
                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                            }
                                                                                                                                                        });
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        @Override
                                                                                                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                        }
                                                                                                                                    });
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                    }
                                                                                                                });
                                                                                                    } else {
                                                                                                        // Increment failure after the entry and deduction
                                                                                                        // were written: both dialogs close and the exception
                                                                                                        // text is shown.
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialog
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();
                                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                                                    }
                                                                                                });

                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                        // dismiss dialogs
                                                                                        confirmMatchDialog.dismiss();
                                                                                        submitGameIDDialog.dismiss();
                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });

                                                                    } else {
                                                                        // A failed balance write closes only the game ID
                                                                        // dialog.
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        // dismiss dialog
                                                                        submitGameIDDialog.dismiss();
                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                                                        Toast.makeText(holder.itemView.getContext(), task1.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });

                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                    } else {
                                        // The Squad joining entry was not written; the button
                                        // keeps its Join label.
                                        khalilProgressDialog.dismissProgressDialog();
                                        // dismiss dialog
                                        submitGameIDDialog.dismiss();
                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Duo counterpart of the Solo submit helper, writing under
                                // DuoMatches and continuing in onDuoGameIdSaved.
                                void onSubmitDuoGameIdClicked(TextInputEditText gameIDnameTb, Button submitGameIDBtn, FirebaseDatabase[] firebaseDatabase1, String finalMatchType, UpComingMatchesDataHolder model, SharedPreferences accountPref, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String finalMatchNumber, View v1) {
                                    if (!gameIDnameTb.getText().toString().isEmpty()) {

                                        // disable submit game id button
                                        submitGameIDBtn.setEnabled(false);
                                        submitGameIDBtn.setBackgroundColor(Color.GRAY);

                                        String gameIdNameTxt = gameIDnameTb.getText().toString();
                                        // Entry path
                                        // gameNode/DuoMatches/<matchNumber>/MatchJoiningsList/<mobileNumber>,
                                        // the child the join-state listener watches for this
                                        // account.
                                        firebaseDatabase1[0].getReference(gameNode)
                                                .child(finalMatchType)
                                                .child(model.getMatchNumber())
                                                .child("MatchJoiningsList")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .setValue(new MatchJoiningDetails(gameIdNameTxt, accountPref.getString("mobileNumber", null)))
                                                .addOnCompleteListener(task -> {
                                                    onDuoGameIdSaved(firebaseDatabase1, accountPref, model, finalMatchType, khalilProgressDialog, submitGameIDDialog, confirmMatchDialog, holder, matchTitleTxt, matchDateTxt, gameIdNameTxt, finalMatchNumber, task);
                                                });

                                    } else {
                                        gameIDnameTb.setError("Enter Game ID Name");
                                        gameIDnameTb.requestFocus();
                                    }
                                }

                                // Duo counterpart of onSoloGameIdSaved: deduct the fee, raise the
                                // count, announce the join, then pay any referral bonus.
                                void onDuoGameIdSaved(FirebaseDatabase[] firebaseDatabase1, SharedPreferences accountPref, UpComingMatchesDataHolder model, String finalMatchType, KhalilProgressDialog khalilProgressDialog, Dialog submitGameIDDialog, Dialog confirmMatchDialog, UpcomingMatchesViewHolder holder, String matchTitleTxt, String matchDateTxt, String gameIdNameTxt, String finalMatchNumber, Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        firebaseDatabase1[0].getReference("Accounts")
                                                .child(accountPref.getString("mobileNumber", null))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        double currentBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                        // Fee subtracted from the balance read just now,
                                                        // e.g. 250 − 20 = 230.
                                                        double balanceAfterDeduction = currentBalance - model.getMatchEntryFee();

                                                        firebaseDatabase1[0].getReference("Accounts")
                                                                .child(accountPref.getString("mobileNumber", null))
                                                                .child("accountBalance")
                                                                .setValue(balanceAfterDeduction)
                                                                .addOnCompleteListener(task1 -> {
                                                                    if (task1.isSuccessful()) {
                                                                        // update joined player
                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                .child(finalMatchType)
                                                                                .child(model.getMatchNumber())
                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                        int currentJoinPlayers = Integer.parseInt(snapshot.child("matchJoinedPlayer").getValue().toString());
                                                                                        int latestJoinPlayers = currentJoinPlayers + 1;

                                                                                        // update current join player
                                                                                        firebaseDatabase1[0].getReference(gameNode)
                                                                                                .child(finalMatchType)
                                                                                                .child(model.getMatchNumber())
                                                                                                .child("matchJoinedPlayer")
                                                                                                .setValue(ServerValue.increment(1))
                                                                                                .addOnCompleteListener(task -> {
                                                                                                    // Server-side increment done; the Duo success path
                                                                                                    // closes the dialogs and plays the success
                                                                                                    // animation.
                                                                                                    if (task.isSuccessful()) {
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialogs
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();

                                                                                                        // show successful dialog -- match joined
                                                                                                        SuccessDialog.showSuccessDialog(holder.itemView.getContext(), "Match Joined Successfully", R.raw.successful);

                                                                                                        // Code to show joining notification
                                                                                                        showJoinNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt,model.getCountDownDate());

                                                                                                        // Reminder ten minutes ahead, skipped if that moment
                                                                                                        // has already passed.
                                                                                                        scheduleMatchReminder(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());
                                                                                                        // Start alarm carrying DuoMatches as its matchType.
                                                                                                        scheduleMatchStartNotification(holder.itemView.getContext(), matchTitleTxt, matchDateTxt, gameIdNameTxt, model.getCountDownDate(), finalMatchType, finalMatchNumber,activity.getClass().getName(),model.getMatchType(),model.getMatchNumber());

                                                                                                        // Code for refer reward
                                                                                                        // Fetch and set refer reward condition
                                                                                                        // -- If Match Joined Successfully, check if upline person exists
                                                                                                        FirebaseDatabase.getInstance()
                                                                                                                .getReference("Accounts")
                                                                                                                .child(accountPref.getString("mobileNumber", null))
                                                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                    @Override
                                                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                        String referralNumberTxt = snapshot.child("referralNumber").getValue().toString();

                                                                                                                        // The bonus branch runs only for a code that is
                                                                                                                        // present and not yet marked paid.
                                                                                                                        if (!referralNumberTxt.equals("null") && !referralNumberTxt.startsWith("Refer Reward Paid - ")) {
                                                                                                                            FirebaseDatabase.getInstance()
                                                                                                                                    .getReference("ReferCodeList")
                                                                                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                        @Override
                                                                                                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                            if (snapshot.child(referralNumberTxt).exists()) {
                                                                                                                                                String referPersonNumber = snapshot.child(referralNumberTxt).getValue().toString();
                                                                                                                                                // add referral reward
                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                            @Override
                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                // get refer reward from app control prefs
                                                                                                                                                                int referralReward = holder.itemView.getContext().getSharedPreferences("appControlPref", Context.MODE_PRIVATE).getInt("referralBonus", 0);
                                                                                                                                                                // Referrer credit: the referralBonus preference,
                                                                                                                                                                // default 0, added to a fresh read, e.g. 100 + 20 =
                                                                                                                                                                // 120.
                                                                                                                                                                double currentBalanceOfRefererPerson = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                double finalCalculatedBalance = currentBalanceOfRefererPerson + referralReward;

                                                                                                                                                                // set the calculated balance to firebase
                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                        .child(referPersonNumber)
                                                                                                                                                                        .child("accountBalance")
                                                                                                                                                                        .setValue(finalCalculatedBalance)
                                                                                                                                                                        .addOnCompleteListener(task1 -> {
                                                                                                                                                                            if (task1.isSuccessful()) {
                                                                                                                                                                                // mark referral as paid to avoid repetition
                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                        child("referralNumber")
                                                                                                                                                                                        .setValue("Refer Reward Paid - " + referralNumberTxt)
                                                                                                                                                                                        .addOnCompleteListener(task2 -> {
                                                                                                                                                                                            if (task2.isSuccessful()) {
                                                                                                                                                                                                // save the update into ReferList history
                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                        .child(referPersonNumber).
                                                                                                                                                                                                        child("ReferListHistory")
                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                        child("referralReward")
                                                                                                                                                                                                        .setValue(String.valueOf(referralReward) + " Coins Received")
                                                                                                                                                                                                        .addOnCompleteListener(task3 -> {
                                                                                                                                                                                                            // Half bonus by integer division for the joining
                                                                                                                                                                                                            // player, e.g. 15 gives 7.
                                                                                                                                                                                                            if (task3.isSuccessful()) {
                                                                                                                                                                                                                // Again, set referral reward on the basis of referral reward for referred person
                                                                                                                                                                                                                int referredPersonReward = referralReward / 2;
                                                                                                                                                                                                                // add reward to currentLoggedInUser
                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null))
                                                                                                                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                                                                                                                double currentBalanceOfReferred = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());
                                                                                                                                                                                                                                // Added to the balance read after the fee deduction.
                                                                                                                                                                                                                                double calculatedBalanceForReferred = referredPersonReward + currentBalanceOfReferred;

                                                                                                                                                                                                                                FirebaseDatabase.getInstance()
                                                                                                                                                                                                                                        .getReference("Accounts")
                                                                                                                                                                                                                                        .child(accountPref.getString("mobileNumber", null)).
                                                                                                                                                                                                                                        child("accountBalance")
                                                                                                                                                                                                                                        .setValue(calculatedBalanceForReferred)
                                                                                                                                                                                                                                        .addOnCompleteListener(task4 -> {
                                                                                                                                                                                                                                            if (task4.isSuccessful()) {
                                                                                                                                                                                                                                                Toast.makeText(holder.itemView.getContext(), "Congratulations! You have received " + referredPersonReward + " Coins as Refer Reward", Toast.LENGTH_LONG).show();
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        });
                                                                                                                                                                                                                            }

                                                                                                                                                                                                                            @Override
                                                                                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        });
                                                                                                                                                                                                            }
                                                                                                                                                                                                        });
                                                                                                                                                                                            }
                                                                                                                                                                                        });
                                                                                                                                                                            }
                                                                                                                                                                        });
                                                                                                                                                            }

                                                                                                                                                            @Override
                                                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                                            }
                                                                                                                                                        });
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        @Override
                                                                                                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                        }
                                                                                                                                    });
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                    }
                                                                                                                });
                                                                                                    } else {
                                                                                                        // Increment failure closes both dialogs and shows
                                                                                                        // the exception text.
                                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                                        // dismiss dialog
                                                                                                        submitGameIDDialog.dismiss();
                                                                                                        confirmMatchDialog.dismiss();
                                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                                                    }
                                                                                                });

                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                                        // dismiss dialogs
                                                                                        confirmMatchDialog.dismiss();
                                                                                        submitGameIDDialog.dismiss();
                                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Updating Join Player list Error", Toast.LENGTH_SHORT).show();
                                                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });

                                                                    } else {
                                                                        // A failed balance write closes only the game ID
                                                                        // dialog.
                                                                        khalilProgressDialog.dismissProgressDialog();
                                                                        // dismiss dialog
                                                                        submitGameIDDialog.dismiss();
                                                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                                                        Toast.makeText(holder.itemView.getContext(), task1.getException().toString(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });

                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                        khalilProgressDialog.dismissProgressDialog();
                                                        Toast.makeText(holder.itemView.getContext(), error.getDetails(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                    } else {
                                        // The Duo joining entry was not written; the game ID
                                        // dialog closes.
                                        khalilProgressDialog.dismissProgressDialog();
                                        // dismiss dialog
                                        submitGameIDDialog.dismiss();
                                        Toast.makeText(holder.itemView.getContext(), "Something went Wrong -- Match Joining Error", Toast.LENGTH_SHORT).show();
                                        Toast.makeText(holder.itemView.getContext(), task.getException().toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The balance read was cancelled before any dialog opened, so only
                                // the progress dialog has to go.
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    khalilProgressDialog.dismissProgressDialog();
                                    Toast.makeText(holder.itemView.getContext(), "Something went wrong -- Balance Details Error", Toast.LENGTH_SHORT).show();
                                }
                            });


                } else if (holder.joinBtn.getText().toString().equals("Room\nDetails")) {
                    // if Already joined show the room details
                    // display match details
                    Dialog roomDetailsDialog;
                    // Room details come from the model bound to this row, not from a fresh read;
                    // an update to the room fields shows here once the row is rebound.
                    roomDetailsDialog = new Dialog(holder.itemView.getContext());
                    roomDetailsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    roomDetailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    roomDetailsDialog.setCancelable(true);
                    roomDetailsDialog.setContentView(R.layout.match_room_details_dialog);

                    // get views ids
                    TextView roomIdTv, roomPasswordTv;
                    ImageView copyRoomIdBtn, copyRoomPasswordBtn;

                    roomIdTv = roomDetailsDialog.findViewById(R.id.roomID_roomDetailsDialog);
                    roomPasswordTv = roomDetailsDialog.findViewById(R.id.roomPassword_roomDetailsDialog);
                    copyRoomIdBtn = roomDetailsDialog.findViewById(R.id.copyRoomIDBtn);
                    copyRoomPasswordBtn = roomDetailsDialog.findViewById(R.id.copyRoomPasswordBtn);

                    // Captured by the copy handlers below, so the copied values match what the
                    // dialog shows.
                    String roomIdText = model.getMatchRoomId();
                    String roomPasswordText = model.getMatchRoomPassword();

                    // display room details
                    roomIdTv.setText("  Room ID: " + roomIdText);
                    roomPasswordTv.setText("  Room Password: " + roomPasswordText);


                    // onClickListeners
                    copyRoomIdBtn.setOnClickListener((view1) -> {
                        ClipboardManager clipboard = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Room ID", roomIdText);
                        // The clip carries a label and the plain text; the two copy handlers
                        // differ only in label, text and message.
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(holder.itemView.getContext(), "Room ID copied to clipboard", Toast.LENGTH_SHORT).show();
                    });

                    copyRoomPasswordBtn.setOnClickListener((view1) -> {
                        ClipboardManager clipboard = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Room Password", roomPasswordText);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(holder.itemView.getContext(), "Room Password copied to clipboard", Toast.LENGTH_SHORT).show();
                    });

                    // show match room details dialog
                    roomDetailsDialog.show();

                } else if (holder.joinBtn.getText().toString().equals("Full")) {
                    // Disables the button if a click arrives while it reads Full.
                    holder.joinBtn.setEnabled(false);
                }
            }
        });

    }

    /**
     * Posts one notification for a successful join: a randomly chosen headline plus an expanded
     * text listing title, date, start time and game ID; tapping it opens the host activity.
     */
    private void showJoinNotification(Context context, String matchTitle, String matchDate, String gameId, String countDownDate) {
        // List of random success messages
        String[] messages = {
                "\ud83c\udfcf You\u2019re In! You\u2019ve successfully joined the match. Time to show your winning skills!",
                "\u26a1 Match Joined! Your entry is confirmed \u2014 get ready for the action.",
                "\ud83c\udfaf Well Played! You\u2019ve joined the contest. Let\u2019s make this match count!",
                "\ud83c\udfc6 You\u2019re all set! Match joined successfully \u2014 now it\u2019s game time!",
                "\ud83d\udd25 Entry Confirmed! You\u2019re officially part of the match lineup. Let the game begin!",
                "\ud83c\udfae Match Joined! Your spot is locked \u2014 gear up for an exciting challenge.",
                "\ud83d\udd79\ufe0f Done & Dusted! You\u2019ve joined the match. Keep an eye on the leaderboard!",
                "\ud83d\udca5 Success! You\u2019re now in the match \u2014 may the best player win!",
                "\u2699\ufe0f You\u2019re Ready! Match joined successfully \u2014 strategy mode: ON.",
                "\u2b50 Welcome to the Match! Your participation is confirmed \u2014 let\u2019s make it legendary."
        };

        // Pick a random message
        Random random = new Random();
        // nextInt(messages.length) returns 0 to 9 for the ten messages, so any of them can be
        // chosen.
        String randomMessage = messages[random.nextInt(messages.length)];

        // Extract time from countDownDate (assuming format "dd-MM-yyyy HH:mm:ss")
        String matchTime;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = sdf.parse(countDownDate);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            // Keeps only the clock part, e.g. a countdown text ending in 20:30:00 yields 20:30:00.
            matchTime = timeFormat.format(date); // e.g., 03:00:00
        } catch (ParseException e) {
            // An unparseable countdown date still posts the notification, with this fallback text
            // in the time line.
            matchTime = "Time: N/A";
        }

        // Build the expanded text with match details
        String fullNotificationText = randomMessage + "\n\n" +
                "Match Details:\n" +
                "\u2022 Name: " + matchTitle + "\n" +
                "\u2022 Date: " + matchDate + "\n" +
                "\u2022 Time: " + matchTime + "\n" +
                "\u2022 Game ID: " + gameId;

        // Get NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id is used on every call; on Android 8.0 and later the channel is
        // created under it.
        String channelId = "match_join_channel";

        // Create notification channel (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Match Join Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications for successful match joins");
            // Creating a channel that already exists doesn't duplicate it, so repeated calls leave
            // one channel.
            notificationManager.createNotificationChannel(channel);
        }

        // Create PendingIntent to open the host activity when notification is tapped
        Intent intent = new Intent(context, activity.getClass());
        // Request code 0 with FLAG_UPDATE_CURRENT means every join notification shares one
        // PendingIntent; Android 12 and later require a mutability flag, given here as
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("\ud83c\udfae Match Joined Successfully!")
                .setContentText(randomMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(fullNotificationText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true); // Dismiss when tapped

        // Show notification
        int notificationId = (int) System.currentTimeMillis(); // Unique ID
        // The id is the current time truncated to int, so joins posted at different moments get
        // different ids and don't replace each other's notification.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Schedules a broadcast to MatchReminderReceiver ten minutes before the match start, carrying
     * the match details as extras. It returns without scheduling if that moment has passed or
     * exact alarms are not allowed; a parse failure or other error shows a short message.
     */
    private void scheduleMatchReminder(Context context, String matchTitle, String matchDate, String gameId, String countDownDateStr,String targetActivityClass,String matchType,String matchNumber) {
        try {
            // Parse match start time
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date startDate = sdf.parse(countDownDateStr);

            // Calculate trigger time (10 minutes before start)
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            // For example, a start at 20:30:00 gives a trigger at 20:20:00; Calendar rolls the
            // subtraction back across midnight or month boundaries.
            cal.add(Calendar.MINUTE, -10);
            long triggerTime = cal.getTimeInMillis();

            // Check if trigger time is in the future
            if (triggerTime < System.currentTimeMillis()) {
                // The check is against the current wall-clock time, so a match starting in eight
                // minutes gets no reminder.
                return; // Match is in past or less than 10 minutes
            }

            // Get AlarmManager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Check for exact alarm permission on Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 an app may be denied exact alarms; the check avoids calling
                // setExact and tells the user where to enable them.
                if (!alarmManager.canScheduleExactAlarms()) {
                    // Ask user to enable it in settings
                    Toast.makeText(context, "Exact alarms disabled. Enable in Settings > Apps > Your App > Alarms & reminders to receive reminders.", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Create intent for BroadcastReceiver
            Intent intent = new Intent(context, MatchReminderReceiver.class);
            // The action tells the receiver which alarm fired: ACTION_REMINDER here, ACTION_START
            // for the start alarm.
            intent.setAction("ACTION_REMINDER"); // set action
            intent.putExtra("matchTitle", matchTitle);
            intent.putExtra("matchDate", matchDate);
            intent.putExtra("gameId", gameId);
            intent.putExtra("countDownDate",countDownDateStr);
            // The host activity's class name travels as text so the receiver can build its own
            // intent to it.
            intent.putExtra("target_activity_class", targetActivityClass);
            intent.putExtra("matchType",matchType);
            // In the request code below the cast binds before %, so the remainder is taken of the
            // time's low 32 bits as a signed int, giving a value from -99999 to 99999. That range
            // stays apart from the start alarm's 100000 to 199999.
            intent.putExtra("matchNumber",matchNumber);

            // Generate request code
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    (int) triggerTime % 100000,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Schedule alarm with error handling
            try {
                // RTC_WAKEUP fires at the wall-clock trigger time and wakes the device if it is
                // asleep.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

            } catch (SecurityException e) {
                // Handle permission issue
                Toast.makeText(context, "Permission denied for exact alarms. Enable in app settings.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }


        } catch (Exception e) {
            // Reached by a parse failure, including a null date, or by any other runtime
            // exception; the user sees a short message and no alarm is set.
            e.printStackTrace();
            Toast.makeText(context, "Failed to schedule reminder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Schedules the ACTION_START broadcast at the exact match start. It works like
     * scheduleMatchReminder, but with no lead time and a separate range of request codes.
     */
    private void scheduleMatchStartNotification(Context context, String matchTitle, String matchDate, String gameId, String countDownDateStr, String matchType, String matchNumber,String targetActivityClass,String matchTypeForExtra,String matchNumberForExtra) {
        try {
            // Parse match start time
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date startDate = sdf.parse(countDownDateStr);

            // Trigger time is exactly when match starts
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            // No offset: the trigger is the parsed start itself.
            long triggerTime = cal.getTimeInMillis();

            // Check if trigger time is in the future
            if (triggerTime < System.currentTimeMillis()) {
                // A start already in the past schedules nothing; unlike the reminder, this alarm
                // is still set for a match starting in a few minutes.
                return; // Match has already started
            }

            // Get AlarmManager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Check for exact alarm permission on Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Same exact-alarm permission check as the reminder, with a message about match
                // start alerts.
                if (!alarmManager.canScheduleExactAlarms()) {
                    Toast.makeText(context, "Exact alarms disabled. Enable in Settings > Apps > Your App > Alarms & reminders to receive match start alerts.", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Create intent for MatchReminderReceiver
            Intent intent = new Intent(context, MatchReminderReceiver.class);
            // ACTION_START lets the receiver tell this alarm apart from the reminder.
            intent.setAction("ACTION_START"); // Set action
            intent.putExtra("matchTitle", matchTitle);
            intent.putExtra("matchDate", matchDate);
            intent.putExtra("gameId", gameId);
            intent.putExtra("countDownDate", countDownDateStr);
            // matchType holds the value the caller passes as the group node name, e.g.
            // SoloMatches, and matchNumber holds that match's number.
            intent.putExtra("matchType",matchType);
            intent.putExtra("matchNumber",matchNumber);
            intent.putExtra("target_activity_class",targetActivityClass);

            // Generate request code, offset from the reminder codes
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    (int) (triggerTime % 100000) + 100000,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Schedule exact alarm
            try {
                // Same wake-up alarm type as the reminder. The request code is the time's
                // remainder plus 100000, e.g. a remainder of 23456 gives 123456.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } catch (SecurityException e) {
                Toast.makeText(context, "Permission denied for exact alarms. Enable in app settings.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } catch (Exception e) {
            // A parse failure or other runtime exception leaves no start alarm and shows a short
            // message.
            e.printStackTrace();
            Toast.makeText(context, "Failed to schedule start notification", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Creates a new ViewHolder for RecyclerView
     * @param parent ViewGroup to inflate the view
     * @param viewType View type (not used here)
     * @return UpcomingMatchesViewHolder instance
     */
    @NonNull
    @Override
    public UpcomingMatchesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the layout's size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_match_item_layout, parent, false);

        // The holder looks its views up once here; onBindViewHolder only fills them.
        return new UpcomingMatchesViewHolder(view);
    }

    /**
     * ViewHolder class for holding views of each list item
     */
    public class UpcomingMatchesViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card views found once per holder so that binding doesn't search the view hierarchy
         * again.
         */
        TextView matchTitleTv, matchDateTv, matchPrizePoolTv, matchPerKillTv, matchEntryFeeTv, matchMapTv, matchTypeTv, matchVersionTv, matchSpotsLeftTv;
        ImageView headerImage;
        ProgressView joiningProgressView;
        Button joinBtn;
        LinearLayout prizePoolDropdownBtn;
        CountdownView countdownView;
        /**
         * Path and listener of the join-state subscription, kept so the next bind of this holder
         * can detach it; both are null until the first bind.
         */
        DatabaseReference joiningsRef;
        ValueEventListener joiningsListener;

        /**
         * Constructor for ViewHolder
         * @param itemView View inflated for the item
         */
        public UpcomingMatchesViewHolder(@NonNull View itemView) {
            // The views are looked up in the inflated item, which is upcoming_match_item_layout
            // when created by onCreateViewHolder.
            super(itemView);

            // Initialize views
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
