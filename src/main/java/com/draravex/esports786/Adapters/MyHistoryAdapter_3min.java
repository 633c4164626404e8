/*
 * Shows the bets held by MainActivity_BigSmallTournament_3min as a RecyclerView with a header row
 * first and one row per BetEntry after it. Position 0 is reserved for the header, so all adapter
 * methods offset list indexes by one.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.MainActivity_BigSmallTournament_3min;
import com.draravex.esports786.R;

import java.util.List;

public class MyHistoryAdapter_3min extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds the caller's own list, so the owner updates it and then notifies the adapter. List
     * index i sits at adapter position i + 1.
     */
    private final List<MainActivity_BigSmallTournament_3min.BetEntry> historyList;

    public MyHistoryAdapter_3min(List<MainActivity_BigSmallTournament_3min.BetEntry> historyList) {
        this.historyList = historyList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header and the bet rows each inflate their own layout into their own holder type.
        // That holder type is what onBindViewHolder checks later.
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
        // The header is left as inflated. For bet rows, position 1 shows get(0) and position 6
        // shows get(5).
        if (holder instanceof ViewHolders.MyHistoryViewHolder) {
            MainActivity_BigSmallTournament_3min.BetEntry bet = historyList.get(position - 1);

            ViewHolders.MyHistoryViewHolder viewHolder = ((ViewHolders.MyHistoryViewHolder) holder);

            viewHolder.periodText.setText("#" + bet.periodNumber);
            viewHolder.optionText.setText(bet.option);
            // With %.2f the amount must be floating-point or BigDecimal and is shown to two
            // decimals, so 250.0 becomes ₹250.00. The decimal mark follows the default locale.
            viewHolder.amountText.setText(String.format("₹%.2f", bet.amount));
            viewHolder.statusText.setText(bet.status);
            viewHolder.winningsText.setText(String.format("₹%.2f", bet.winnings));

            // Only a status exactly equal to "Win" turns green, and anything else, including other
            // casings, is red.
            viewHolder.statusText.setTextColor(bet.status.equals("Win")
                    ? 0xFF4CAF50  // Green
                    : 0xFFF44336); // Red
        }
    }


    @Override
    public int getItemCount() {
        // Counting the header in means the list always has at least one row.
        return historyList.size() + 1;
    }
}
