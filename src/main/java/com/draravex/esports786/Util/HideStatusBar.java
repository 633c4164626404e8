package com.draravex.esports786.Util;

import android.view.View;

/**
 * Puts the window of the given view into sticky immersive mode: status and navigation bars are
 * hidden until the user swipes from an edge.
 */
public class HideStatusBar {

    public static void hideStatusAndNavigationBar(View view) {
        // A null view is ignored rather than failing.
        if (view == null) {
            return;
        }
        // The LAYOUT_ flags lay content out behind the bars, so it does not jump when they
        // reappear.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
