/*
 * Shows past matches in a RecyclerView, one row per MatchHistoryItem, with the result, bet,
 * winnings and date. The list is held by reference and read on every bind and count, so the rows
 * follow it once the adapter is notified of changes.
 */
package com.draravex.esports786;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.MatchHistoryItem;

import java.util.List;

public class MatchHistoryAdapter extends RecyclerView.Adapter<MatchHistoryAdapter.HistoryVH> {
    private final List<MatchHistoryItem> list;

    public MatchHistoryAdapter(List<MatchHistoryItem> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public HistoryVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_match_history, parent, false);
        return new HistoryVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryVH holder, int position) {
        MatchHistoryItem item = list.get(position);

        // Text and colour come from the same item, and the colour is also applied to the win
        // amount; a result of "win" shows as "WIN!".
        holder.tvResult.setText(item.getResult().toUpperCase() + "!");
        holder.tvResult.setTextColor(item.getResultColor());

        holder.tvBet.setText("Bet: \u20b9" + item.getBetAmount());
        holder.tvWinAmount.setText(item.getWinAmountText());
        holder.tvWinAmount.setTextColor(item.getResultColor());

        holder.tvDate.setText(item.getFormattedDate());

        // Icon visibility
        holder.ivWin.setVisibility("win".equals(item.getResult()) ? View.VISIBLE : View.GONE);
        // The comparisons are case-sensitive: "win", "lose" and "draw" each show only their own
        // icon, while any other value, such as "Win", hides all three.
        holder.ivLose.setVisibility("lose".equals(item.getResult()) ? View.VISIBLE : View.GONE);
        holder.ivDraw.setVisibility("draw".equals(item.getResult()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up each row's views once when the holder is made, so binding reuses them instead of
     * searching the layout again.
     */
    static class HistoryVH extends RecyclerView.ViewHolder {
        TextView tvResult, tvBet, tvWinAmount, tvDate;
        ImageView ivWin, ivLose, ivDraw;

        HistoryVH(View itemView) {
            super(itemView);
            tvResult    = itemView.findViewById(R.id.tv_result);
            tvBet       = itemView.findViewById(R.id.tv_bet);
            tvWinAmount = itemView.findViewById(R.id.tv_win_amount);
            tvDate      = itemView.findViewById(R.id.tv_date);
            ivWin       = itemView.findViewById(R.id.iv_win);
            ivLose      = itemView.findViewById(R.id.iv_lose);
            ivDraw      = itemView.findViewById(R.id.iv_draw);
        }
    }
}
