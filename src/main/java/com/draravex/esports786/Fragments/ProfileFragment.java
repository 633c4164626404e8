/*
 * Builds the seven-row profile menu and routes taps by position. onCreateView fills a list of
 * ProfileOptionsDataHolder rows and hands it to ProfileListAdapter, with this fragment as the
 * click listener. onProfileMenuItemClick maps the position passed back to an activity, a share
 * chooser or logout. The position constants must follow the order in which the rows are added,
 * since the list position is the only link between a row and its action.
 */
package com.draravex.esports786.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.AboutUsActivity;
import com.draravex.esports786.Adapters.ProfileListAdapter;
import com.draravex.esports786.DataHolder.ProfileOptionsDataHolder;
import com.draravex.esports786.LoginActivity;
import com.draravex.esports786.MyProfileActivity;
import com.draravex.esports786.PrivacyPolicyActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.TutorialActivity;
import com.draravex.esports786.WalletActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile tab of the tournament screens: a menu leading to my profile, wallet, tutorials, about
 * us, privacy policy, sharing the app and logging out.
 */
public class ProfileFragment extends Fragment implements ProfileListAdapter.OnProfileMenuClick {

    // Menu positions, in the order the options are added below.
    private static final int MY_PROFILE = 0;
    /**
     * Reordering the add calls without renumbering these opens the wrong screen; for example,
     * swapping the Wallet and Tutorials rows makes the Tutorials row at position 1 start
     * WalletActivity.
     */
    private static final int WALLET = 1;
    private static final int TUTORIALS = 2;
    private static final int ABOUT_US = 3;
    private static final int PRIVACY_POLICY = 4;
    private static final int SHARE_APP = 5;
    private static final int LOGOUT = 6;

    public ProfileFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // The fragment is attached by the time onCreateView runs, so the host activity serves as
        // the context for the drawables, the layout manager and the adapter.
        Context context = getActivity();
        List<ProfileOptionsDataHolder> profileOptions = new ArrayList<>();
        // Each drawable is loaded once here. Five rows load the same logo resource, so only the
        // title tells those rows apart.
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.ic_profile_placeholder), "My Profile"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.head_coin), "Wallet"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.logo), "Tutorials"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.logo), "About Us"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.logo), "Privacy Policy"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.logo), "Share App"));
        profileOptions.add(new ProfileOptionsDataHolder(ContextCompat.getDrawable(context, R.drawable.logo), "Logout"));

        RecyclerView profileOptionsRecyclerView = rootView.findViewById(R.id.recyclerView_profileFragment);
        profileOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Passing this fragment as the listener is how a tapped row's position reaches
        // onProfileMenuItemClick.
        profileOptionsRecyclerView.setAdapter(new ProfileListAdapter(context, profileOptions, this));

        return rootView;
    }

    @Override
    public void onProfileMenuItemClick(int position) {
        // A position outside 0 to 6 matches no case and does nothing.
        switch (position) {
            case MY_PROFILE:
                startActivity(new Intent(getActivity(), MyProfileActivity.class));
                break;
            case WALLET:
                startActivity(new Intent(getActivity(), WalletActivity.class));
                break;
            case TUTORIALS:
                startActivity(new Intent(getActivity(), TutorialActivity.class));
                break;
            case ABOUT_US:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case PRIVACY_POLICY:
                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
                break;
            case SHARE_APP:
                shareApp();
                break;
            case LOGOUT:
                logout();
                break;
        }
    }

    private void shareApp() {
        // The "" default, like an empty stored value, falls back to a Play Store listing link
        // built from the running app's package name.
        String appLink = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE).getString("appLink", "");
        if (appLink.isEmpty()) {
            appLink = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n\nDownload Link: " + appLink);
        // The chooser makes the system show the app picker on every share. The shared text puts
        // the app name and the link on lines separated by a blank line.
        startActivity(Intent.createChooser(shareIntent, "Share App"));
    }

    /**
     * Identity keys are set to "" as the other logouts do; the task is cleared so Back cannot
     * return to a logged-in screen.
     */
    private void logout() {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // LoginActivity, started next, already sees the empty values.
        SharedPreferences.Editor accountPrefEditor = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE).edit();
        accountPrefEditor.putString("mobileNumber", "");
        accountPrefEditor.putString("myReferCode", "");
        accountPrefEditor.putString("userName", "");
        accountPrefEditor.apply();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The host is finished explicitly as well, so it does not linger after the new task
        // starts.
        getActivity().finish();
    }
}
