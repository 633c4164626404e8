/*
 * Builds the app's home screen: a banner slider, a notification line, a grid of tournament and
 * mini-game cards, and leaderboard and lucky-draw shortcuts, all driven by the Firebase Realtime
 * Database. Two persistent listeners on the AppControl node feed the cards. getAppControlDetails
 * caches the enable flags and settings in appControlPref and then calls setEnabledCards.
 * setCardDetails fans out one-shot reads that set each card's title and image, and caches the
 * titles. Every navigation goes through showInterstitialAdOrStartActivity, which shows an
 * interstitial from whichever ad network onCreate prepared (chosen by adsPref) before starting the
 * target activity. onStart and onResume share the checkedOnStart flag so the connectivity check
 * runs once per return to the screen.
 */
package com.draravex.esports786;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.draravex.esports786.Adapters.ImageSliderAdapter;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.chip.Chip;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.library.foysaltech.smarteist.autoimageslider.SliderView;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

public class HomeActivity extends AppCompatActivity {

    /**
     * Card containers looked up by id in onCreate. applyCardAnimation, setCardVisibility and the
     * setCardDetails overload each check a card for null before touching it, so a layout without
     * one of these ids hides nothing and does not crash.
     */
    CardView codCard,
            pubgCard, freefireCard,
            loneWolfCard, proGunsCard,
            lowEntryCard, highEntryCard,
            nightModeCard, freeMatchCard,
            privateLoneWolfCard, privateClashSquadCard,
            minesCard, rouletteCard,
            triviaCard, brainTeaserCard,
            squadMatchCard, duoMatchCard,
            leaderboardCard;

    /**
     * Card artwork that the setCardDetails overload fills with Picasso from AppControl image
     * links. The leaderboard and lucky-draw icons are tap targets wired in onCreate, not card
     * images.
     */
    ImageView pubgCardImageView,
            codCardImageView,
            freefireCardImageView,
            loneWolfCardImageView,
            proGunsCardImageView,
            lowEntryCardImageView,
            highEntryCardImageView,
            nightModeCardImageView,
            freeMatchCardImageView,
            privateLoneWolfCardImageView,
            privateClashSquadCardImageView,
            minesCardImageView,
            rouletteCardImageView,
            triviaCardImageView,
            brainTeaserCardImageView,
            squadMatchCardImageView,
            duoMatchCardImageView,
            leaderboardIconImageView,
            luckyDrawerIconImageView;

    /**
     * Card titles are overwritten from AppControl title nodes or from fixed fallback titles.
     * publicNotificationTv shows the cached publicNotification string from appControlPref.
     */
    TextView pubgCardTitleTextView,
            freefireCardTitleTextView,
            codCardTitleTextView,
            loneWolfCardTitleTextView,
            proGunsCardTitleTextView,
            lowEntryCardTitleTextView,
            highEntryCardTitleTextView,
            nightModeCardTitleTextView,
            freeMatchCardTitleTextView,
            privateLoneWolfCardTitleTextView,
            privateClashSquadCardTitleTextView,
            minesCardTitleTextView,
            rouletteCardTitleTextView,
            triviaCardTitleTextView,
            brainTeaserCardTitleTextView,
            squadMatchCardTitleTextView,
            duoMatchCardTitleTextView,
            leaderboardCardTitleTextView,
            luckyDrawerCardTitleTextView,
            publicNotificationTv;

    AdView admobBannerAd;

    /**
     * Null until the AdMob load callback delivers an ad, and set back to null after a failed load,
     * a dismissal or a failed show. showInterstitialAdOrStartActivity uses the AdMob branch only
     * while this is non-null.
     */
    InterstitialAd mInterstitialAd;

    Banner startappBannerAd;

    /**
     * Created only in onCreate's StartApp branch, which runs only when AdMob is disabled and
     * StartApp is enabled. In every other case it stays null and the StartApp branch of
     * showInterstitialAdOrStartActivity is skipped.
     */
    StartAppAd startAppAd;

    /**
     * appControlPref is the local cache written by both AppControl listeners and read by
     * setEnabledCards. adsPref is only read here, to choose the ad network.
     */
    SharedPreferences appControlPref,adsPref;
    /**
     * Rotating banner carousel whose adapter is built from the BannerSlider child count.
     */
    SliderView imageSliderView;

    FirebaseDatabase firebaseDatabase;


    /**
     * Number of children under BannerSlider at the time of the single read in onCreate, passed
     * straight to ImageSliderAdapter as its item count.
     */
    int totalBannerSliderCount;

    // Database references, including the one for the poster dialog
    private DatabaseReference databaseReference;
    /**
     * Root of the poster configuration. fetchPosterData reads only its "poster" child.
     */
    private DatabaseReference posterdatabaseReference;

    // Lasting AppControl listeners, removed in onDestroy
    private ValueEventListener appControlListener;
    /**
     * Kept so setCardDetails can detach the previous listener before adding a new one, and so
     * onDestroy can remove the last one.
     */
    private ValueEventListener cardDetailsListener;
    /**
     * Set to true by onStart after its own connectivity check and cleared by onResume. A start
     * followed by a resume therefore checks connectivity once rather than twice.
     */
    private boolean checkedOnStart;

    // Static flag to track if poster has been shown in this app session
    private static boolean isPosterShownInSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_home);

        admobBannerAd = findViewById(R.id.admobBannerAdView);
        startappBannerAd = findViewById(R.id.startappBannerAd);

        // Banner ads are handed to AdsControl, which receives both banner views and the activity.
        AdsControl.showBannerAds(this, admobBannerAd, startappBannerAd);

        ImageView notificationIcon = findViewById(R.id.notificationIcon);
        notificationIcon.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
            startActivity(intent);
        });

        // adsPref has to be loaded here, before the interstitial branch below reads its flags.
        adsPref = getSharedPreferences("adsPref",MODE_PRIVATE);


        //Load Interstitial Ad
        if (adsPref.getBoolean("admobEnabled",false)){
            // The interstitial load starts inside the initialization callback, so it only runs
            // once the Mobile Ads SDK reports that initialization is complete.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // A missing unit id falls back to an empty string. Any load failure leaves
                    // mInterstitialAd null, and navigation then goes straight to the target
                    // activity.
                    InterstitialAd.load(HomeActivity.this, adsPref.getString("admobInterstitialId",""), adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            mInterstitialAd = interstitialAd;
                        }
                    });
                }
            });
        }else if(adsPref.getBoolean("startappEnabled",false)){
            // Uses the stored StartApp app id, or the built-in default when none has been saved.
            StartAppSDK.init(this,adsPref.getString("startAppId","210415836"));
            startAppAd = new StartAppAd(HomeActivity.this);
            // Preloading here is what lets startAppAd.isReady() return true at the first tap.
            startAppAd.loadAd();
        }

        //Setting animations
        findViewById(R.id.imageSliderLayoutHolder).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim));

        // applyCardAnimation does nothing for a card that is still null, so each of these calls is
        // safe whatever the card field holds at this point.
        applyCardAnimation(pubgCard, R.anim.left_to_right_anim);
        applyCardAnimation(freefireCard, R.anim.right_to_left_anim);
        applyCardAnimation(codCard, R.anim.left_to_right_anim);
        applyCardAnimation(loneWolfCard, R.anim.right_to_left_anim);
        applyCardAnimation(proGunsCard, R.anim.left_to_right_anim);
        applyCardAnimation(lowEntryCard, R.anim.right_to_left_anim);
        applyCardAnimation(highEntryCard, R.anim.left_to_right_anim);
        applyCardAnimation(nightModeCard, R.anim.right_to_left_anim);
        applyCardAnimation(freeMatchCard, R.anim.left_to_right_anim);
        applyCardAnimation(privateLoneWolfCard, R.anim.right_to_left_anim);
        applyCardAnimation(privateClashSquadCard, R.anim.left_to_right_anim);
        applyCardAnimation(minesCard, R.anim.left_to_right_anim);
        applyCardAnimation(rouletteCard, R.anim.right_to_left_anim);
        applyCardAnimation(triviaCard, R.anim.left_to_right_anim);
        applyCardAnimation(brainTeaserCard, R.anim.right_to_left_anim);
        applyCardAnimation(squadMatchCard, R.anim.left_to_right_anim);
        applyCardAnimation(duoMatchCard, R.anim.right_to_left_anim);

        findViewById(R.id.publicNotificationLayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_anim));

        // The leaderboard card uses the same top-down animation as the slider and the notification
        // strip.
        applyCardAnimation(leaderboardCard, R.anim.top_to_bottom_anim);

        // Initialize Firebase databases
        databaseReference = FirebaseDatabase.getInstance().getReference("Accounts");
        // databaseReference (Accounts) is assigned here. The poster reference must be set before
        // fetchPosterData runs further down.
        posterdatabaseReference = FirebaseDatabase.getInstance().getReference("PosterDialog");

        //Leaderboard
        leaderboardCard = findViewById(R.id.leaderboard_card_HomeActivity);
        leaderboardIconImageView = findViewById(R.id.leaderboardIconImageView);
        luckyDrawerIconImageView = findViewById(R.id.luckyDrawerIconImageView);
        leaderboardCardTitleTextView = findViewById(R.id.leaderboardCardTitleTextView);
        luckyDrawerCardTitleTextView = findViewById(R.id.luckyDrawerCardTitleTextView);

        //Card images
        pubgCardImageView = findViewById(R.id.pubgCardImageView);
        freefireCardImageView = findViewById(R.id.freefireCardImageView);
        codCardImageView = findViewById(R.id.codCardImageView);
        loneWolfCardImageView = findViewById(R.id.loneWolfCardImageView);
        proGunsCardImageView = findViewById(R.id.proGunsCardImageView);
        lowEntryCardImageView = findViewById(R.id.lowEntryCardImageView);
        highEntryCardImageView = findViewById(R.id.highEntryCardImageView);
        nightModeCardImageView = findViewById(R.id.nightModeCardImageView);
        freeMatchCardImageView = findViewById(R.id.freeMatchCardImageView);
        privateLoneWolfCardImageView = findViewById(R.id.privateLoneWolfCardImageView);
        privateClashSquadCardImageView = findViewById(R.id.privateClashSquadCardImageView);

        //Titles
        pubgCardTitleTextView = findViewById(R.id.pubgCardTitleTextView);
        freefireCardTitleTextView = findViewById(R.id.freefireCardTitleTextView);
        codCardTitleTextView = findViewById(R.id.codCardTitleTextView);
        loneWolfCardTitleTextView = findViewById(R.id.loneWolfCardTitleTextView);
        proGunsCardTitleTextView = findViewById(R.id.proGunsCardTitleTextView);
        lowEntryCardTitleTextView = findViewById(R.id.lowEntryCardTitleTextView);
        highEntryCardTitleTextView = findViewById(R.id.highEntryCardTitleTextView);
        nightModeCardTitleTextView = findViewById(R.id.nightModeCardTitleTextView);
        freeMatchCardTitleTextView = findViewById(R.id.freeMatchCardTitleTextView);
        privateLoneWolfCardTitleTextView = findViewById(R.id.privateLoneWolfCardTitleTextView);
        privateClashSquadCardTitleTextView = findViewById(R.id.privateClashSquadCardTitleTextView);

        //Cards
        pubgCard = findViewById(R.id.pubg_card_HomeActivity);
        freefireCard = findViewById(R.id.freefire_card_HomeActivity);
        codCard = findViewById(R.id.cod_card_HomeActivity);
        loneWolfCard = findViewById(R.id.loneWolf_card_HomeActivity);
        proGunsCard = findViewById(R.id.proGuns_card_HomeActivity);
        lowEntryCard = findViewById(R.id.lowEntry_card_HomeActivity);
        highEntryCard = findViewById(R.id.highEntry_card_HomeActivity);
        nightModeCard = findViewById(R.id.nightMode_card_HomeActivity);
        freeMatchCard = findViewById(R.id.freeMatch_card_HomeActivity);
        privateLoneWolfCard = findViewById(R.id.privateLoneWolf_card_HomeActivity);
        privateClashSquadCard = findViewById(R.id.privateClashSquad_card_HomeActivity);

        //Mini Games
        minesCardImageView = findViewById(R.id.minesCardImageView);
        rouletteCardImageView = findViewById(R.id.rouletteCardImageView);
        minesCardTitleTextView = findViewById(R.id.minesCardTitleTextView);
        rouletteCardTitleTextView = findViewById(R.id.rouletteCardTitleTextView);
        minesCard = findViewById(R.id.mines_card_HomeActivity);
        rouletteCard = findViewById(R.id.roulette_card_HomeActivity);

        //Trivia Games
        triviaCardImageView = findViewById(R.id.triviaCardImageView);
        brainTeaserCardImageView = findViewById(R.id.brainTeaserCardImageView);
        triviaCardTitleTextView = findViewById(R.id.triviaCardTitleTextView);
        brainTeaserCardTitleTextView = findViewById(R.id.brainTeaserCardTitleTextView);
        triviaCard = findViewById(R.id.trivia_card_HomeActivity);
        brainTeaserCard = findViewById(R.id.brainTeaser_card_HomeActivity);

        squadMatchCardImageView = findViewById(R.id.squadMatchCardImageView);
        duoMatchCardImageView = findViewById(R.id.duoMatchCardImageView);
        squadMatchCardTitleTextView = findViewById(R.id.squadMatchCardTitleTextView);
        duoMatchCardTitleTextView = findViewById(R.id.duoMatchCardTitleTextView);
        squadMatchCard = findViewById(R.id.squadMatch_card_HomeActivity);
        duoMatchCard = findViewById(R.id.duoMatch_card_HomeActivity);

        // Both the leaderboard icon and its title go through the ad helper, so either tap can show
        // an interstitial first.
        leaderboardIconImageView.setOnClickListener(v -> showInterstitialAdOrStartActivity(FullLeaderboardActivity.class));
        leaderboardCardTitleTextView.setOnClickListener(v -> {
            showInterstitialAdOrStartActivity(FullLeaderboardActivity.class);
        });

        // Both lucky-draw views open ComingSoonActivity through the same ad helper.
        luckyDrawerIconImageView.setOnClickListener(v -> showInterstitialAdOrStartActivity(ComingSoonActivity.class));
        luckyDrawerCardTitleTextView.setOnClickListener(v -> showInterstitialAdOrStartActivity(ComingSoonActivity.class));

        publicNotificationTv = findViewById(R.id.publicNotificationTv_HomeActivity);

        imageSliderView = findViewById(R.id.imageSlider);

        firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference bannerSliderRef = firebaseDatabase.getReference("BannerSlider");

        // One-shot read of the whole BannerSlider node. Only its child count is used. The slide
        // contents are left to ImageSliderAdapter.
        bannerSliderRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // getChildrenCount returns a primitive long that is boxed here and narrowed by
                // intValue. For example, three children give an adapter count of 3, and an empty
                // node gives 0 slides.
                Long bannerSliderCount = dataSnapshot.getChildrenCount();

                totalBannerSliderCount = bannerSliderCount.intValue();

                ImageSliderAdapter sliderAdapter = new ImageSliderAdapter(totalBannerSliderCount);

                imageSliderView.setSliderAdapter(sliderAdapter);

                // Auto-cycling is turned on and started only after the adapter is attached,
                // because the slider cannot rotate without one.
                imageSliderView.setAutoCycle(true);
                imageSliderView.startAutoCycle();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a read error the slider is left without an adapter, and the error is shown in
                // a toast.
                Toast.makeText(HomeActivity.this, "Failed to load banner slider: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Registers the persistent card-details listener. onResume calls this again, and
        // setCardDetails swaps out the old listener, so only one stays attached.
        setCardDetails();

        // Fetch poster data
        fetchPosterData();

        //AppControl Details SharedPreference
        appControlPref = getSharedPreferences("appControlPref", MODE_PRIVATE);
        // appControlPref is assigned just above because both the listener registered here and
        // setEnabledCards on the next line read it.
        getAppControlDetails();

        // Applies the cached values right away: the previous run's data, or the defaults on a
        // first launch. The AppControl listener calls this again once fresh data arrives.
        setEnabledCards();
    }

    /**
     * Shows the promotional poster at most once per process. The check uses the static flag, so a
     * recreated HomeActivity in the same process skips the network read.
     */
    private void fetchPosterData() {
        // Check if poster has already been shown
        if (isPosterShownInSession) {
            Log.d("HomeActivity", "Poster already shown in this session, skipping...");
            return;
        }

        // Fetch poster data
        posterdatabaseReference.child("poster").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The flag is left unset when there is no poster node, so the next onCreate tries
                // again.
                if (!dataSnapshot.exists()) {
                    Log.d("HomeActivity", "No poster data found in Firebase");
                    return;
                }

                String imageUrl = dataSnapshot.child("imageUrl").getValue(String.class);
                String linkUrl = dataSnapshot.child("linkUrl").getValue(String.class);

                // Both imageUrl and linkUrl must be non-null and non-empty. If only one is
                // present, nothing is shown and the flag stays false.
                if (imageUrl != null && !imageUrl.isEmpty() && linkUrl != null && !linkUrl.isEmpty()) {
                    showPosterDialog(imageUrl, linkUrl);
                    // The flag is set right after the call returns, and showPosterDialog catches
                    // its own exceptions. A dialog that failed to build still counts as shown.
                    isPosterShownInSession = true; // Mark poster as shown for this session
                    Log.d("HomeActivity", "Poster marked as shown for this session");
                } else {
                    Log.d("HomeActivity", "Invalid poster data: imageUrl or linkUrl is empty");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("HomeActivity", "Failed to fetch poster data: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Builds a full-screen dialog in which the poster image and the "Know More" button both open
     * linkUrl, and the close button dismisses the dialog. Any exception while building it is
     * turned into a log line and a toast.
     */
    private void showPosterDialog(String imageUrl, String linkUrl) {
        try {
            // The system full-screen no-title theme makes the poster cover the whole screen
            // without a title bar.
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_poster);
            // With cancelable set, the back key also dismisses the poster, not just the close
            // button.
            dialog.setCancelable(true);

            ImageView posterImage = dialog.findViewById(R.id.posterImage);
            ImageView closeBtn = dialog.findViewById(R.id.closeBtn);
            TextView btnKnowMore = dialog.findViewById(R.id.btnKnowMore);

            // Load image with Glide
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.image_loading_gif)
                    .error(R.drawable.image_error)
                    .listener(new RequestListener<Drawable>() {
                        // Returning false tells Glide the listener did not handle the failure, so
                        // Glide still puts the error drawable into posterImage.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("HomeActivity", "Glide failed to load poster image: " + (e != null ? e.getMessage() : "Unknown error"));
                            Toast.makeText(HomeActivity.this, "Failed to load poster image", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        // Returning false here lets Glide set the loaded drawable on the target as
                        // usual. The listener only logs.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("HomeActivity", "Poster image loaded successfully");
                            return false;
                        }
                    })
                    .into(posterImage);

            // Open link on image click
            posterImage.setOnClickListener(v -> {
                Log.d("HomeActivity", "Poster image clicked, opening link: " + linkUrl);
                openLink(linkUrl);
            });

            // Open link on "Know More" click
            btnKnowMore.setOnClickListener(v -> {
                Log.d("HomeActivity", "Know More button clicked, opening link: " + linkUrl);
                openLink(linkUrl);
            });

            // Close dialog on close button click
            closeBtn.setOnClickListener(v -> {
                Log.d("HomeActivity", "Poster dialog closed");
                dialog.dismiss();
            });

            // Firebase delivers onDataChange on the main thread, and runOnUiThread runs the action
            // immediately when already on the UI thread, so show() happens inline in that case.
            runOnUiThread(() -> {
                dialog.show();
            });
        } catch (Exception e) {
            Log.e("HomeActivity", "Error showing poster dialog: " + e.getMessage());
            Toast.makeText(this, "Error displaying poster", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent for whatever app handles it. A null or empty URL
     * gets an "Invalid link" toast. If no app can handle the URI, startActivity throws
     * ActivityNotFoundException, which the outer catch turns into the "Failed to open link" toast.
     */
    private void openLink(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                Log.d("HomeActivity", "Opening link: " + url);
            } else {
                Log.e("HomeActivity", "Invalid URL: " + url);
                Toast.makeText(this, "Invalid link", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("HomeActivity", "Error opening link: " + e.getMessage());
            Toast.makeText(this, "Failed to open link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a one-off view animation on the card. A null card is skipped silently.
     */
    private void applyCardAnimation(CardView card, int animResId) {
        if (card != null)
            card.startAnimation(AnimationUtils.loadAnimation(this, animResId));
    }

    /**
     * Sets the notification text and the visibility of every card from appControlPref. A key that
     * was never written defaults to visible. A key written as false by getAppControlDetails,
     * including a node missing on the server, hides its card.
     */
    private void setEnabledCards() {
        // The fallback text matches the default that getAppControlDetails writes when the
        // publicNotification node is missing.
        publicNotificationTv.setText(appControlPref.getString("publicNotification", "No Notification for you!"));
        setCardVisibility(pubgCard, "enablePubgCard");
        setCardVisibility(freefireCard, "enableFreefireCard");
        setCardVisibility(codCard, "enableCallOfDutyCard");
        setCardVisibility(loneWolfCard, "enableLoneWolfCard");
        setCardVisibility(proGunsCard, "enableProGunsCard");
        setCardVisibility(lowEntryCard, "enableLowEntryCard");
        setCardVisibility(highEntryCard, "enableHighEntryCard");
        setCardVisibility(nightModeCard, "enableNightModeCard");
        setCardVisibility(freeMatchCard, "enableFreeMatchCard");
        setCardVisibility(privateLoneWolfCard, "enablePrivateLoneWolfCard");
        setCardVisibility(privateClashSquadCard, "enablePrivateClashSquadCard");
        setCardVisibility(minesCard, "enableMinesCard");
        // rouletteCard is controlled by the enableDragonTowerCard key, and squadMatchCard by
        // enableTicTacToeCard, not by keys named after the fields.
        setCardVisibility(rouletteCard, "enableDragonTowerCard");
        setCardVisibility(triviaCard, "enableTriviaCard");
        setCardVisibility(brainTeaserCard, "enableBrainTeaserCard");
        setCardVisibility(squadMatchCard, "enableTicTacToeCard");
        setCardVisibility(duoMatchCard, "enableDuoMatchCard");
    }

    /**
     * A missing key counts as true, so the card is VISIBLE. A false value gives GONE, which
     * removes the card from layout instead of leaving a blank space.
     */
    private void setCardVisibility(CardView card, String key) {
        if (card != null)
            card.setVisibility(appControlPref.getBoolean(key, true) ? View.VISIBLE : View.GONE);
    }

    /**
     * Public methods taking a View match the signature Android requires for android:onClick
     * handlers declared in a layout.
     */
    public void gotoPubgTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_PubgTournament.class);
    }

    public void gotoFreefireTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_FreefireTournament.class);
    }

    public void gotoCodTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_CodTournament.class);
    }

    public void gotoLoneWolfTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_LoneWolfTournament.class);
    }

    public void gotoProGunsTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_ProGunsTournament.class);
    }

    public void gotoLowEntryTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_LowEntryTournament.class);
    }

    public void gotoHighEntryTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_HighEntryTournament.class);
    }

    public void gotoNightModeTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_NightModeTournament.class);
    }

    public void gotoFreeMatchTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_FreeMatchTournament.class);
    }

    public void gotoPrivateLoneWolfTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_PrivateLoneWolfTournament.class);
    }

    public void gotoPrivateClashSquadTournament(View view) {
        showInterstitialAdOrStartActivity(MainActivity_PrivateClashSquadTournament.class);
    }

    /**************************  MINI GAMES  ***************************/

    public void gotoMinesTournament(View view) {

        showInterstitialAdOrStartActivity(MainActivity_MinesTournament.class);
    }

    /**
     * The roulette card opens MainActivity_DragonTower, in line with its dragonTower AppControl
     * nodes.
     */
    public void gotoRouletteTournament(View view) {

        showInterstitialAdOrStartActivity(MainActivity_DragonTower.class);
    }

    /**
     * The trivia, brain teaser and duo match handlers all open MainActivity_QuizTournament.
     */
    public void gotoTriviaTournament(View view) {

        showInterstitialAdOrStartActivity(MainActivity_QuizTournament.class);
    }

    public void gotoBrainTeaserTournament(View view) {

        showInterstitialAdOrStartActivity(MainActivity_QuizTournament.class);
    }

    /**
     * The squad match card opens BetSelectionActivity.
     */
    public void gotoSquadMatchTournament(View view) {

        showInterstitialAdOrStartActivity(BetSelectionActivity.class);
    }

    public void gotoDuoMatchTournament(View view) {

        showInterstitialAdOrStartActivity(MainActivity_QuizTournament.class);
    }

    /**
     * Navigation goes through at most one interstitial. AdMob is tried first, then StartApp, then
     * a direct start. For example, with AdMob enabled but no ad loaded, startAppAd is still null
     * because onCreate skipped StartApp, so the direct start runs.
     */
    private void showInterstitialAdOrStartActivity(Class<?> activityClass) {
        if (adsPref.getBoolean("admobEnabled",false) && mInterstitialAd != null) {
            // The callback is set on each tap before show(), so the target class captured here is
            // the one opened after this ad.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // The target activity starts only after the user closes the ad, not while it
                    // is on screen.
                    startActivity(new Intent(HomeActivity.this, activityClass));
                    // After clearing, later taps in this instance fall through to the other
                    // branches, because onCreate is the only place in this class that loads an
                    // interstitial.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mInterstitialAd = null;
                    startActivity(new Intent(HomeActivity.this, activityClass));
                }
            });
            mInterstitialAd.show(HomeActivity.this);
        }
        else if (adsPref.getBoolean("startappEnabled",false) && startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    // adHidden and adNotDisplayed both start the target, so the user is forwarded
                    // whether or not the ad appeared. The other two callbacks are deliberately
                    // left empty.
                    startActivity(new Intent(HomeActivity.this, activityClass));
                }

                @Override
                public void adDisplayed(Ad ad) {}

                @Override
                public void adClicked(Ad ad) {}

                @Override
                public void adNotDisplayed(Ad ad) {
                    startActivity(new Intent(HomeActivity.this, activityClass));
                }
            });
        }
        else {
            // Reached when neither network is enabled, or when the enabled network has no ad
            // ready.
            startActivity(new Intent(HomeActivity.this, activityClass));
        }
    }

    /**
     * Keeps a persistent listener on AppControl that copies settings and card flags into
     * appControlPref on every change and then refreshes card visibility. The listener is stored so
     * onDestroy can remove it.
     */
    private void getAppControlDetails() {
        DatabaseReference appControlRef = FirebaseDatabase.getInstance().getReference("AppControl");
        appControlListener = appControlRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Defaults for missing nodes: strings become empty (publicNotification uses its
                // own text), integers become 0, and booleans become false.
                SharedPreferences.Editor appControlPrefEditor = appControlPref.edit();
                appControlPrefEditor.putString("adminContact", dataSnapshot.child("adminContact").getValue() != null ? dataSnapshot.child("adminContact").getValue().toString() : "");
                appControlPrefEditor.putString("publicNotification", dataSnapshot.child("publicNotification").getValue() != null ? dataSnapshot.child("publicNotification").getValue().toString() : "No Notification for you!");
                appControlPrefEditor.putString("privacyPolicyWebLink", dataSnapshot.child("privacyPolicyWebLink").getValue() != null ? dataSnapshot.child("privacyPolicyWebLink").getValue().toString() : "");
                // Numeric nodes arrive as Long, so toString then parseInt turns a stored value of
                // 50 into the int 50.
                appControlPrefEditor.putInt("signupBonus", dataSnapshot.child("signupBonus").getValue() != null ? Integer.parseInt(dataSnapshot.child("signupBonus").getValue().toString()) : 0);
                appControlPrefEditor.putInt("referralBonus", dataSnapshot.child("referralBonus").getValue() != null ? Integer.parseInt(dataSnapshot.child("referralBonus").getValue().toString()) : 0);
                appControlPrefEditor.putInt("minimumWithdrawal", dataSnapshot.child("minimumWithdrawal").getValue() != null ? Integer.parseInt(dataSnapshot.child("minimumWithdrawal").getValue().toString()) : 0);
                appControlPrefEditor.putInt("minimumCoinSharingLimit", dataSnapshot.child("minimumCoinSharingLimit").getValue() != null ? Integer.parseInt(dataSnapshot.child("minimumCoinSharingLimit").getValue().toString()) : 0);
                appControlPrefEditor.putString("oneSignalAppId", dataSnapshot.child("oneSignalAppId").getValue() != null ? dataSnapshot.child("oneSignalAppId").getValue().toString() : "");
                appControlPrefEditor.putString("youtubeChannelLink", dataSnapshot.child("youtubeChannelLink").getValue() != null ? dataSnapshot.child("youtubeChannelLink").getValue().toString() : "");
                appControlPrefEditor.putString("appLink", dataSnapshot.child("appLink").getValue() != null ? dataSnapshot.child("appLink").getValue().toString() : "");
                appControlPrefEditor.putString("referMessage", dataSnapshot.child("referMessage").getValue() != null ? dataSnapshot.child("referMessage").getValue().toString() : "");
                appControlPrefEditor.putString("termsConditionsWebLink", dataSnapshot.child("termsConditionsWebLink").getValue() != null ? dataSnapshot.child("termsConditionsWebLink").getValue().toString() : "");
                // parseBoolean returns true only for the text "true" in any case. Stored booleans
                // stringify to "true" or "false", and any other value becomes false.
                appControlPrefEditor.putBoolean("paymentIdSystemEnable", dataSnapshot.child("paymentIdSystemEnable").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("paymentIdSystemEnable").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("topUpEnable", dataSnapshot.child("topUpEnable").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("topUpEnable").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enablePubgCard", dataSnapshot.child("enablePubgCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enablePubgCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableFreefireCard", dataSnapshot.child("enableFreefireCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableFreefireCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableCallOfDutyCard", dataSnapshot.child("enableCallOfDutyCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableCallOfDutyCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableLoneWolfCard", dataSnapshot.child("enableLoneWolfCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableLoneWolfCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableProGunsCard", dataSnapshot.child("enableProGunsCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableProGunsCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableLowEntryCard", dataSnapshot.child("enableLowEntryCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableLowEntryCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableHighEntryCard", dataSnapshot.child("enableHighEntryCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableHighEntryCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableNightModeCard", dataSnapshot.child("enableNightModeCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableNightModeCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableFreeMatchCard", dataSnapshot.child("enableFreeMatchCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableFreeMatchCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enablePrivateLoneWolfCard", dataSnapshot.child("enablePrivateLoneWolfCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enablePrivateLoneWolfCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enablePrivateClashSquadCard", dataSnapshot.child("enablePrivateClashSquadCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enablePrivateClashSquadCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableMinesCard", dataSnapshot.child("enableMinesCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableMinesCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableDragonTowerCard", dataSnapshot.child("enableDragonTowerCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableDragonTowerCard").getValue().toString()) : false);
                // The trivia and brain teaser flags are read from the triviaCardEnabled and
                // brainTeaserCardEnabled nodes, but cached under the enable*Card keys that
                // setEnabledCards reads.
                appControlPrefEditor.putBoolean("enableTriviaCard", dataSnapshot.child("triviaCardEnabled").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("triviaCardEnabled").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableBrainTeaserCard", dataSnapshot.child("brainTeaserCardEnabled").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("brainTeaserCardEnabled").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableTicTacToeCard", dataSnapshot.child("enableTicTacToeCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableTicTacToeCard").getValue().toString()) : false);
                appControlPrefEditor.putBoolean("enableDuoMatchCard", dataSnapshot.child("enableDuoMatchCard").getValue() != null ? Boolean.parseBoolean(dataSnapshot.child("enableDuoMatchCard").getValue().toString()) : false);
                appControlPrefEditor.apply();
                appControlPrefEditor.commit();

                // Runs after the edits so the cards reflect the values just written. This can make
                // visible a card that the setCardDetails overload had hidden.
                setEnabledCards();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a read error the cache keeps its previous values and the cards keep their
                // current visibility.
                Toast.makeText(HomeActivity.this, "Something went wrong -- AppControl Details Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Attaches a persistent AppControl listener that, on each change, refreshes every card through
     * the overload and caches the card titles. It is public and called from both onCreate and
     * onResume.
     */
    public void setCardDetails(){
        DatabaseReference appControlRef = FirebaseDatabase.getInstance().getReference("AppControl");

        // Removing the previous listener first means repeated resumes do not pile up listeners
        // that each trigger seventeen reads.
        if (cardDetailsListener != null) appControlRef.removeEventListener(cardDetailsListener);
        cardDetailsListener = appControlRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each overload call starts its own single-value read of AppControl, even though
                // this snapshot already holds the same data.
                setCardDetails(pubgCard,pubgCardTitleTextView,pubgCardImageView,"pubgCardTitle","pubgCardImageLink","PUBG");
                setCardDetails(freefireCard,freefireCardTitleTextView,freefireCardImageView,"freefireCardTitle","freefireCardImageLink","Free Fire");
                setCardDetails(codCard,codCardTitleTextView,codCardImageView,"codCardTitle","codCardImageLink","COD");
                setCardDetails(loneWolfCard,loneWolfCardTitleTextView,loneWolfCardImageView,"loneWolfCardTitle","loneWolfCardImageLink","Lone Wolf");
                setCardDetails(proGunsCard,proGunsCardTitleTextView,proGunsCardImageView,"proGunsCardTitle","proGunsCardImageLink","Pro Guns");
                setCardDetails(lowEntryCard,lowEntryCardTitleTextView,lowEntryCardImageView,"lowEntryCardTitle","lowEntryCardImageLink","Low Entry");
                setCardDetails(highEntryCard,highEntryCardTitleTextView,highEntryCardImageView,"highEntryCardTitle","highEntryCardImageLink","High Entry");
                setCardDetails(nightModeCard,nightModeCardTitleTextView,nightModeCardImageView,"nightModeCardTitle","nightModeCardImageLink","Night Mode");
                setCardDetails(freeMatchCard,freeMatchCardTitleTextView,freeMatchCardImageView,"freeMatchCardTitle","freeMatchCardImageLink","Free Match");
                setCardDetails(privateLoneWolfCard,privateLoneWolfCardTitleTextView,privateLoneWolfCardImageView,"privateLoneWolfCardTitle","privateLoneWolfCardImageLink","Private Lone Wolf");
                setCardDetails(privateClashSquadCard,privateClashSquadCardTitleTextView,privateClashSquadCardImageView,"privateClashSquadCardTitle","privateClashSquadCardImageLink","Private Clash Squad");
                setCardDetails(minesCard,minesCardTitleTextView,minesCardImageView,"minesCardTitle","minesCardImageLink","Mines");
                setCardDetails(rouletteCard,rouletteCardTitleTextView,rouletteCardImageView,"dragonTowerCardTitle","dragonTowerCardImageLink","Dragon Tower");
                setCardDetails(triviaCard,triviaCardTitleTextView,triviaCardImageView,"triviaCardTitle","triviaCardImageLink","Trivia");
                setCardDetails(brainTeaserCard,brainTeaserCardTitleTextView,brainTeaserCardImageView,"brainTeaserCardTitle","brainTeaserCardImageLink","Brain Teaser");
                setCardDetails(squadMatchCard,squadMatchCardTitleTextView,squadMatchCardImageView,"ticTacToeCardTitle","ticTacToeCardImageLink","Tic Tac Toe");
                setCardDetails(duoMatchCard,duoMatchCardTitleTextView,duoMatchCardImageView,"duoMatchCardTitle","duoMatchCardImageLink","Duo Match");

                // Caches the titles using the same fallback strings that the overload shows when a
                // node is missing.
                SharedPreferences.Editor appControlPrefEditor = appControlPref.edit();

                appControlPrefEditor.putString("pubgCardTitle", snapshot.child("pubgCardTitle").getValue() != null ? snapshot.child("pubgCardTitle").getValue().toString() : "PUBG");
                appControlPrefEditor.putString("freefireCardTitle", snapshot.child("freefireCardTitle").getValue() != null ? snapshot.child("freefireCardTitle").getValue().toString() : "Free Fire");
                appControlPrefEditor.putString("codCardTitle", snapshot.child("codCardTitle").getValue() != null ? snapshot.child("codCardTitle").getValue().toString() : "COD");
                appControlPrefEditor.putString("loneWolfCardTitle", snapshot.child("loneWolfCardTitle").getValue() != null ? snapshot.child("loneWolfCardTitle").getValue().toString() : "Lone Wolf");
                appControlPrefEditor.putString("proGunsCardTitle", snapshot.child("proGunsCardTitle").getValue() != null ? snapshot.child("proGunsCardTitle").getValue().toString() : "Pro Guns");
                appControlPrefEditor.putString("lowEntryCardTitle", snapshot.child("lowEntryCardTitle").getValue() != null ? snapshot.child("lowEntryCardTitle").getValue().toString() : "Low Entry");
                appControlPrefEditor.putString("highEntryCardTitle", snapshot.child("highEntryCardTitle").getValue() != null ? snapshot.child("highEntryCardTitle").getValue().toString() : "High Entry");
                appControlPrefEditor.putString("nightModeCardTitle", snapshot.child("nightModeCardTitle").getValue() != null ? snapshot.child("nightModeCardTitle").getValue().toString() : "Night Mode");
                appControlPrefEditor.putString("freeMatchCardTitle", snapshot.child("freeMatchCardTitle").getValue() != null ? snapshot.child("freeMatchCardTitle").getValue().toString() : "Free Match");
                appControlPrefEditor.putString("privateLoneWolfCardTitle", snapshot.child("privateLoneWolfCardTitle").getValue() != null ? snapshot.child("privateLoneWolfCardTitle").getValue().toString() : "Private Lone Wolf");
                appControlPrefEditor.putString("privateClashSquadCardTitle", snapshot.child("privateClashSquadCardTitle").getValue() != null ? snapshot.child("privateClashSquadCardTitle").getValue().toString() : "Private Clash Squad");
                appControlPrefEditor.putString("minesCardTitle", snapshot.child("minesCardTitle").getValue() != null ? snapshot.child("minesCardTitle").getValue().toString() : "Mines");
                appControlPrefEditor.putString("dragonTowerCardTitle", snapshot.child("dragonTowerCardTitle").getValue() != null ? snapshot.child("dragonTowerCardTitle").getValue().toString() : "Dragon Tower");
                appControlPrefEditor.putString("triviaCardTitle", snapshot.child("triviaCardTitle").getValue() != null ? snapshot.child("triviaCardTitle").getValue().toString() : "Trivia");
                appControlPrefEditor.putString("brainTeaserCardTitle", snapshot.child("brainTeaserCardTitle").getValue() != null ? snapshot.child("brainTeaserCardTitle").getValue().toString() : "Brain Teaser");
                appControlPrefEditor.putString("ticTacToeCardTitle", snapshot.child("ticTacToeCardTitle").getValue() != null ? snapshot.child("ticTacToeCardTitle").getValue().toString() : "Tic Tac Toe");
                appControlPrefEditor.putString("duoMatchCardTitle", snapshot.child("duoMatchCardTitle").getValue() != null ? snapshot.child("duoMatchCardTitle").getValue().toString() : "Duo Match");

                appControlPrefEditor.apply();
                appControlPrefEditor.commit();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(HomeActivity.this, "Failed to load card details: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads AppControl once. If both the title and image nodes exist, it sets the title and loads
     * the image with Picasso. Otherwise it shows the fallback title and hides the card.
     */
    private void setCardDetails(CardView card, TextView titleTextView, ImageView imageView, String titleNode, String imageNode, String titleText) {
        DatabaseReference appControlRef = FirebaseDatabase.getInstance().getReference("AppControl");

        appControlRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both nodes must be present. For example, a card with a title but no image link
                // gets the fallback title and is set to GONE.
                if (snapshot.child(titleNode).getValue() != null && snapshot.child(imageNode).getValue() != null){
                    titleTextView.setText(snapshot.child(titleNode).getValue().toString());
                    // Picasso shows the loading placeholder while downloading and the error
                    // drawable if the link fails.
                    Picasso.get().load(snapshot.child(imageNode).getValue().toString()).error(R.drawable.image_error).placeholder(R.drawable.image_loading_gif).into(imageView);
                } else {
                    titleTextView.setText(titleText);
                    // Hiding here can later be undone by setEnabledCards, which sets visibility
                    // from the cached enable flag.
                    if (card!=null)
                    card.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(HomeActivity.this, "Failed to load card details: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces the default back behaviour with a confirmation dialog. Confirming closes the app,
     * while No or tapping outside keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        Dialog confirmationDialog = new Dialog(this);
        // A transparent window background lets the rounded layout show without the default dialog
        // frame.
        confirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must be called before setContentView, because Android rejects window
        // features once content has been added.
        confirmationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setCancelable(true);
        confirmationDialog.setContentView(R.layout.confirmation_dialog_layout);

        TextView confirmationTitleTv = confirmationDialog.findViewById(R.id.titleTv_confirmationDialog);
        TextView confirmationQuestionTv = confirmationDialog.findViewById(R.id.questionTv_confirmationDialog);

        confirmationTitleTv.setText("Exit App?");
        confirmationQuestionTv.setText("Are you sure you want to close the app.");

        Chip yesBtn = confirmationDialog.findViewById(R.id.yesBtnChip_confirmationDialog);
        Chip noBtn = confirmationDialog.findViewById(R.id.noBtnChip_confirmationDialog);

        noBtn.setOnClickListener(view -> confirmationDialog.dismiss());

        yesBtn.setOnClickListener(view -> {
            confirmationDialog.dismiss();
            // finishAffinity finishes this activity and every activity below it in the task that
            // shares its affinity, so the whole app closes rather than returning to an earlier
            // screen.
            finishAffinity();
        });

        confirmationDialog.show();
    }

    /**
     * Re-attaches the card-details listener each time the screen returns, and runs the
     * connectivity check only when onStart did not just run it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setCardDetails();

        // Trace: onStart sets the flag and checks, then onResume sees true, skips the check and
        // clears the flag. A resume without a preceding onStart sees false and checks.
        if (!checkedOnStart && !CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
        // Clearing the flag makes the next resume perform its own check unless onStart runs again
        // first.
        checkedOnStart = false;
    }

    /**
     * Detaches both persistent AppControl listeners so they stop writing prefs and touching this
     * activity's views once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A fresh reference to the same AppControl path is enough to remove listeners that were
        // added through other references to that path.
        DatabaseReference appControlRef = FirebaseDatabase.getInstance().getReference("AppControl");
        if (appControlListener != null) appControlRef.removeEventListener(appControlListener);
        if (cardDetailsListener != null) appControlRef.removeEventListener(cardDetailsListener);
        super.onDestroy();
    }

    /**
     * Checks connectivity and opens InternetErrorActivity when offline, then sets the flag so the
     * immediately following onResume does not repeat the check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set before the check, so it is true even when this check fails and opens the
        // error screen.
        checkedOnStart = true;

        // onResume skips its connectivity check after this one.
        if (!CheckInternetConnection.check(this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }
}
