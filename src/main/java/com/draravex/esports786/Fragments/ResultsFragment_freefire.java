/*
 * Lists the match results stored under the node named by resultsNode, with the title read from the
 * preference key in cardTitleKey. A listener on the database root only switches between the
 * progress bar, the list and the "not found" layout, depending on whether that node exists. The
 * adapter returned by newAdapter fills the list from the same node. Those two fields and the
 * factory method are the points a subclass changes without touching the lifecycle code. onStart
 * and onResume share a flag so the connection is checked once per return to the screen.
 */
package com.draravex.esports786.Fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.MatchResultListAdapter_freefire;
import com.draravex.esports786.AdsControl;
import com.draravex.esports786.DataHolder.MatchResultsListDataHolder;
import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.startapp.sdk.ads.banner.Banner;

public class ResultsFragment_freefire extends Fragment {

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    /**
     * Typed as the FirebaseUI base class with a wildcard view holder, so newAdapter can return any
     * game's adapter over the same data holder.
     */
    FirebaseRecyclerAdapter<MatchResultsListDataHolder, ?> matchResultListAdapterFreeFire;
    RecyclerView recyclerView;
    LinearLayout notFoundLayout;
    ProgressBar progressBar;
    SharedPreferences appControlPref;
    TextView matchesResultsTitleTv;
    // the game whose results are listed; the other games' results extend this one with their own
    String resultsNode = "MatchResults_FreeFire", cardTitleKey = "freefireCardTitle";
    ValueEventListener rootListener;
    /**
     * True only between onStart and the next onResume, so each visible start checks the connection
     * once.
     */
    boolean checkedOnStart;

    public ResultsFragment_freefire() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_results_freefire, container, false);

        AdView admobBannerAd = rootView.findViewById(R.id.admobBannerAdView);
        Banner startappBannerAD = rootView.findViewById(R.id.startappBannerAd);

        AdsControl.showBannerAds(getActivity(), admobBannerAd, startappBannerAD);

        progressBar = rootView.findViewById(R.id.progressBar_resultFragment);
        notFoundLayout = rootView.findViewById(R.id.notFoundLayout_resultFragment);
        recyclerView = rootView.findViewById(R.id.recyclerView_resultFragment);

        firebaseDatabase = FirebaseDatabase.getInstance();
        appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);

        matchesResultsTitleTv = rootView.findViewById(R.id.matchesResultTitle);
        // cardTitleKey is read during onCreateView, so a subclass must have set it by field
        // initialization, before the view is built.
        matchesResultsTitleTv.setText(appControlPref.getString(cardTitleKey, "Match Results"));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DatabaseReference root = firebaseDatabase.getReference();

        // addValueEventListener returns the listener it registers, which is kept so onDestroyView
        // can remove it from the same root reference. Because it listens at the root, a change
        // anywhere in the database fires it, and it only tests whether resultsNode exists.
        rootListener = root.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Visibility depends only on whether the node exists; the adapter decides which
                // rows appear.
                if (snapshot.child(resultsNode).exists()) {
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
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getActivity(), "Something went wrong -- Match Results Error", Toast.LENGTH_SHORT).show();
            }
        });

        try {
            // Built from resultsNode, the same node the root listener checks, so the visibility
            // toggle and the list agree.
            databaseReference = firebaseDatabase.getReference(resultsNode);

            FirebaseRecyclerOptions<MatchResultsListDataHolder> firebaseRecyclerOptions =
                    new FirebaseRecyclerOptions.Builder<MatchResultsListDataHolder>()
                            .setQuery(databaseReference, MatchResultsListDataHolder.class)
                            .build();

            matchResultListAdapterFreeFire = newAdapter(firebaseRecyclerOptions);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(matchResultListAdapterFreeFire);
            // No rows appear until startListening; stopListening in onDestroyView ends it.
            matchResultListAdapterFreeFire.startListening();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overriding this lets another game reuse the whole fragment with its own row layout; the base
     * version returns MatchResultListAdapter_freefire.
     */
    FirebaseRecyclerAdapter<MatchResultsListDataHolder, ?> newAdapter(FirebaseRecyclerOptions<MatchResultsListDataHolder> options) {
        return new MatchResultListAdapter_freefire(options);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootListener != null) {
            firebaseDatabase.getReference().removeEventListener(rootListener);
            // Clearing the field after removal keeps a later onDestroyView on this instance from
            // removing the listener a second time.
            rootListener = null;
        }
        if (matchResultListAdapterFreeFire != null) {
            matchResultListAdapterFreeFire.stopListening();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedOnStart = true;

        // When offline, a toast is shown and InternetErrorActivity is opened on top of this
        // screen.
        if (!CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            Intent internetErrorIntent = new Intent(getActivity(), InternetErrorActivity.class);
            startActivity(internetErrorIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Right after onStart this check is skipped. A resume after a pause without a stop runs it
        // again, because the flag was cleared on the previous resume.
        if (!checkedOnStart && !CheckInternetConnection.check(getActivity())) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_SHORT).show();
            Intent internetErrorIntent = new Intent(getActivity(), InternetErrorActivity.class);
            startActivity(internetErrorIntent);
        }
        checkedOnStart = false;
    }
}
