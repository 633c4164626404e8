/*
 * Shows the ongoing ProGuns matches stored under the OnGoingMatches_ProGuns node of the Firebase
 * Realtime Database, with banner ads and a card title taken from saved preferences. onCreateView
 * binds the views and sets the title. onViewCreated then attaches a root listener that switches
 * between the progress bar, the list and the empty layout, and starts a FirebaseUI adapter fed by
 * a matchDate-ordered query on that node. onDestroyView detaches both, so no callbacks reach views
 * that are gone. onStart and onResume share the checkedOnStart flag so connectivity is checked
 * once each time the screen returns, opening InternetErrorActivity when the device is offline.
 */
package com.draravex.esports786.Fragments;

import static android.content.Context.MODE_PRIVATE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.OnGoingMatchesListAdapter_proguns;
import com.draravex.esports786.AdsControl;
import com.draravex.esports786.DataHolder.OnGoingMatchesDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.startapp.sdk.ads.banner.Banner;

public class OngoingFragment_proguns extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayout notFoundLayout;
    FirebaseDatabase firebaseDatabase;
    SharedPreferences appControlPref;
    OnGoingMatchesListAdapter_proguns onGoingMatchesListAdapterProguns;
    TextView onGoingMatchesTitle;
    ValueEventListener rootListener;
    /**
     * Set to true by onStart and read and cleared by the next onResume, so a start followed by a
     * resume makes one connectivity check, not two.
     */
    boolean checkedOnStart;

    public OngoingFragment_proguns() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_ongoing_proguns, container, false);

        //============Showing Ads=================================
        AdView admobBannerAd = view.findViewById(R.id.admobBannerAdView);
        Banner startappBannerAD = view.findViewById(R.id.startappBannerAd);
        AdsControl.showBannerAds(getActivity(),admobBannerAd,startappBannerAD);

        recyclerView=view.findViewById(R.id.recyclerView_ongoingFragment);
        progressBar=view.findViewById(R.id.progressBar_ongoingFragment);
        notFoundLayout=view.findViewById(R.id.notFoundLayout_ongoingFragment);
        firebaseDatabase=FirebaseDatabase.getInstance();
        appControlPref=getActivity().getSharedPreferences("appControlPref",MODE_PRIVATE);
        onGoingMatchesTitle=view.findViewById(R.id.onGoingMatchesTitle);
        // Falls back to "OnGoing Matches" when no proGunsCardTitle value has been stored in
        // appControlPref.
        onGoingMatchesTitle.setText(appControlPref.getString("proGunsCardTitle","OnGoing Matches"));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached at the database root, so it fires once with the first snapshot and again on any
        // change anywhere in the database. Each time it re-decides visibility only from whether
        // OnGoingMatches_ProGuns exists. Both branches hide the progress bar, so the bar shows
        // only until the first snapshot.
        rootListener = firebaseDatabase.getReference().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.child("OnGoingMatches_ProGuns").exists()){
                    progressBar.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }else{
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read only shows a toast; the progress bar stays visible because
                // neither visibility branch ran.
                Toast.makeText(getActivity(), "Something went wrong -- Ongoing Matches Error", Toast.LENGTH_SHORT).show();
            }
        });

        try{
            Query query = firebaseDatabase.getReference("OnGoingMatches_ProGuns").orderByChild("matchDate");
            FirebaseRecyclerOptions<OnGoingMatchesDataHolder> firebaseRecyclerOptions = new FirebaseRecyclerOptions.Builder<OnGoingMatchesDataHolder>()
                    .setQuery(query, OnGoingMatchesDataHolder.class)
                    .build();

            onGoingMatchesListAdapterProguns = new OnGoingMatchesListAdapter_proguns(firebaseRecyclerOptions);


            // Reverse layout with stack-from-end puts the last item of the ascending matchDate
            // order at the top, so dates ordered A, B, C are listed as C, B, A.
            LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
                 recyclerView.setLayoutManager(linearLayoutManager);

            recyclerView.setAdapter(onGoingMatchesListAdapterProguns);
            // The adapter fills the list only after startListening; onDestroyView makes the
            // matching stopListening call.
            onGoingMatchesListAdapterProguns.startListening();

        } catch(Exception e){
            // Any exception while building the options, layout manager or adapter is reported as a
            // toast, and the list stays empty.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The checks cover the case where the try block threw before the adapter was created,
        // leaving that field null.
        if (rootListener != null) {
            firebaseDatabase.getReference().removeEventListener(rootListener);
            // Clearing the field means a repeated teardown does not remove the listener again.
            rootListener = null;
        }
        if (onGoingMatchesListAdapterProguns != null) {
            onGoingMatchesListAdapterProguns.stopListening();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;
        if(!CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // First display: onStart checks and sets the flag, then onResume sees true and skips. A
        // resume without a new start (the fragment was paused but not stopped) sees false, so it
        // runs the check itself.
        if(!checkedOnStart && !CheckInternetConnection.check(getActivity())){
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }
}
