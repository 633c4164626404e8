/*
 * Binds coin-sharing history records from a FirebaseUI query to rows showing the receiver account,
 * the amount and the date. The base adapter reads each record from the database, hands it in as
 * model and keeps the rows in step with the query while it is listening. This class only inflates
 * the row layout and copies the three values into its text views.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.CoinSharingHistoryDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class CoinSharingHistoryListAdapter extends FirebaseRecyclerAdapter<CoinSharingHistoryDataHolder, CoinSharingHistoryListAdapter.CoinSharingHistoryListViewHolder> {

    /**
     * The options carry the query and the record type; rows appear only while the adapter is
     * listening to that query.
     */
    public CoinSharingHistoryListAdapter(@NonNull FirebaseRecyclerOptions<CoinSharingHistoryDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull CoinSharingHistoryListViewHolder holder, int position, @NonNull CoinSharingHistoryDataHolder model) {

        holder.receiverAccountNumberTv.setText(model.getAccountNumber());
        holder.sharingAmountTv.setText(model.getSharingAmount());
        holder.sharingDateTv.setText(model.getSharingDate());
        // The slide-in animation is loaded and attached on every bind, so a row animates again
        // each time it is recycled back onto the screen.
        holder.itemView.setAnimation(AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim));
    }

    @NonNull
    @Override
    public CoinSharingHistoryListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_sharing_item_layout, parent, false);
        return new CoinSharingHistoryListViewHolder(rootLayout);
    }

    public static class CoinSharingHistoryListViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so each bind reuses these views instead of searching the
         * layout again.
         */
        TextView receiverAccountNumberTv, sharingAmountTv, sharingDateTv;

        public CoinSharingHistoryListViewHolder(@NonNull View itemView) {
            super(itemView);
            receiverAccountNumberTv = itemView.findViewById(R.id.receiverAccountNumTV_coinSharingItem);
            sharingAmountTv = itemView.findViewById(R.id.coinAmountTV_coinSharingItem);
            sharingDateTv = itemView.findViewById(R.id.coinSharingDateTxt_coinSharingItem);
        }
    }
}
