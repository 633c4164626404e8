/*
 * Binds each notification from a FirebaseUI query to one row of notification_item_layout.
 * FirebaseRecyclerAdapter owns the query from the options and asks for rows. onCreateViewHolder
 * inflates a row, and NotificationsViewHolder looks up its three text views once. onBindViewHolder
 * then copies the mapped NotificationsDataHolder fields into those views for each position.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.NotificationsDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Lists notifications from the Firebase query in the options, with title, message and date on
 * each row.
 */
public class NotificationsListAdapter extends FirebaseRecyclerAdapter<NotificationsDataHolder, NotificationsListAdapter.NotificationsViewHolder> {

    public NotificationsListAdapter(@NonNull FirebaseRecyclerOptions<NotificationsDataHolder> options) {
        // FirebaseUI delivers rows only while the adapter is listening, which the options or the
        // owning screen control.
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull NotificationsViewHolder holder, int position, @NonNull NotificationsDataHolder model) {
        // The model arrives already mapped from the snapshot, so a key missing in the database
        // leaves its field null, and TextView shows null as empty text.
        holder.notificationTitleTv.setText(model.getNotificationTitle());
        holder.notificationMessageTv.setText(model.getNotificationMessage());
        holder.notificationDateTv.setText(model.getNotificationDate());
    }

    @NonNull
    @Override
    public NotificationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the row
        // keeps the parent's layout params.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_layout, parent, false);
        return new NotificationsViewHolder(rootView);
    }

    public class NotificationsViewHolder extends RecyclerView.ViewHolder {
        TextView notificationTitleTv;
        TextView notificationMessageTv;
        TextView notificationDateTv;

        /**
         * These lookups run only when a holder is created, and each later rebind of the same
         * holder reuses them.
         */
        public NotificationsViewHolder(@NonNull View itemView) {
            super(itemView);

            notificationTitleTv = itemView.findViewById(R.id.notificationTitleTv_notificationItemLayout);
            notificationMessageTv = itemView.findViewById(R.id.notificationMessageTv_notificationItemLayout);
            notificationDateTv = itemView.findViewById(R.id.notificationDateTv_notificationItemLayout);
        }
    }
}
