/*
 * Lists notifications from the "Notifications" node of the Firebase Realtime Database, with banner
 * ads above. A value listener attached in onCreate decides between an empty-state layout and the
 * list. Each time data exists, it builds a new FirebaseUI adapter over the node ordered by
 * notificationDate. The listener and the current adapter stay active until onDestroy detaches
 * both. onStart and onResume share the checkedOnStart flag, so the connection check runs once per
 * return to the screen.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.NotificationsListAdapter;
import com.draravex.esports786.DataHolder.NotificationsDataHolder;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.startapp.sdk.ads.banner.Banner;

public class NotificationsActivity extends AppCompatActivity {

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    RecyclerView notificationRecyclerView;
    LinearLayout emptyNotificatonLayout;
    ProgressBar progressBar;
    /**
     * Replaced on every data change; only the latest instance is listening at any time.
     */
    NotificationsListAdapter notificationsListAdapter;
    /**
     * Kept so onDestroy can detach exactly this listener from the node.
     */
    ValueEventListener notificationsListener;
    /**
     * Set in onStart and cleared in onResume, so a resume that directly follows a start skips its
     * own duplicate check.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        AdView admobBannerAd = (AdView) findViewById(R.id.admobBannerAdView);
        Banner startappBannerAD = (Banner) findViewById(R.id.startappBannerAd);

        AdsControl.showBannerAds(NotificationsActivity.this , admobBannerAd , startappBannerAD);

        progressBar = findViewById(R.id.progressBar_notificationPage);
        emptyNotificatonLayout = findViewById(R.id.notFoundLayout_notificationPage);

        firebaseDatabase = FirebaseDatabase.getInstance();

        notificationRecyclerView = findViewById(R.id.recyclerView_NotificationsPage);
        LinearLayoutManager manager = new LinearLayoutManager(this);

        // With a reversed layout, the item last in ascending notificationDate order is drawn
        // first. Stacking from the end keeps the list anchored on that item.
        manager.setReverseLayout(true);

        manager.setStackFromEnd(true);

        notificationRecyclerView.setLayoutManager(manager);

        // This listener stays attached until the screen is destroyed, so it fires now and on every
        // later change to the node. The placeholder and list therefore follow additions and deletions.
        notificationsListener = firebaseDatabase.getReference("Notifications")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // A node with no children does not exist, so the empty layout also appears
                        // after the last notification is deleted.
                        if(!snapshot.exists()) {

                            progressBar.setVisibility(View.GONE);
                            emptyNotificatonLayout.setVisibility(View.VISIBLE);
                            notificationRecyclerView.setVisibility(View.INVISIBLE);

                        } else {

                            emptyNotificatonLayout.setVisibility(View.GONE);
                            notificationRecyclerView.setVisibility(View.VISIBLE);

                            progressBar.setVisibility(View.GONE);
                            // The adapter runs its own query and listener; this outer listener
                            // only switches the views and rebuilds the adapter.
                            Query query = firebaseDatabase
                                    .getReference("Notifications")
                                    .orderByChild("notificationDate");

                            FirebaseRecyclerOptions<NotificationsDataHolder> options =
                                        new FirebaseRecyclerOptions.Builder<NotificationsDataHolder>()
                                        .setQuery(query,
                                                NotificationsDataHolder.class)
                                        .build();

                            // The old adapter must stop before it is replaced, or it would keep
                            // its database listener attached after it leaves the view.
                            if (notificationsListAdapter != null) {
                                notificationsListAdapter.stopListening();
                            }
                            notificationsListAdapter = new NotificationsListAdapter(options);
                            notificationRecyclerView.setAdapter(notificationsListAdapter);
                            notificationsListAdapter.startListening();

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        // A cancelled read is treated like an empty list, so the spinner never
                        // stays on screen.
                        progressBar.setVisibility(View.GONE);
                        emptyNotificatonLayout.setVisibility(View.VISIBLE);
                        notificationRecyclerView.setVisibility(View.INVISIBLE);

                        Toast.makeText(NotificationsActivity.this, "something went wrong with Notifications System", Toast.LENGTH_SHORT).show();

                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks here only when onStart did not just run, for example when returning from a dialog
        // or a partly covering screen.
        if (!checkedOnStart && !CheckInternetConnection.check(NotificationsActivity.this)) {

            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));

        }
        // Cleared so the next resume without a preceding start performs the check.
        checkedOnStart = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;

        // Any start, including the first launch, is checked once here; the error screen is opened
        // on top of this one.
        if (!CheckInternetConnection.check(NotificationsActivity.this)) {

            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));

        }

    }

    @Override
    protected void onDestroy() {
        // Both the outer listener and the adapter's listener are detached, so no callback touches
        // the views after destroy.
        if (notificationsListener != null) {
            firebaseDatabase.getReference("Notifications").removeEventListener(notificationsListener);
        }
        if (notificationsListAdapter != null) {
            notificationsListAdapter.stopListening();
        }
        super.onDestroy();
    }
}
