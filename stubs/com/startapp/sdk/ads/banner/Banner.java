// Stand-in for the Start.io (StartApp) SDK (not served here): a banner slot layouts can hold; loads are never filled, so it stays empty.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
        // No ad is ever filled; the slot stays empty.
    }
}
