/*
 * Shows bet options as cards and lets the user pick one that the current balance allows. update
 * replaces the rows and balance and clears any pick. onBindViewHolder styles each card as locked,
 * selected or selectable from canPlay and selectedPos. A tap on a playable card that is not
 * already picked moves selectedPos, rebinds the old and new cards, then reports the pick to the
 * listener, so binding and taps read the same selectedPos and userBalance.
 */
package com.draravex.esports786.Adapters;

import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.BetOption;
import com.draravex.esports786.R;

import java.util.ArrayList;
import java.util.List;

public class BetAdapter extends RecyclerView.Adapter<BetAdapter.ViewHolder> {

    /**
     * Receives the list index and option of the card just picked; it is not called for locked
     * cards or for a tap on the card already picked.
     */
    public interface OnBetClickListener {
        void onBetClick(int position, BetOption option);
    }

    /**
     * Owned by the adapter: update copies the caller's options into it, so later changes to the
     * caller's list reach the rows only through another update.
     */
    private final List<BetOption> betList = new ArrayList<>();
    private int userBalance;
    /**
     * Index of the highlighted card, or NO_POSITION when none is picked.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private OnBetClickListener listener;

    public BetAdapter(OnBetClickListener listener) {
        this.listener = listener;
    }

    /**
     * The pick is reset because an old index could point at a different option in the new list.
     */
    public void update(List<BetOption> newList, int balance) {
        betList.clear();
        betList.addAll(newList);
        userBalance = balance;
        selectedPos = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * The position is stored as given, but only indexes inside the list are rebound, so
     * NO_POSITION clears the highlight without touching a missing row; moving from 2 to 4 rebinds
     * cards 2 and 4.
     */
    public void setSelectedPosition(int position) {
        int previousSelectedPos = selectedPos;
        selectedPos = position;
        if (previousSelectedPos != RecyclerView.NO_POSITION && previousSelectedPos < betList.size()) {
            notifyItemChanged(previousSelectedPos);
        }
        if (position != RecyclerView.NO_POSITION && position < betList.size()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bet_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BetOption bet = betList.get(position);
        boolean canPlay = bet.canPlay(userBalance);
        boolean isSelected = (position == selectedPos);

        holder.tvAmount.setText("₹" + bet.getAmount());
        holder.tvPot.setText("₹" + bet.getPot());
        holder.tvLabel.setText(bet.getLabel());

        // A recycled card may still run the pulse started for an earlier selected row, so it is
        // stopped before the state below decides whether to start it again.
        holder.cardRoot.clearAnimation();

        // Each branch sets text, enabled state, colours and elevation itself, since a recycled
        // holder keeps whatever the last bound row left.
        if (!canPlay) {
            // 🔒 Locked state
            holder.btnAction.setText("LOCKED");
            holder.btnAction.setEnabled(false);
            holder.btnAction.setTextColor(Color.parseColor("#FF5722"));
            holder.btnAction.setBackgroundResource(R.drawable.btn_glow_disabled);
            holder.ivLock.setVisibility(View.VISIBLE);
            holder.cardRoot.setCardElevation(4f);
            holder.cardRoot.setCardBackgroundColor(Color.parseColor("#2D2D2D"));

        } else {
            holder.ivLock.setVisibility(View.GONE);

            if (isSelected) {
                holder.btnAction.setText("SELECTED");
                holder.btnAction.setEnabled(true);
                holder.btnAction.setTextColor(Color.parseColor("#00FFB2"));
                holder.btnAction.setBackgroundResource(R.drawable.btn_glow_selected);

                // 🌟 Glowing Selection Effect
                holder.cardRoot.setCardBackgroundColor(Color.parseColor("#1A3C34"));
                holder.cardRoot.setCardElevation(16f);

                Animation selectAnim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.pulse);
                holder.cardRoot.startAnimation(selectAnim);

            } else {
                holder.btnAction.setText("SELECT");
                holder.btnAction.setEnabled(true);
                holder.btnAction.setTextColor(Color.parseColor("#FFFFFF"));
                holder.btnAction.setBackgroundResource(R.drawable.btn_glow);
                holder.cardRoot.setCardBackgroundColor(Color.parseColor("#2D1B4E"));
                holder.cardRoot.setCardElevation(6f);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, because rows may have
            // moved since; NO_POSITION means the card is leaving the list, so the tap is ignored.
            int currentPos = holder.getAdapterPosition();
            if (currentPos == RecyclerView.NO_POSITION) return;

            BetOption currentBet = betList.get(currentPos);
            boolean clickable = currentBet.canPlay(userBalance);

            // Taps on locked cards or on the card already picked do nothing, so the listener fires
            // only when the pick really changes.
            if (clickable && selectedPos != currentPos) {
                int oldPos = selectedPos;
                selectedPos = currentPos;
                if (oldPos != RecyclerView.NO_POSITION) notifyItemChanged(oldPos);
                notifyItemChanged(currentPos);

                // Haptic Feedback
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                if (listener != null)
                    listener.onBetClick(currentPos, currentBet);
            }
        });
    }

    @Override
    public int getItemCount() {
        return betList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAmount, tvPot, tvLabel;
        Button btnAction;
        CardView cardRoot;
        ImageView ivLock;

        ViewHolder(View itemView) {
            super(itemView);
            tvAmount = itemView.findViewById(R.id.tv_amount);
            tvPot = itemView.findViewById(R.id.tv_pot);
            tvLabel = itemView.findViewById(R.id.tv_label);
            btnAction = itemView.findViewById(R.id.btn_action);
            cardRoot = itemView.findViewById(R.id.card_root);
            ivLock = itemView.findViewById(R.id.iv_lock);
        }
    }
}
