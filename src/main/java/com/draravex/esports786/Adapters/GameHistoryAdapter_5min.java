/*
 * Renders a results list whose first row is a fixed header and whose remaining rows each show one
 * GameHistoryEntry: its period number, its drawn number, a colour label on a matching background,
 * and a Big or Small label. Every adapter position is one higher than its list index, because of
 * the header. The colour label and the background colour are both worked out from the drawn number
 * at bind time.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_BigSmallTournament_5min;
import com.draravex.esports786.R;

import java.util.List;

public class GameHistoryAdapter_5min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final List<MainActivity_BigSmallTournament_5min.GameHistoryEntry> historyList;

    public GameHistoryAdapter_5min(List<MainActivity_BigSmallTournament_5min.GameHistoryEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so a list of n entries still gives exactly one header
        // followed by n item rows.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_history_header, parent, false);
            return new ViewHolders.HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_history, parent, false);
            return new ViewHolders.GameHistoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolders.GameHistoryViewHolder) {
            // The header takes position 0, so the entry index is one less than the position;
            // position 1 binds historyList.get(0).
            MainActivity_BigSmallTournament_5min.GameHistoryEntry entry = historyList.get(position - 1);
            ViewHolders.GameHistoryViewHolder viewHolder = (ViewHolders.GameHistoryViewHolder) holder;

            viewHolder.periodText.setText("#" + entry.periodNumber);
            viewHolder.numberText.setText(String.valueOf(entry.randomNumber));

            String color = getColor(entry.randomNumber);
            viewHolder.colorText.setText(color);
            viewHolder.colorText.setBackgroundColor(getColorResource(color));

            // The cut-off is 5: numbers 0 to 4 read Small and 5 to 9 read Big.
            viewHolder.sizeText.setText(entry.randomNumber >= 5 ? "Big" : "Small");
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still shows the header alone.
        return historyList.size() + 1;
    }

    private String getColor(int number) {
        // 0 and 5 give Violet, odd numbers 1, 3, 7 and 9 give Green, and every other number, such
        // as 2, 4, 6 or 8, gives Red.
        if (number == 0 || number == 5) return "Violet";
        return (number == 1 || number == 3 || number == 7 || number == 9) ? "Green" : "Red";
    }

    private int getColorResource(String color) {
        switch (color) {
            // Each value is an opaque ARGB int passed straight to setBackgroundColor, and any
            // string other than the three names gets white.
            case "Green": return 0xFF4CAF50;
            case "Red": return 0xFFF44336;
            case "Violet": return 0xFF9C27B0;
            default: return 0xFFFFFFFF;
        }
    }
}
