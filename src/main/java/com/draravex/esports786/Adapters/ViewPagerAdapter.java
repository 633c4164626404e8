package com.draravex.esports786.Adapters;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.draravex.esports786.Fragments.StatsFragment;

/**
 * Pages the two Aviator tabs: "Stats" at 0 and "Chat" at 1. Chat has no screen yet, so its page
 * is empty.
 */
public class ViewPagerAdapter extends FragmentStateAdapter {

    /**
     * FragmentStateAdapter ties the page fragments to this activity's lifecycle.
     */
    public ViewPagerAdapter(@NonNull AppCompatActivity fc) {
        super(fc);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new StatsFragment();
        }
        // Any position other than 0, which is Chat, gets a plain Fragment with no view, so the
        // page is blank.
        return new Fragment();
    }

    @Override
    public int getItemCount() {
        // One page per tab title set in MainActivity_Aviator.
        return 2;
    }
}
