// Stand-in for the Start.io (StartApp) SDK (not served here): SDK set-up; nothing to set up without the ad servers.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    private StartAppSDK() {
    }

    /**
     * Ignores appId, unlike the real SDK.
     */
    public static void init(Context context, String appId) {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }
}
