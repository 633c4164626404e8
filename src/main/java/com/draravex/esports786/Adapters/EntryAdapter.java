/*
 * Lists entry options with their entry and winning amounts and highlights one chosen row in light
 * grey. A tap only reports the row's position to the listener. The highlight moves only when the
 * caller passes a position back through setSelectedPosition, which rebinds every row.
 */
package com.draravex.esports786.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.EntryModel;
import com.draravex.esports786.R;

import java.util.List;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {
    /**
     * The caller's list itself is kept, not a copy, so the caller must notify the adapter after
     * changing it.
     */
    private List<EntryModel> entryList;
    private OnItemClickListener listener;
    /**
     * -1 matches no row, so nothing starts highlighted.
     */
    private int selectedPosition = -1;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public EntryAdapter(List<EntryModel> entryList, OnItemClickListener listener) {
        this.entryList = entryList;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinding every row clears the old highlight and draws the new one without tracking the
        // previous index.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_entry_card, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
        EntryModel model = entryList.get(position);
        holder.entryAmount.setText("🌀 Entry ₹" + model.getEntry());
        holder.winningAmount.setText("🏆 Winning ₹" + model.getWinning());

        // Both colours are set on each bind, so a recycled view does not keep another row's
        // highlight.
        holder.itemView.setBackgroundColor(selectedPosition == position ? Color.LTGRAY : Color.WHITE);

        holder.itemView.setOnClickListener(v -> listener.onItemClick(position));
    }

    @Override
    public int getItemCount() {
        return entryList.size();
    }

    static class EntryViewHolder extends RecyclerView.ViewHolder {
        TextView entryAmount, winningAmount;

        EntryViewHolder(View itemView) {
            super(itemView);
            entryAmount = itemView.findViewById(R.id.entryAmountTextView);
            winningAmount = itemView.findViewById(R.id.winningAmountTextView);
        }
    }
}
