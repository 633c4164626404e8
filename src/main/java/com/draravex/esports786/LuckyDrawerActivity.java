/*
 * Builds a lucky-draw screen whose three tabs stay in sync with a swipeable pager, plus a back
 * button and a fixed banner message; onCreate inflates the layout and looks up the views before
 * anything uses them.
 */
package com.draravex.esports786;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.draravex.esports786.Adapters.LuckyDrawPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class LuckyDrawerActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView backButton;
    private TextView notificationTextView;
    /**
     * Indexed by pager position, so the adapter must supply at most three pages.
     */
    private final String[] tabTitles = {"Upcoming", "Ongoing", "Completed"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_drawer);

        // Must run first, since the later steps dereference these fields.
        initViews();
        setupViewPager();
        handleListeners();
        loadNotification();
    }

    private void initViews() {
        backButton = findViewById(R.id.backButton);
        notificationTextView = findViewById(R.id.notificationTextView);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
    }

    private void setupViewPager() {
        LuckyDrawPagerAdapter adapter = new LuckyDrawPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Keeps one neighbouring page on each side built while it is off screen.
        viewPager.setOffscreenPageLimit(1);

        // attach() links tab taps and swipes both ways and creates one tab per adapter page.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabTitles[position]);
        }).attach();
    }

    private void handleListeners() {
        backButton.setOnClickListener(v -> onBackPressed());
    }

    private void loadNotification() {
        // Setting a default message
        String notification = "New Lucky Draw Available!";
        // The text is constant; no source is queried.
        notificationTextView.setText(notification);
    }
}
