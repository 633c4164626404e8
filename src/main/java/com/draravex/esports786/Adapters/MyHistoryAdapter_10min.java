/*
 * Shows the bet list held by MainActivity_BigSmallTournament_10min as a RecyclerView with one
 * header row followed by one row per BetEntry. Row 0 is always the header, so the view-type, bind
 * and count methods all work with a one-place offset between adapter positions and list indexes.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_BigSmallTournament_10min;
import com.draravex.esports786.R;

import java.util.List;

public class MyHistoryAdapter_10min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds the caller's own list object, so its changes show once the adapter is notified. Entry
     * i appears at adapter position i + 1.
     */
    private final List<MainActivity_BigSmallTournament_10min.BetEntry> historyList;

    public MyHistoryAdapter_10min(List<MainActivity_BigSmallTournament_10min.BetEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row type gets its own layout and holder class, and onBindViewHolder tells them
        // apart with instanceof.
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
        // The header holder has nothing to bind. Position 1 reads get(0) and position 3 reads
        // get(2).
        if (holder instanceof ViewHolders.MyHistoryViewHolder) {
            MainActivity_BigSmallTournament_10min.BetEntry bet = historyList.get(position - 1);

            ViewHolders.MyHistoryViewHolder viewHolder = ((ViewHolders.MyHistoryViewHolder) holder);

            viewHolder.periodText.setText("#" + bet.periodNumber);
            viewHolder.optionText.setText(bet.option);
            // %.2f needs a floating-point or BigDecimal amount and pads to two decimals, so 12.5
            // gives ₹12.50. The decimal separator follows the default locale.
            viewHolder.amountText.setText(String.format("₹%.2f", bet.amount));
            viewHolder.statusText.setText(bet.status);
            viewHolder.winningsText.setText(String.format("₹%.2f", bet.winnings));

            // The match is exact and case-sensitive, so any other status, such as "win" or "Lose",
            // is coloured red.
            viewHolder.statusText.setTextColor(bet.status.equals("Win")
                    ? 0xFF4CAF50  // Green
                    : 0xFFF44336); // Red
        }
    }


    @Override
    public int getItemCount() {
        // The extra one is the header, so an empty list still shows a header row.
        return historyList.size() + 1;
    }
}
