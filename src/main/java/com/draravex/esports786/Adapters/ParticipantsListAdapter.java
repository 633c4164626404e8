/*
 * Lists the participants from a Firebase query, showing each one's game id beside a running
 * number. Rows and the item count come from the options given to the constructor. Binding derives
 * the number from the adapter position, not from any field in the data.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.ParticipantsListDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class ParticipantsListAdapter extends FirebaseRecyclerAdapter<ParticipantsListDataHolder, ParticipantsListAdapter.ParticipantsViewHolder> {

    public ParticipantsListAdapter(@NonNull FirebaseRecyclerOptions<ParticipantsListDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull ParticipantsViewHolder holder, int position, @NonNull ParticipantsListDataHolder model) {

        holder.participantsGameIdTv.setText(model.getGameId());

        // Numbers start at one: position 0 shows "1 -" and position 4 shows "5 -". Because the
        // number is worked out from the position rather than stored, it follows the order in which
        // the query returns participants.
        String participantNumTxt = String.valueOf(position + 1);
        holder.participantsNumberTv.setText(participantNumTxt + " -");

    }

    @NonNull
    @Override
    public ParticipantsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant, parent, false);
        return new ParticipantsViewHolder(rootView);
    }

    /**
     * Holds the two text views of one participant row, looked up once when the row is inflated, so
     * each bind only writes text.
     */
    public class ParticipantsViewHolder extends RecyclerView.ViewHolder {
        TextView participantsNumberTv;
        TextView participantsGameIdTv;

        public ParticipantsViewHolder(@NonNull View itemView) {
            super(itemView);

            participantsGameIdTv = itemView.findViewById(R.id.participantsGameIdTv_participantsItemLayout);
            participantsNumberTv = itemView.findViewById(R.id.participantsNumberTv_participantsItemLayout);

        }

    }

}
