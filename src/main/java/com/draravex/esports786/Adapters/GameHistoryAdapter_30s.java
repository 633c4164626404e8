/*
 * Shows past game results as a header row followed by one row per history entry. Position 0 is the
 * header, so a result row at position p binds entry p - 1 and the list size plus one gives the row
 * count. Each result row shows the period, the drawn number, a colour name on its own background,
 * and Big or Small. The list is the caller's own object, so changes appear after the caller
 * notifies the adapter.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_BigSmallTournament_30s;
import com.draravex.esports786.R;

import java.util.List;

public class GameHistoryAdapter_30s extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final List<MainActivity_BigSmallTournament_30s.GameHistoryEntry> historyList;

    public GameHistoryAdapter_30s(List<MainActivity_BigSmallTournament_30s.GameHistoryEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 alone is the header; an empty history shows just that row.
        return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_history_header, parent, false);
            return new ViewHolders.HeaderViewHolder(headerView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_history, parent, false);
            return new ViewHolders.GameHistoryViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Nothing is bound to the header holder; only result rows are filled.
        if (holder instanceof ViewHolders.GameHistoryViewHolder) {
            // Steps over the header: position 2 reads historyList index 1.
            MainActivity_BigSmallTournament_30s.GameHistoryEntry entry = historyList.get(position - 1);
            ViewHolders.GameHistoryViewHolder viewHolder = (ViewHolders.GameHistoryViewHolder) holder;

            viewHolder.periodText.setText("#" + entry.periodNumber);
            viewHolder.numberText.setText(String.valueOf(entry.randomNumber));

            String color = getColor(entry.randomNumber);
            viewHolder.colorText.setText(color);
            viewHolder.colorText.setBackgroundColor(getColorResource(color));

            // Values of 5 and above are Big, lower ones Small; 9, for example, is Big and Green.
            String size = (entry.randomNumber >= 5) ? "Big" : "Small";
            viewHolder.sizeText.setText(size);
        }
    }


    @Override
    public int getItemCount() {
        return historyList.size() + 1; // +1 for header
    }

    private String getColor(int number) {
        // Checked in order: 0 or 5 is Violet, then 1, 3, 7 or 9 is Green, and everything else,
        // including 2, 4, 6, 8 and values outside 0 to 9, falls to Red.
        if (number == 0 || number == 5) return "Violet";
        else if (number == 1 || number == 3 || number == 7 || number == 9) return "Green";
        else return "Red";
    }

    /**
     * Matches getColor's exact names, since String switches are case-sensitive; any other string
     * gets the default.
     */
    private int getColorResource(String color) {
        switch (color) {
            case "Red": return 0xFFF44336;
            case "Green": return 0xFF4CAF50;
            case "Violet": return 0xFF9C27B0;
            default: return 0xFFFFFFFF;
        }
    }
}
