/*
 * Shows deposit history records from a FirebaseUI query, one row per deposit with its coin amount
 * and date. Rows whose record has a UTR also show the UTR and a status line; the others hide both.
 * Missing fields fall back to fixed text, so a partial record still binds.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.DepositHistoryDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class DepositHistoryListAdapter extends FirebaseRecyclerAdapter<
        DepositHistoryDataHolder, DepositHistoryListAdapter.DepositHistoryViewHolder> {

    public DepositHistoryListAdapter(@NonNull FirebaseRecyclerOptions<DepositHistoryDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull DepositHistoryViewHolder holder, int position, @NonNull DepositHistoryDataHolder model) {

        // A null coin value shows as "0 Coins Deposit"; a null date shows "Unknown Date".
        String depositCoins = model.getDepositCoins() != null ? model.getDepositCoins() : "0";
        holder.depositAmountTxt.setText(depositCoins + " Coins Deposit");

        String depositDate = model.getDepositDate() != null ? model.getDepositDate() : "Unknown Date";
        holder.depositDateTxt.setText(depositDate);

        // Show UTR and status only when a UTR is present
        if (model.getUtr() != null && !model.getUtr().isEmpty()) {
            // Visibility is set in both branches because a recycled holder keeps the visibility of
            // the row it showed before; an empty UTR takes the else branch just like a null one.
            holder.utrTxt.setVisibility(View.VISIBLE);
            holder.statusTxt.setVisibility(View.VISIBLE);

            holder.utrTxt.setText("UTR: " + model.getUtr());
            // A record with a UTR but no status reads "Status: Pending".
            holder.statusTxt.setText("Status: " + (model.getStatus() != null ? model.getStatus() : "Pending"));
        } else {
            holder.utrTxt.setVisibility(View.GONE);
            holder.statusTxt.setVisibility(View.GONE);
        }

        // Loaded on each bind, so a row animates whenever it is rebound.
        holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim));
    }

    @NonNull
    @Override
    public DepositHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_item_layout, parent, false);
        return new DepositHistoryViewHolder(rootLayout);
    }

    static class DepositHistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * utrTxt and statusTxt are filled only for rows with a UTR; the other two are set for
         * every row.
         */
        TextView depositAmountTxt, depositDateTxt, utrTxt, statusTxt;

        public DepositHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            depositAmountTxt = itemView.findViewById(R.id.depositAmountTxt_add_money_request_item);
            depositDateTxt = itemView.findViewById(R.id.depositDateTxt_add_money_request_item);
            statusTxt = itemView.findViewById(R.id.statusTxt_add_money_request_item);
            utrTxt = itemView.findViewById(R.id.utrTxt_add_money_request_item);
        }
    }
}
