/*
 * Shows the LoneWolf matches stored under OnGoingMatches_LoneWolf, with banner ads and a title
 * from preferences. onViewCreated attaches a root-level listener that only switches between the
 * list and notFoundLayout, and a FirebaseUI adapter that streams the matches ordered by matchDate.
 * Unlike its sibling fragments, it holds no database field and calls
 * FirebaseDatabase.getInstance() at each use. onDestroyView detaches both sources. onStart and
 * onResume share checkedOnStart so that one connectivity check runs each time the screen comes
 * back, opening InternetErrorActivity when offline.
 */
package com.draravex.esports786.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.OnGoingMatchesListAdapter_lonewolf;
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

public class OngoingFragment_lonewolf extends Fragment {

    OnGoingMatchesListAdapter_lonewolf adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayout notFoundLayout;
    TextView onGoingMatchesTitle;
    /**
     * Holds the listener registered on the database root, so onDestroyView can remove that exact
     * instance.
     */
    private ValueEventListener rootListener;
    /**
     * True between onStart and the next onResume, which then knows the check has already happened.
     */
    boolean checkedOnStart;

    public OngoingFragment_lonewolf() {
        // Required empty public constructor
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ongoing_lonewolf, container, false);
        AdView admobBannerAd = rootView.findViewById(R.id.admobBannerAdView);
        Banner startappBannerAD = rootView.findViewById(R.id.startappBannerAd);
        // AdsControl is given both banner views and decides what each one displays.
        AdsControl.showBannerAds(getActivity(), admobBannerAd, startappBannerAD);

        recyclerView = rootView.findViewById(R.id.recyclerView_ongoingFragment);
        progressBar = rootView.findViewById(R.id.progressBar_ongoingFragment);
        notFoundLayout = rootView.findViewById(R.id.notFoundLayout_ongoingFragment);
        onGoingMatchesTitle = rootView.findViewById(R.id.onGoingMatchesTitle);

        SharedPreferences appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);
        // The preferences are read only for the title; without the loneWolfCardTitle key the text
        // is "LoneWolf Matches".
        onGoingMatchesTitle.setText(appControlPref.getString("loneWolfCardTitle", "LoneWolf Matches"));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // addValueEventListener returns the listener it was given, so rootListener holds the
        // registered instance. Because it sits on the root, any change anywhere in the database
        // triggers it.
        rootListener = FirebaseDatabase.getInstance().getReference().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A node with no children does not exist in the Realtime Database, so an empty
                // LoneWolf list shows notFoundLayout.
                if (snapshot.child("OnGoingMatches_LoneWolf").exists()) {
                    progressBar.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only the toast appears on error; the progress bar and the other views keep their
                // current visibility.
                Toast.makeText(getActivity(), "Something went wrong -- LoneWolf Matches Error", Toast.LENGTH_SHORT).show();
            }
        });

        //getting data from firebase for recyclerView
        try {
            // The list order comes from this matchDate query rather than from the adapter.
            Query query = FirebaseDatabase.getInstance().getReference("OnGoingMatches_LoneWolf").orderByChild("matchDate");

            FirebaseRecyclerOptions<OnGoingMatchesDataHolder> options = new FirebaseRecyclerOptions.Builder<OnGoingMatchesDataHolder>()
                    .setQuery(query, OnGoingMatchesDataHolder.class)
                    .build();

            adapter = new OnGoingMatchesListAdapter_lonewolf(options);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            // Reverse layout combined with stack-from-end puts the item that sorts last by
            // matchDate at the top of the screen.
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            // The adapter gets no rows until this call, and stopListening in onDestroyView undoes
            // it.
            adapter.startListening();
        } catch (Exception exception) {
            // Any exception from building the query, options or adapter is shown here, and the
            // list then has no data.
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootListener != null) {
            // Removal works because the listener is detached from the same root reference of the
            // same default instance it was added to; nulling the field prevents a second removal.
            FirebaseDatabase.getInstance().getReference().removeEventListener(rootListener);
            rootListener = null;
        }
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before checking, so the onResume that follows skips its check even if
        // this one redirected.
        checkedOnStart = true;
        // Returning to the screen while offline redirects again; onResume skips its check after
        // this one.
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            // if internet is not working, redirect to Internet Error Activity
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: after onStart the flag is true, so this onResume only clears it. A resume with
        // no new onStart, such as after a pause alone, sees false and checks here.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            // if internet is not working, redirect to Internet Error Activity
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }
}
