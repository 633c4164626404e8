/*
 * Shows an upcoming-match list for two modes, solo and duo, in a child container under a title
 * taken from shared preferences. onCreateView binds both chips and the title, sets the title, then
 * commits the solo list via setDefaultFragment. onViewCreated gives each chip a handler that flips
 * the selection and sends a new list to loadFragment. The default commit skips the child back
 * stack, while chip swaps are pushed onto it. A checkedOnStart flag shared by onStart and onResume
 * limits the connection check to one run per appearance, and a failed check opens
 * InternetErrorActivity.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.google.android.material.chip.Chip;

public class UpcomingFragment_lonewolf extends Fragment {

    /**
     * Only two mode chips exist here, and the handlers and setDefaultFragment toggle just these.
     */
    Chip soloChipBtn,duoChipBtn;
    Fragment fragment;
    SharedPreferences appControlPref;
    TextView upComingMatchsTitle;
    /**
     * Set by onStart, then read and cleared by onResume.
     */
    boolean checkedOnStart;

    public UpcomingFragment_lonewolf() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated unattached, because the fragment manager adds the returned view to container.
        View view=inflater.inflate(R.layout.fragment_upcoming_lonewolf, container, false);

        soloChipBtn=view.findViewById(R.id.soloBtnChip_upcomingFragment);
        duoChipBtn=view.findViewById(R.id.duoBtnChip_upcomingFragment);
        upComingMatchsTitle=view.findViewById(R.id.upComingMatchesTitle);
        appControlPref=getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);

        // The fallback here is "Upcoming Matches" when "loneWolfCardTitle" is absent.
        upComingMatchsTitle.setText(appControlPref.getString("loneWolfCardTitle","Upcoming Matches"));

        // Runs after the title is set and before the view is returned, resetting the list to Solo
        // each time the view is created.
        setDefaultFragment();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        soloChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting one chip and clearing the other keeps exactly one selected.
                soloChipBtn.setSelected(true);
                duoChipBtn.setSelected(false);

                fragment=new SoloUpcomingFragment_LoneWolf();
                loadFragment(fragment);

            }
        });

        duoChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soloChipBtn.setSelected(false);
                duoChipBtn.setSelected(true);

                // A new instance is built on each tap, so switching back and forth keeps adding
                // child back stack entries.
                fragment=new DuoUpcomingFragment_LoneWolf();
                loadFragment(fragment);

            }
        });

    }

    private void setDefaultFragment() {

        soloChipBtn.setSelected(true);
        duoChipBtn.setSelected(false);

        fragment=new SoloUpcomingFragment_LoneWolf();
        // No addToBackStack, so popping the child back stack can return to this Solo list but not
        // past it.
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayout_upcomingFragment, fragment).commit();

    }

    public void  loadFragment(Fragment fragment){

        // Each call adds an entry to this fragment's child back stack.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout_upcomingFragment, fragment);
        // With a null name, each pop undoes one swap. For example, tapping Duo and then Solo takes
        // two pops to reach the default.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;

        // onResume skips its check after this one, so the check runs once when the fragment first
        // appears.
        if(!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when onStart has just run the check. After a resume with no restart, the check
        // runs here instead.
        if(!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }

        // Cleared every time, so the next resume that follows only a pause performs the check.
        checkedOnStart = false;
    }
}
