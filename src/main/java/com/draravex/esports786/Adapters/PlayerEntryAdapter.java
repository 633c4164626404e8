/*
 * Shows the name of each PlayerEntry from a Firebase query as a single text row. FirebaseUI
 * supplies the entries and the count from the options given to the constructor. This class only
 * inflates item_player_entry and writes the name into it on each bind.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.PlayerEntry;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class PlayerEntryAdapter extends FirebaseRecyclerAdapter<PlayerEntry, PlayerEntryAdapter.PlayerEntryViewHolder> {

    public PlayerEntryAdapter(@NonNull FirebaseRecyclerOptions<PlayerEntry> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull PlayerEntryViewHolder holder, int position, @NonNull PlayerEntry model) {

        holder.playerNameTextView.setText(model.getName());

    }

    @NonNull
    @Override
    public PlayerEntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_entry, parent, false);
        return new PlayerEntryViewHolder(view);
    }

    /**
     * Declared static, unlike the other holders in this package, so it keeps no reference to an
     * adapter instance; it needs nothing but its one text view.
     */
    public static class PlayerEntryViewHolder extends RecyclerView.ViewHolder {

        TextView playerNameTextView;
        public PlayerEntryViewHolder(@NonNull View itemView) {
            super(itemView);

            playerNameTextView = itemView.findViewById(R.id.playerNameTextView);

        }

    }

}
