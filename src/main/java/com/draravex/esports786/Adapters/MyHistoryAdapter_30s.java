/*
 * Lists the bets held by MainActivity_BigSmallTournament_30s in a RecyclerView as a header
 * followed by one row per BetEntry. The header always takes position 0, so the view-type, bind and
 * count methods agree on shifting list indexes up by one.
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

public class MyHistoryAdapter_30s extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds the caller's own list, so edits appear after the owner notifies the adapter. Entry i
     * is drawn at position i + 1.
     */
    private final List<MainActivity_BigSmallTournament_30s.BetEntry> historyList;

    public MyHistoryAdapter_30s(List<MainActivity_BigSmallTournament_30s.BetEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Two layouts and two holder classes, one for the header and one for bet rows.
        // onBindViewHolder relies on the holder class to decide whether to bind.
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
        // Nothing is bound for the header. For bet rows, position 1 maps to get(0) and position 4
        // to get(3).
        if (holder instanceof ViewHolders.MyHistoryViewHolder) {
            MainActivity_BigSmallTournament_30s.BetEntry bet = historyList.get(position - 1);

            ViewHolders.MyHistoryViewHolder viewHolder = ((ViewHolders.MyHistoryViewHolder) holder);

            viewHolder.periodText.setText("#" + bet.periodNumber);
            viewHolder.optionText.setText(bet.option);
            // %.2f needs a floating-point or BigDecimal amount and shows exactly two decimals, for
            // example 7.456 as ₹7.46. The separator follows the default locale.
            viewHolder.amountText.setText(String.format("₹%.2f", bet.amount));
            viewHolder.statusText.setText(bet.status);
            viewHolder.winningsText.setText(String.format("₹%.2f", bet.winnings));

            // The test is exact and case-sensitive, so statuses like "WIN" or "Loss" both come out
            // red.
            viewHolder.statusText.setTextColor(bet.status.equals("Win")
                    ? 0xFF4CAF50  // Green
                    : 0xFFF44336); // Red
        }
    }


    @Override
    public int getItemCount() {
        // One extra slot for the header keeps it visible even for an empty list.
        return historyList.size() + 1;
    }
}
