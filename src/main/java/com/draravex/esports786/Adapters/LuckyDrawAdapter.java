/*
 * Lists lucky draws and lets the signed-in user join one by paying its entry fee from a balance
 * stored in the Firebase Realtime Database. Binding a row shows the static draw details straight
 * away. It then reads the draw's participants once to fill the slot count, progress, joined state
 * and button, and to attach the join and participant-list handlers. Joining runs through several
 * steps: a balance read, a confirm dialog, a messaging token fetch, a transaction that adds the
 * user under participants, and then one multi-path update that stores the token and deducts the
 * fee. Each bind also calls checkAndSelectWinner, which picks a random participant for a draw past
 * its end date that is still "upcoming", and credits the winning amount to that participant's
 * balance.
 */
package com.draravex.esports786.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.LuckyDrawDataHolder;
import com.draravex.esports786.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;


public class LuckyDrawAdapter extends RecyclerView.Adapter<LuckyDrawAdapter.LuckyDrawViewHolder> {

    /**
     * Used for inflating rows, Glide loads, toasts and dialogs, so it must outlive the adapter's
     * callbacks.
     */
    private final Context context;
    /**
     * Not final, because updateList swaps the whole list. A null list is reported as zero rows by
     * getItemCount.
     */
    private List<LuckyDrawDataHolder> drawList;
    /**
     * Read once from "accountPref"; it is used as the participant key and as the account path. It
     * is null when no value was saved.
     */
    private final String mobileNumber;
    /**
     * Falls back to "User" when no name was saved, and is stored with the mobile number as a
     * participant's display value.
     */
    private final String userName;

    public LuckyDrawAdapter(Context context, List<LuckyDrawDataHolder> drawList) {
        this.context = context;
        this.drawList = drawList;
        SharedPreferences prefs = context.getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        this.mobileNumber = prefs.getString("mobileNumber", null);
        this.userName = prefs.getString("userName", "User");
    }

    /**
     * Replaces the list reference rather than copying it, and redraws every row, which restarts
     * the participant read for each visible draw.
     */
    public void updateList(List<LuckyDrawDataHolder> newList) {
        this.drawList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LuckyDrawViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lucky_draw, parent, false);
        return new LuckyDrawViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LuckyDrawViewHolder holder, int position) {
        LuckyDrawDataHolder model = drawList.get(position);
        // A null entry leaves the recycled row showing whatever it was last bound to.
        if (model == null) return;

        holder.title.setText(model.getTitle());
        holder.entryAmount.setText("Entry: ₹" + model.getEntryAmount());
        holder.winningAmount.setText("Win: ₹" + model.getWinningAmount());
        holder.dateRange.setText(model.getStartDate() + " - " + model.getEndDate());

        Glide.with(context)
                .load(model.getImageUrl())
                .placeholder(R.drawable.image_error)
                .error(R.drawable.image_error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.image);

        // The draw id is tagged on the row so the participant callback can tell whether the row
        // was rebound to another draw before the read returned.
        holder.itemView.setTag(model.getId());
        // Clearing both listeners stops a recycled row from acting for its previous draw until
        // this draw's participant data arrives.
        holder.joinButton.setOnClickListener(null);
        holder.participants.setOnClickListener(null);

        DatabaseReference drawRef = FirebaseDatabase.getInstance()
                .getReference("LuckyDraws")
                .child(model.getId());

        // One read of the participants node drives the whole dynamic part of the row; the row is
        // refreshed only through notifyItemChanged or a rebind.
        drawRef.child("participants").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Drops results for a draw this row no longer shows, such as after fast scrolling
                // recycled the view.
                if (!model.getId().equals(holder.itemView.getTag())) return;
                // Each child of participants is one joined user, so the child count is the number
                // of filled slots.
                int filledSlots = (int) snapshot.getChildrenCount();
                int totalSlots = model.getTotalSlots();
                int slotsLeft = totalSlots - filledSlots;

                holder.slotInfo.setText("Filled: " + filledSlots + " / " + totalSlots + " | Slots Left: " + slotsLeft);
                holder.participants.setText("Participants: " + filledSlots);

                // Percentage is rounded down by the int cast, so 7 of 20 slots gives 35. A draw
                // with no slots shows 0 instead of dividing by zero.
                int progress = totalSlots > 0 ? (int) ((filledSlots * 100.0f) / totalSlots) : 0;
                holder.progressBar.setProgress(progress);

                // Participants are keyed by mobile number, so joining is one entry per account.
                boolean isJoined = snapshot.hasChild(mobileNumber);
                boolean isFull = filledSlots >= totalSlots;

                // Button text gives priority to Joined over Full, so a user in a full draw sees
                // Joined.
                holder.joinButton.setEnabled(!isJoined && !isFull);
                holder.joinButton.setText(isJoined ? "Joined" : isFull ? "Full" : "Join Now");
                holder.youParticipated.setVisibility(isJoined ? View.VISIBLE : View.GONE);

                // Runs on every bind that gets participant data, so the winner check repeats
                // whenever the row is redrawn.
                checkAndSelectWinner(model, drawRef);

                holder.joinButton.setOnClickListener(v -> {
                    // isFull and isJoined are the values captured at bind time; the transaction
                    // below checks them again against live data.
                    if (isFull || isJoined) return;

                    int entryAmount = model.getEntryAmount();
                    DatabaseReference balanceRef = FirebaseDatabase.getInstance().getReference("Accounts")
                            .child(mobileNumber).child("accountBalance");
                    balanceRef.get().addOnSuccessListener(balanceSnap -> {
                        // A missing balance node counts as zero, so the user is told the balance
                        // is insufficient.
                        Double currentBalance = balanceSnap.exists() ? balanceSnap.getValue(Double.class) : 0.0;

                        if (currentBalance < entryAmount) {
                            Toast.makeText(context, "Insufficient balance", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        new android.app.AlertDialog.Builder(context)
                                .setTitle("Confirm Join")
                                .setMessage("Entry fee ₹" + entryAmount + ". Join this draw?")
                                .setPositiveButton("Join", (dialog, which) -> {
                                    // The messaging token is fetched before the slot is claimed so
                                    // it can be saved together with the fee deduction.
                                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                                        drawRef.child("participants").runTransaction(new Transaction.Handler() {
                                            @NonNull
                                            @Override
                                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                                // The transaction sees the current server data, so
                                                // it refuses a second entry for the same number, or
                                                // a slot beyond totalSlots, even when another device
                                                // joined after this row was bound.
                                                if (currentData.hasChild(mobileNumber) || currentData.getChildrenCount() >= totalSlots) {
                                                    return Transaction.abort();
                                                }
                                                // Stored value is the display text later listed in
                                                // the participants dialog, such as "User - "
                                                // followed by the number.
                                                currentData.child(mobileNumber).setValue(userName + " - " + mobileNumber);
                                                return Transaction.success(currentData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                                                // An aborted transaction arrives with committed
                                                // false and usually a null error, which shows
                                                // "Unable to join". The row is then redrawn to show
                                                // the current state.
                                                if (!committed) {
                                                    Toast.makeText(context, error != null ? "Error: " + error.getMessage() : "Unable to join", Toast.LENGTH_SHORT).show();
                                                    notifyItemChanged(holder.getAdapterPosition());
                                                    return;
                                                }
                                                // Both paths go in one updateChildren call, so the
                                                // token and the fee deduction succeed or fail
                                                // together.
                                                Map<String, Object> updates = new HashMap<>();
                                                updates.put("LuckyDraws/" + model.getId() + "/fcmTokens/" + mobileNumber, token);
                                                // ServerValue.increment applies the subtraction on
                                                // the server, so concurrent balance changes are not
                                                // overwritten. An entry of 50 adds -50.
                                                updates.put("Accounts/" + mobileNumber + "/accountBalance", ServerValue.increment(-entryAmount));
                                                FirebaseDatabase.getInstance().getReference().updateChildren(updates, (updateError, ref) -> {
                                                    if (updateError != null) {
                                                        // If the update fails, the participant entry added
                                                        // by the transaction is deleted again, so the user
                                                        // is not left joined without paying.
                                                        drawRef.child("participants").child(mobileNumber).removeValue();
                                                        Toast.makeText(context, "Error: " + updateError.getMessage(), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(context, "Successfully joined!", Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Redraws the row so the button and counts show the
                                                    // new state; this reruns the participant read.
                                                    notifyItemChanged(holder.getAdapterPosition());
                                                });
                                            }
                                        });
                                    });
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    });
                });

                // Lists names from the snapshot read at bind time, so users who joined later
                // appear only after the row is rebound.
                holder.participants.setOnClickListener(v -> {
                    List<String> names = new ArrayList<>();
                    for (DataSnapshot userSnap : snapshot.getChildren()) {
                        names.add("• " + userSnap.getValue(String.class));
                    }

                    new android.app.AlertDialog.Builder(context)
                            .setTitle("Participants")
                            .setMessage(names.isEmpty() ? "No participants yet" : TextUtils.join("\n", names))
                            .setPositiveButton("Close", null)
                            .show();
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(context, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Picks and pays a winner once a draw is over. The winner node is set inside a transaction
     * that aborts when a winner already exists, so only one device's choice can commit, even
     * though every bind may call this. Only the device whose transaction commits marks the draw
     * completed and credits the prize.
     */
    private void checkAndSelectWinner(LuckyDrawDataHolder model, DatabaseReference drawRef) {
        try {
            // The end date must match "dd MMM yyyy" in the device locale; a parse failure throws
            // and is reported by the catch as a toast.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            Date endDate = sdf.parse(model.getEndDate());
            Date currentDate = new Date();

            // A parsed end date is midnight at the start of that day, so the check passes from the
            // start of the end date onward, and only while status is "upcoming".
            if (currentDate.after(endDate) && model.getStatus().equals("upcoming")) {
                drawRef.child("participants").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<String> participants = new ArrayList<>();
                        for (DataSnapshot userSnap : snapshot.getChildren()) {
                            // Participant keys are mobile numbers, so the chosen key doubles as
                            // the winner's account id.
                            participants.add(userSnap.getKey());
                        }

                        // With no participants, no winner is set and the status stays "upcoming",
                        // so the check runs again on later binds.
                        if (!participants.isEmpty()) {
                            // nextInt(size) gives an index from 0 to size - 1; with 4
                            // participants, it is one of 0, 1, 2 or 3.
                            String winnerMobile = participants.get(new SecureRandom().nextInt(participants.size()));

                            drawRef.child("winner").runTransaction(new Transaction.Handler() {
                                @NonNull
                                @Override
                                public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                    // An existing winner makes the transaction abort, so the value
                                    // chosen here is used only if the node is still empty on the
                                    // server.
                                    if (currentData.getValue() != null) return Transaction.abort();
                                    currentData.setValue(winnerMobile);
                                    return Transaction.success(currentData);
                                }

                                @Override
                                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                                    // Only the committed transaction goes on to mark the draw
                                    // completed and pay out.
                                    if (!committed) return;
                                    drawRef.child("type").setValue("completed");
                                    drawRef.child("status").setValue("completed");

                                    DatabaseReference walletRef = FirebaseDatabase.getInstance()
                                            .getReference("Accounts").child(winnerMobile);
                                    // Adds the winning amount on the server to the winner's
                                    // current balance rather than overwriting it.
                                    walletRef.child("accountBalance").setValue(ServerValue.increment(model.getWinningAmount()));
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
        } catch (Exception e) {
            // Covers a date that fails to parse, among any other exception raised while starting
            // the check.
            Toast.makeText(context, "Error checking draw status", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows instead of failing.
        return drawList != null ? drawList.size() : 0;
    }

    /**
     * Looks up every row view once and keeps it for reuse; each id must exist in the
     * item_lucky_draw layout.
     */
    static class LuckyDrawViewHolder extends RecyclerView.ViewHolder {
        TextView title, entryAmount, winningAmount, slotInfo, participants, dateRange, youParticipated;
        ImageView image;
        ProgressBar progressBar;
        Button joinButton;

        public LuckyDrawViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvDrawTitle);
            entryAmount = itemView.findViewById(R.id.tvEntryAmount);
            winningAmount = itemView.findViewById(R.id.tvWinningAmount);
            slotInfo = itemView.findViewById(R.id.tvSlotInfo);
            participants = itemView.findViewById(R.id.tvParticipants);
            dateRange = itemView.findViewById(R.id.tvStartEndDate);
            youParticipated = itemView.findViewById(R.id.tvYouParticipated);
            image = itemView.findViewById(R.id.imageBanner);
            progressBar = itemView.findViewById(R.id.progressBarSlots);
            joinButton = itemView.findViewById(R.id.btnJoinNow);
        }
    }
}
