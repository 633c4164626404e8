/*
 * Picks one banner provider from flags in "adsPref", shows its view, hides the other view and
 * loads an ad. AdMob wins when "admobEnabled" is set. StartApp is used only when AdMob is off and
 * "startappEnabled" is set. With neither flag set, both views are left as they are.
 */
package com.draravex.esports786;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppSDK;

public class AdsControl {

    public static void showBannerAds(Context context, AdView admobBannerAdView, Banner startappBannerAdView){
        SharedPreferences adsPref = context.getSharedPreferences("adsPref", Context.MODE_PRIVATE);

        boolean admobEnabled = adsPref.getBoolean("admobEnabled",false);
        boolean startappEnabled = adsPref.getBoolean("startappEnabled",false);

        // The view switch and the ad request wait for MobileAds initialization, so they happen
        // only inside its completion callback.
        if (admobEnabled){
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    startappBannerAdView.setVisibility(View.GONE);
                    admobBannerAdView.setVisibility(View.VISIBLE);
                    // Both callbacks only call the base class, so a failed AdMob load does not
                    // fall back to StartApp.
                    admobBannerAdView.setAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    admobBannerAdView.loadAd(adRequest);
                }
            });
        } else if (startappEnabled){
            // The StartApp app ID comes from preferences, with a fixed default string when none is
            // stored.
            String startAppId = adsPref.getString("startAppId","YOUR_STARTAPP_APP_ID");
            StartAppSDK.init(context, startAppId);
            // Test ads are turned off, so StartApp serves regular ads.
            StartAppSDK.setTestAdsEnabled(false);
            admobBannerAdView.setVisibility(View.GONE);
            startappBannerAdView.setVisibility(View.VISIBLE);
            startappBannerAdView.loadAd();
        }
    }


}
