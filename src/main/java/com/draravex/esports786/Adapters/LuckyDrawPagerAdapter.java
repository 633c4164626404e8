/*
 * Supplies the three pages of a ViewPager2 lucky-draw screen, creating a new upcoming, ongoing or
 * completed draw fragment for each page index the pager asks for.
 */
package com.draravex.esports786.Adapters;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.draravex.esports786.Fragments.CompletedDrawFragment;
import com.draravex.esports786.Fragments.OngoingDrawFragment;
import com.draravex.esports786.Fragments.UpcomingDrawFragment;

public class LuckyDrawPagerAdapter extends FragmentStateAdapter {


    public LuckyDrawPagerAdapter(@NonNull AppCompatActivity fc) {
        super(fc);
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {


        // Positions 0, 1 and 2 map to upcoming, ongoing and completed draws, and any other index
        // falls back to the upcoming page.
        switch (position){
            case 0:
                return new UpcomingDrawFragment();
            case 1:
                return new OngoingDrawFragment();
            case 2:
                return new CompletedDrawFragment();
            default:
                return new UpcomingDrawFragment();
        }

    }

    @Override
    public int getItemCount() {
        // Matches the three cases handled in createFragment.
        return 3;
    }

}
