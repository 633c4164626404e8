/*
 * Shows the bet list held by MainActivity_BigSmallTournament_1min in a RecyclerView as a header
 * row followed by one row per BetEntry. Because position 0 is always the header, getItemViewType,
 * onBindViewHolder and getItemCount share a one-place offset between adapter positions and list
 * indexes.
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

public class MyHistoryAdapter_1min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Stored by reference, not copied, so the owner edits it and then notifies the adapter. List
     * index i is shown at position i + 1.
     */
    private final List<MainActivity_BigSmallTournament_1min.BetEntry> historyList;

    public MyHistoryAdapter_1min(List<MainActivity_BigSmallTournament_1min.BetEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header and bet rows use different layouts and holder classes, and the bind step checks
        // the holder class to know which one it has.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_history_header, parent, false);
            return new ViewHolders.HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_history, parent, false);
            return new ViewHolders.MyHistoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header holders are skipped. For bet rows, position 2 reads get(1) and position 5 reads
        // get(4).
        if (holder instanceof ViewHolders.MyHistoryViewHolder) {
            MainActivity_BigSmallTournament_1min.BetEntry bet = historyList.get(position - 1);

            ViewHolders.MyHistoryViewHolder viewHolder = ((ViewHolders.MyHistoryViewHolder) holder);

            viewHolder.periodText.setText("#" + bet.periodNumber);
            viewHolder.optionText.setText(bet.option);
            // The amount must be a floating-point or BigDecimal value for %.2f. It is rounded to
            // two places (3 gives ₹3.00 only if stored as 3.0), with a locale-dependent separator.
            viewHolder.amountText.setText(String.format("₹%.2f", bet.amount));
            viewHolder.statusText.setText(bet.status);
            viewHolder.winningsText.setText(String.format("₹%.2f", bet.winnings));

            // Only the exact, case-sensitive text "Win" gets green, and every other status gets
            // red.
            viewHolder.statusText.setTextColor(bet.status.equals("Win")
                    ? 0xFF4CAF50  // Green
                    : 0xFFF44336); // Red
        }
    }


    @Override
    public int getItemCount() {
        // Adds one for the header, so the header shows even when no bets exist.
        return historyList.size() + 1;
    }
}
