/*
 * Keeps a reference to the Round list it is given and takes its row count from that list. It
 * formats each round's number and multiplier into the two text views of item_stats_round, and each
 * view holder looks up those views once when created.
 */
package com.draravex.esports786.Fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.Round;
import com.draravex.esports786.R;

import java.util.List;

/**
 * One row per finished Aviator round: its number and the multiplier it crashed at. Reads the
 * caller's list directly, so the owner must notify after changing it.
 */
public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.StatsViewHolder> {

    private final List<Round> rounds;

    public StatsAdapter(List<Round> rounds) {
        // Only the reference is final, so the owner can still add or remove rounds, and a null
        // list would fail in getItemCount.
        this.rounds = rounds;
    }

    @NonNull
    @Override
    public StatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stats_round, parent, false);
        return new StatsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatsViewHolder holder, int position) {
        Round round = rounds.get(position);
        // The number is appended as is, so round 7 shows as "Round 7".
        holder.roundText.setText("Round " + round.roundNumber);
        // %.2f rounds to two decimal places, so 1.456 shows as "1.46x", and the default locale
        // decides the decimal separator.
        holder.multiplierText.setText(String.format("%.2fx", round.multiplier));
    }

    @Override
    public int getItemCount() {
        return rounds.size();
    }

    /**
     * Being static, the holder keeps no reference to the adapter.
     */
    static class StatsViewHolder extends RecyclerView.ViewHolder {
        TextView roundText;
        TextView multiplierText;

        StatsViewHolder(@NonNull View itemView) {
            super(itemView);
            roundText = itemView.findViewById(R.id.roundText);
            multiplierText = itemView.findViewById(R.id.roundMultiplierText);
        }
    }
}
