// Stand-in for the Start.io (StartApp) SDK (not served here): called when a rewarded video is watched to the end.
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}
