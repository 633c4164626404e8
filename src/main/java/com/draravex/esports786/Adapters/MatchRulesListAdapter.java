/*
 * Fills a RecyclerView with rules from a FirebaseRecyclerOptions source, one TextView row per
 * MatchRulesListDataHolder. FirebaseRecyclerAdapter supplies the item count and the parsed model
 * for each position. This class only inflates match_rules_item_layout and copies each rule's text
 * into it.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.MatchRulesListDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class MatchRulesListAdapter extends FirebaseRecyclerAdapter<MatchRulesListDataHolder, MatchRulesListAdapter.MatchRulesListViewHolder> {

    public MatchRulesListAdapter(@NonNull FirebaseRecyclerOptions<MatchRulesListDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull MatchRulesListViewHolder holder, int position, @NonNull MatchRulesListDataHolder model) {
        // Rows are recycled, so the text is set on every bind to replace whatever an earlier rule
        // left in the holder.
        holder.ruleTv.setText(model.getRuleText());
    }

    @NonNull
    @Override
    public MatchRulesListAdapter.MatchRulesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_rules_item_layout, parent, false);
        return new MatchRulesListViewHolder(view);
    }

    public class MatchRulesListViewHolder extends RecyclerView.ViewHolder {
        TextView ruleTv;

        public MatchRulesListViewHolder(@NonNull View itemView) {
            super(itemView);

            // The lookup runs once per holder, not on each bind.
            ruleTv = itemView.findViewById(R.id.ruleTv_matchRuleItemLayout);
        }
    }
}
