// Stand-in for the Start.io (StartApp) SDK (not served here): a full-screen ad that is never filled: isReady() is false and
// showAd reports adNotDisplayed on the main thread.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    /**
     * Always false, unlike the real SDK once loaded.
     */
    public boolean isReady() {
        return false;
    }

    public void setVideoListener(VideoListener listener) {
        // No video is ever played, so it is never called.
    }

    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.adNotDisplayed(this));
        }
        return false;
    }
}
