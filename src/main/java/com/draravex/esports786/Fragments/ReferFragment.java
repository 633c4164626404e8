/*
 * Shows the signed-in account's referral code, lets the user share it with a download link, and
 * lists the people they referred. The phone number saved in "accountPref" keys every database
 * path; when it is missing, the code shows "Not Available" and the list shows its empty state.
 * onCreateView reads the preferences and starts a one-time code lookup, and onViewCreated wires
 * both buttons. The share button reads the code back from its TextView, so that label doubles as
 * the loaded state. The referral list dialog holds a live listener and adapter that are released
 * only when the dialog is dismissed.
 */
package com.draravex.esports786.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Adapters.ReferListAdapter;
import com.draravex.esports786.AdsControl;
import com.draravex.esports786.DataHolder.ReferListDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.startapp.sdk.ads.banner.Banner;

public class ReferFragment extends Fragment {

    /**
     * appControlPref supplies the share text and store link; accountPref supplies the phone
     * number.
     */
    SharedPreferences appControlPref, accountPref;
    FirebaseDatabase firebaseDatabase;
    Button referBtn, referListBtn;
    TextView referralCodeTv;

    String mobileNumber;
    /**
     * Kept as a field so each rebuild of the list, and the dialog's dismiss, can stop the adapter
     * that is currently listening.
     */
    ReferListAdapter referListAdapter;

    public ReferFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseDatabase = FirebaseDatabase.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_refer, container, false);

        AdView admobBannerAd = rootView.findViewById(R.id.admobBannerAdView);
        Banner startappBannerAd = rootView.findViewById(R.id.startappBannerAd);

        AdsControl.showBannerAds(
                getActivity(),
                admobBannerAd,
                startappBannerAd);

        referBtn = rootView.findViewById(R.id.referBtn_referFragment);
        referListBtn = rootView.findViewById(R.id.checkReferListBtn_referFragment);
        referralCodeTv = rootView.findViewById(R.id.referralCodeTv_referFragment);

        appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);
        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        // Null, not empty, marks a missing number here; fetchReferralCode and showReferListDialog
        // both test for null.
        mobileNumber = accountPref.getString("mobileNumber", null);

        // Must run after referralCodeTv is bound, since the callback writes into it.
        fetchReferralCode();

        return rootView;
    }

    private void fetchReferralCode() {

        if (mobileNumber == null) {
            referralCodeTv.setText("Not Available");
            return;
        }

        // A single-value read fetches the code once, so later changes to it are not picked up
        // while this view lives.
        firebaseDatabase.getReference("Accounts")
                .child(mobileNumber)
                .child("myReferCode")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        String code = snapshot.getValue(String.class);

                        // A missing node and an empty string both fall back to "Not Available",
                        // the same text the share button checks for.
                        if (code != null && !code.isEmpty()) {
                            referralCodeTv.setText(code);
                        } else {
                            referralCodeTv.setText("Not Available");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        referralCodeTv.setText("Not Available");
                        Toast.makeText(getActivity(),
                                "Failed to load referral code",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        referBtn.setOnClickListener(v -> {

            String appLink = appControlPref.getString("appLink", "");
            String referMessageTxt = appControlPref.getString("referMessage", "Download App: ");
            // The code is taken from the label rather than from a field, so whatever
            // fetchReferralCode last wrote is what gets shared.
            String referCode = referralCodeTv.getText().toString();

            // Blocks sharing when the lookup failed or found no code. This depends on the exact
            // string that fetchReferralCode writes.
            if (referCode.equals("Not Available")) {
                Toast.makeText(getActivity(),
                        "Referral code not loaded yet",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Falls back to the Play Store page built from the package name when no link is
            // configured.
            if (appLink.isEmpty()) {
                appLink = "https://play.google.com/store/apps/details?id="
                        + getActivity().getPackageName();
            }

            // With the default prefix and a code of AB12, the text reads "Download App: ", a blank
            // line, "Referral Code: AB12", a blank line, then "Download Link: " and the link.
            String referMessage = referMessageTxt
                    + "\n\nReferral Code: " + referCode
                    + "\n\nDownload Link: " + appLink;

            Intent referIntent = new Intent(Intent.ACTION_SEND);
            referIntent.setType("text/plain");
            referIntent.putExtra(Intent.EXTRA_TEXT, referMessage);

            // Wrapping the intent in a chooser makes the system ask which app to share with each
            // time, instead of using a remembered default.
            startActivity(Intent.createChooser(referIntent, "Refer Now"));
        });

        referListBtn.setOnClickListener(v -> showReferListDialog());
    }

    private void showReferListDialog() {

        Dialog referListDialog = new Dialog(getActivity());

        referListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before setContentView or Android throws, so the order of
        // these calls matters.
        referListDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        referListDialog.setCancelable(true);
        referListDialog.setContentView(R.layout.refer_list_layout);

        RecyclerView referListRecyclerView =
                referListDialog.findViewById(R.id.recyclerView_referList);

        ProgressBar progressBar =
                referListDialog.findViewById(R.id.progressbar_referList);

        LinearLayout notFoundLayout =
                referListDialog.findViewById(R.id.referListNotFoundLayout);

        // Without a phone number there is no account to query, so the empty state is shown
        // directly and no listener is attached.
        if (mobileNumber == null) {
            progressBar.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
            referListDialog.show();
            return;
        }

        // The listener watches the whole account node. Any change under the account, not only to
        // the referral history, fires onDataChange and rebuilds the list.
        ValueEventListener referListListener = firebaseDatabase.getReference("Accounts")
                .child(mobileNumber)
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if (snapshot.child("ReferListHistory").exists()) {

                            progressBar.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.GONE);
                            referListRecyclerView.setVisibility(View.VISIBLE);

                            // Ordering by referralDate is ascending, which puts the newest entry
                            // last.
                            Query query = firebaseDatabase.getReference("Accounts")
                                    .child(mobileNumber)
                                    .child("ReferListHistory")
                                    .orderByChild("referralDate");

                            FirebaseRecyclerOptions<ReferListDataHolder> options =
                                    new FirebaseRecyclerOptions.Builder<ReferListDataHolder>()
                                            .setQuery(query, ReferListDataHolder.class)
                                            .build();

                            // Stops the adapter from the previous rebuild first, so two adapters
                            // never listen to the same query at once.
                            if (referListAdapter != null) referListAdapter.stopListening();
                            ReferListAdapter adapter = new ReferListAdapter(options);
                            referListAdapter = adapter;

                            referListRecyclerView.setAdapter(adapter);

                            LinearLayoutManager manager =
                                    new LinearLayoutManager(getActivity());

                            // Newest referrals first
                            manager.setReverseLayout(true);
                            // Reversing the layout and stacking from the end turns that ascending
                            // order upside down on screen.
                            manager.setStackFromEnd(true);

                            referListRecyclerView.setLayoutManager(manager);

                            // The adapter fills the list only after startListening, and it keeps
                            // listening until the dialog is dismissed.
                            adapter.startListening();

                        } else {

                            progressBar.setVisibility(View.GONE);
                            referListRecyclerView.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // On error the progress bar is hidden, but neither the list nor the empty
                        // layout is changed.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(),
                                "Error loading refer list",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        // Releases both the value listener and the adapter, which would otherwise keep running
        // after the dialog closes. mobileNumber is non-null here because of the early return
        // above.
        referListDialog.setOnDismissListener(d -> {
            firebaseDatabase.getReference("Accounts")
                    .child(mobileNumber)
                    .removeEventListener(referListListener);
            if (referListAdapter != null) referListAdapter.stopListening();
        });

        referListDialog.show();
    }

    /**
     * Nothing is detached here. The code lookup is a one-time read, and the list's listeners are
     * cleaned up by the dialog's dismiss listener.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
}
