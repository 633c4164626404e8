/*
 * Puts a preference-driven title above a container whose upcoming-match list (solo, duo or squad)
 * follows the chip the user taps. onCreateView binds the three chips, shows the solo list through
 * setDefaultFragment, then reads the title. onViewCreated attaches click handlers that update the
 * chip selection and pass a new list to loadFragment. Every swap, the default included, goes
 * through loadFragment. onStart and onResume coordinate through checkedOnStart: one connection
 * check runs when the fragment appears, and another runs only when it resumes from a pause alone.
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

public class UpcomingFragment_freefire extends Fragment {


    /**
     * Bound in onCreateView before setDefaultFragment uses them. The handlers leave exactly one of
     * them selected.
     */
    Chip soloChipBtn,duoChipBtn,squadChipBtn;
    /**
     * Reassigned with a new instance on each tap. loadFragment's parameter of the same name
     * shadows it inside that method.
     */
    Fragment fragment;
    SharedPreferences appControlPref;
    TextView upComingMatchsTitle;
    /**
     * True only between onStart and the end of the following onResume.
     */
    boolean checkedOnStart;

    public UpcomingFragment_freefire() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // false keeps inflate from attaching the view; the fragment manager places it in
        // container.
        View view=inflater.inflate(R.layout.fragment_upcoming_freefire, container, false);

        soloChipBtn=view.findViewById(R.id.soloBtnChip_upcomingFragment);
        duoChipBtn=view.findViewById(R.id.duoBtnChip_upcomingFragment);
        squadChipBtn=view.findViewById(R.id.squadBtnChip_upcomingFragment);

        // Called on each view creation, so a recreated view starts from Solo regardless of the
        // previous choice.
        setDefaultFragment();

        // This is the same "appControlPref" file the other upcoming fragments read. getActivity()
        // must be non-null, which holds while attached.
        appControlPref=getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);
        upComingMatchsTitle=view.findViewById(R.id.upComingMatchesTitle);
        // Falls back to "UpComing Matches" when "freefireCardTitle" is absent.
        upComingMatchsTitle.setText(appControlPref.getString("freefireCardTitle","UpComing Matches"));

        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        soloChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View.setSelected changes only the chip it is called on, so each handler sets all
                // three explicitly.
                soloChipBtn.setSelected(true);
                duoChipBtn.setSelected(false);
                squadChipBtn.setSelected(false);

                // Tapping the chip that is already selected still builds and commits a new list.
                fragment=new SoloUpcomingFragment_FreeFire();
                loadFragment(fragment);


            }
        });

        duoChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soloChipBtn.setSelected(false);
                duoChipBtn.setSelected(true);
                squadChipBtn.setSelected(false);

                fragment=new DuoUpcomingFragment_FreeFire();
                loadFragment(fragment);

            }
        });

        squadChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soloChipBtn.setSelected(false);
                duoChipBtn.setSelected(false);
                squadChipBtn.setSelected(true);

                fragment=new SquadUpcomingFragment_FreeFire();
                loadFragment(fragment);

            }
        });

    }

    private void setDefaultFragment() {

        soloChipBtn.setSelected(true);
        duoChipBtn.setSelected(false);
        squadChipBtn.setSelected(false);

        fragment=new SoloUpcomingFragment_FreeFire();
        // Routing the default through loadFragment means it replaces the container exactly as a
        // chip tap does.
        loadFragment(fragment);

    }

    public void  loadFragment(Fragment fragment){

        // This uses this fragment's child fragment manager. Calls add no back stack entry, so the
        // shown list always matches the selected chip and Back leaves the screen.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout_upcomingFragment, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;

        // onResume skips its check after this one, so the check runs once when the fragment first
        // appears.
        if(!CheckInternetConnection.check(getActivity())){
            // Both the toast and the new activity happen only when CheckInternetConnection.check
            // returns false.
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs here only when the fragment resumes without being restarted.
        if(!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }

        // Cleared every time. For example, onStart checks and sets true, then onResume skips and
        // clears; a later resume that follows only a pause finds false and checks.
        checkedOnStart = false;
    }
}
