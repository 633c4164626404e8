/*
 * Lists the bets held by MainActivity_BigSmallTournament_5min in a RecyclerView as a header row
 * followed by one row per BetEntry. Since the header always occupies position 0, every adapter
 * method shifts between adapter positions and list indexes by one.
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

public class MyHistoryAdapter_5min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Held by reference, so changes the owner makes appear after it notifies the adapter. The
     * entry at index i is drawn at position i + 1.
     */
    private final List<MainActivity_BigSmallTournament_5min.BetEntry> historyList;

    public MyHistoryAdapter_5min(List<MainActivity_BigSmallTournament_5min.BetEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Separate layouts and holder classes for the header and bet rows. Binding picks the row
        // kind by checking the holder class.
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
        // The header needs no binding. For bet rows, position 1 reads get(0) and position 10 reads
        // get(9).
        if (holder instanceof ViewHolders.MyHistoryViewHolder) {
            MainActivity_BigSmallTournament_5min.BetEntry bet = historyList.get(position - 1);

            ViewHolders.MyHistoryViewHolder viewHolder = ((ViewHolders.MyHistoryViewHolder) holder);

            viewHolder.periodText.setText("#" + bet.periodNumber);
            viewHolder.optionText.setText(bet.option);
            // %.2f requires a floating-point or BigDecimal amount and always shows two decimals,
            // for example 0.5 as ₹0.50. It uses the default locale's decimal separator.
            viewHolder.amountText.setText(String.format("₹%.2f", bet.amount));
            viewHolder.statusText.setText(bet.status);
            viewHolder.winningsText.setText(String.format("₹%.2f", bet.winnings));

            // The comparison is exact and case-sensitive, so any status but "Win" is drawn red.
            viewHolder.statusText.setTextColor(bet.status.equals("Win")
                    ? 0xFF4CAF50  // Green
                    : 0xFFF44336); // Red
        }
    }


    @Override
    public int getItemCount() {
        // The added one is the header row, which appears even when there are no bets.
        return historyList.size() + 1;
    }
}
