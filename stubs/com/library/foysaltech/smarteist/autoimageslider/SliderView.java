// Stand-in for the SmartEist auto image slider (not served here): a FrameLayout showing the adapter's page for the
// current position; while auto-cycling it moves to the next page (wrapping round) every few seconds.
package com.library.foysaltech.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Each move builds a fresh page view to replace its single child, and only the posted runnable
 * advances it; unlike the library's pager, it has no swiping, indicator or slide animation.
 */
public class SliderView extends FrameLayout {
    private static final long SCROLL_TIME_MS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = this::showNext;
    private SliderViewAdapter<?> adapter;
    private int position;
    private boolean autoCycle;

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        adapter = sliderAdapter;
        position = 0;
        showPage();
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (!autoCycle) handler.removeCallbacks(next);
    }

    public void startAutoCycle() {
        autoCycle = true;
        schedule();
    }

    private void showPage() {
        removeAllViews();
        if (adapter != null && adapter.getCount() > 0) {
            addView(adapter.createPage(this, position));
        }
    }

    private void showNext() {
        if (adapter != null && adapter.getCount() > 1) {
            position = (position + 1) % adapter.getCount();
            showPage();
        }
        schedule();
    }

    private void schedule() {
        handler.removeCallbacks(next);
        if (autoCycle && isAttachedToWindow()) handler.postDelayed(next, SCROLL_TIME_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
