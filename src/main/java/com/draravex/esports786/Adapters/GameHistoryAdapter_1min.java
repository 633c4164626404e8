/*
 * Shows past game results in a list that starts with a header row, followed by one row per history
 * entry. Because position 0 is the header, the row at position p binds entry p - 1. Each result
 * row shows the period, the drawn number, a colour name with a matching background, and Big or
 * Small. The caller's list is kept by reference, so added results show only once the caller
 * notifies the adapter.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_BigSmallTournament_1min;
import com.draravex.esports786.R;

import java.util.List;

public class GameHistoryAdapter_1min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final List<MainActivity_BigSmallTournament_1min.GameHistoryEntry> historyList;

    public GameHistoryAdapter_1min(List<MainActivity_BigSmallTournament_1min.GameHistoryEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the header type; an empty list still yields that one header row.
        return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_game_history_header, parent, false);
            return new ViewHolders.HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_game_history, parent, false);
            return new ViewHolders.GameHistoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header rows are left as inflated; only result rows get data.
        if (holder instanceof ViewHolders.GameHistoryViewHolder) {
            // Subtracts one for the header: position 1 reads historyList index 0.
            MainActivity_BigSmallTournament_1min.GameHistoryEntry entry = historyList.get(position - 1);
            ViewHolders.GameHistoryViewHolder viewHolder = (ViewHolders.GameHistoryViewHolder) holder;

            viewHolder.periodText.setText("#" + entry.periodNumber);
            viewHolder.numberText.setText(String.valueOf(entry.randomNumber));

            String color = getColor(entry.randomNumber);
            viewHolder.colorText.setText(color);
            viewHolder.colorText.setBackgroundColor(getColorResource(color));

            // The split is at 5: 5 to 9 are Big, lower values Small, so 0 is Small and Violet.
            String size = (entry.randomNumber >= 5) ? "Big" : "Small";
            viewHolder.sizeText.setText(size);
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size() + 1; // +1 for header
    }

    /**
     * 0 and 5 map to Violet, 1, 3, 7 and 9 to Green, and all other values, 2, 4, 6, 8 or anything
     * outside 0 to 9, to Red.
     */
    private String getColor(int number) {
        switch (number) {
            case 0:
            case 5:
                return "Violet";
            case 1:
            case 3:
            case 7:
            case 9:
                return "Green";
            default:
                return "Red";
        }
    }

    /**
     * Takes one of getColor's three names; the String switch is case-sensitive, so any other text
     * gets the default.
     */
    private int getColorResource(String color) {
        switch (color) {
            case "Red":
                return 0xFFF44336; // Red
            case "Green":
                return 0xFF4CAF50; // Green
            case "Violet":
                return 0xFF9C27B0; // Purple
            default:
                return 0xFFFFFFFF; // White
        }
    }
}
