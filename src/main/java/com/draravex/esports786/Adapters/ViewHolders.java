/*
 * Groups three RecyclerView view holders used by list adapters. Two of them look up their row's
 * text views once at construction, so binding code can set text without repeated searches. The
 * third wraps a row with no child views.
 */
package com.draravex.esports786.Adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.R;

public class ViewHolders {

    /**
     * Caches four text views of a row. findViewById returns null for any id the inflated layout
     * lacks, so the layout must contain all four.
     */
    public static class GameHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView periodText;
        TextView numberText;
        TextView colorText;
        TextView sizeText;

        public GameHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            periodText = itemView.findViewById(R.id.periodText);
            numberText = itemView.findViewById(R.id.numberText);
            colorText = itemView.findViewById(R.id.colorText);
            sizeText = itemView.findViewById(R.id.sizeText);
        }
    }

    /**
     * Same pattern with five text views. The fields are package-private, so adapters in this
     * package can write to them directly.
     */
    public static class MyHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView periodText;
        TextView optionText;
        TextView amountText;
        TextView statusText;
        TextView winningsText;

        public MyHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            periodText = itemView.findViewById(R.id.periodText);
            optionText = itemView.findViewById(R.id.optionText);
            amountText = itemView.findViewById(R.id.amountText);
            statusText = itemView.findViewById(R.id.statusText);
            winningsText = itemView.findViewById(R.id.winningsText);
        }
    }

    /**
     * Keeps only the item view; any content of this row is reached through itemView.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
