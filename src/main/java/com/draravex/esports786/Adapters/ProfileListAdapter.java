/*
 * Renders a fixed, in-memory list of profile menu options, each an icon and a title, and reports
 * taps back to the caller as a row position. The caller passes the list and an OnProfileMenuClick
 * callback to the constructor. Each holder gets the callback, and a click on a row's layout
 * forwards that row's current position. The item count is the list's size, so the list must not be
 * null.
 */
package com.draravex.esports786.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.ProfileOptionsDataHolder;
import com.draravex.esports786.R;

import java.util.List;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileListViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear on screen
     * only after the adapter is notified of them.
     */
    private List<ProfileOptionsDataHolder> mProfileOptions;
    public OnProfileMenuClick onProfileMenuClick;
    Context context;

    public ProfileListAdapter(Context context, List<ProfileOptionsDataHolder> profileOptions, OnProfileMenuClick onProfileMenuClick) {
        this.mProfileOptions = profileOptions;
        this.onProfileMenuClick = onProfileMenuClick;
        this.context = context;
    }

    @NonNull
    @Override
    public ProfileListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View rootLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_options_list, parent, false);

        // Each holder gets its own reference to the same callback, so a click can be reported
        // without going back through the adapter.
        return new ProfileListViewHolder(rootLayout, onProfileMenuClick);

    }

    @Override
    public void onBindViewHolder(@NonNull ProfileListViewHolder holder, int position) {

        ProfileOptionsDataHolder profileOptionsDataHolder = mProfileOptions.get(position);

        holder.listItemIcon.setImageDrawable(profileOptionsDataHolder.getListIcon());
        holder.listOptionTitle.setText(profileOptionsDataHolder.getListTitle());

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list, so an empty list shows no rows and a null list
        // throws here.
        return mProfileOptions.size();
    }

    /**
     * Implemented by the caller, who receives the index into the list it supplied and can look up
     * the tapped option from that index.
     */
    public interface OnProfileMenuClick {
        void onProfileMenuItemClick(int position);
    }

    public class ProfileListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView listItemIcon;
        TextView listOptionTitle;
        LinearLayout profileItemLayout;
        OnProfileMenuClick onProfileMenuClick;

        public ProfileListViewHolder(@NonNull View itemView, OnProfileMenuClick onProfileMenuClick) {
            super(itemView);

            this.onProfileMenuClick = onProfileMenuClick;
            listItemIcon = itemView.findViewById(R.id.listIcon_profile_list);
            listOptionTitle = itemView.findViewById(R.id.listTitle);
            profileItemLayout = itemView.findViewById(R.id.profileItemLayout);

            // The position is read when the tap happens, not at bind time, so it stays right after
            // rows move. getAdapterPosition returns NO_POSITION while an update is pending or
            // after the row is removed, and such taps are dropped.
            profileItemLayout.setOnClickListener(view -> {
                if (mProfileOptions != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onProfileMenuClick.onProfileMenuItemClick(position);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {

        }
    }
}
