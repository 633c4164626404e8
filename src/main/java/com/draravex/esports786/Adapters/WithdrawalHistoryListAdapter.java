/*
 * Shows withdrawal requests from Firebase Realtime Database in a RecyclerView. FirebaseUI's
 * adapter listens to the query in the options, converts each child into a
 * WithdrawalHistoryDataHolder and calls onBindViewHolder for each visible row. onCreateViewHolder
 * inflates the row layout, and the inner holder caches its views. Binding maps the stored
 * payment-method name to a label and logo, fills the amount, account, date and status texts, and
 * attaches an entry animation.
 */
package com.draravex.esports786.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.DataHolder.WithdrawalHistoryDataHolder;
import com.draravex.esports786.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Rows appear only while FirebaseUI is listening, either through startListening and stopListening
 * or through a lifecycle owner set in the options.
 */
public class WithdrawalHistoryListAdapter extends FirebaseRecyclerAdapter<WithdrawalHistoryDataHolder,
        WithdrawalHistoryListAdapter.WithdrawalHistoryListViewHolder> {

    public WithdrawalHistoryListAdapter(@NonNull FirebaseRecyclerOptions<WithdrawalHistoryDataHolder> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull WithdrawalHistoryListViewHolder holder, int position, @NonNull WithdrawalHistoryDataHolder model) {

        // getPaymentMethodName is called for each test, so it must not return null. The match is
        // an exact, case-sensitive equals against ten names, and the first match sets both the
        // label and the logo.
        if (model.getPaymentMethodName().equals("EasyPaisa")) {

            holder.paymentMethodNameTv.setText("EasyPaisa");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.easypaisa_png);

        } else if (model.getPaymentMethodName().equals("JazzCash")) {

            holder.paymentMethodNameTv.setText("JazzCash");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.jazzcash_logo);

        } else if (model.getPaymentMethodName().equals("GPay")) {

            holder.paymentMethodNameTv.setText("GPay");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.gpay_icon);

        } else if (model.getPaymentMethodName().equals("PayPal")) {

            holder.paymentMethodNameTv.setText("PayPal");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.paypal_icon);

        } else if (model.getPaymentMethodName().equals("UPI")) {

            holder.paymentMethodNameTv.setText("UPI");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.upi_png);

        } else if (model.getPaymentMethodName().equals("Paytm")) {

            holder.paymentMethodNameTv.setText("Paytm");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.paytm_logo);

        } else if (model.getPaymentMethodName().equals("PhonePe")) {

            holder.paymentMethodNameTv.setText("PhonePe");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.phonepe_logo);

        } else if (model.getPaymentMethodName().equals("FonePay")) {

            holder.paymentMethodNameTv.setText("FonePay");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.fonepay_logo);

        } else if (model.getPaymentMethodName().equals("ESewa")) {

            // This case shows a hyphenated label that differs from the stored name, so labels
            // cannot simply be taken from the stored value.
            holder.paymentMethodNameTv.setText("E-Sewa");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.esewa_logo);

        } else if (model.getPaymentMethodName().equals("Khalti")) {

            holder.paymentMethodNameTv.setText("Khalti");
            holder.paymentMethodLogoImage.setImageResource(R.drawable.khalti_logo);
        }


        // RecyclerView reuses holders, so these five texts are set on every bind, and a recycled
        // row then shows this model's values for them.
        holder.withdrawalCoinsTv.setText(model.getWithdrawalCoins());
        // The prefix is joined in code; for an account value of 12345 the text reads "Account ID:
        // 12345".
        holder.withdrawalAccountNumberTv.setText("Account ID: " + model.getAccountNumber());
        holder.withdrawalAccountHolderNameTv.setText("Account Title: " + model.getAccountHolderName());
        holder.withdrawalDateTv.setText("Request Date: " + model.getWithdrawalDate());
        // A fresh animation is loaded on each bind and attached to the row, to play when the row
        // is next drawn. Rows therefore animate again each time they are rebound while scrolling.
        Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.bottom_to_top_anim);
        holder.itemView.setAnimation(animation);
        holder.paymentStatusTv.setText("Status: " + model.getPaymentStatus());

    }

    @NonNull
    @Override
    public WithdrawalHistoryListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's own layout parameters are applied.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.withdraw_item_layout, parent, false);
        return new WithdrawalHistoryListViewHolder(rootView);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to the adapter. Views are looked
     * up once for each inflated row, not on each bind.
     */
    public class WithdrawalHistoryListViewHolder extends RecyclerView.ViewHolder {

        TextView withdrawalCoinsTv;
        TextView withdrawalAccountNumberTv;
        TextView withdrawalDateTv;
        TextView paymentStatusTv;
        ImageView paymentMethodLogoImage;
        TextView paymentMethodNameTv;
        TextView withdrawalAccountHolderNameTv;

        public WithdrawalHistoryListViewHolder(@NonNull View itemView) {
            super(itemView);

            withdrawalCoinsTv = itemView.findViewById(R.id.withdrawalAmountTxt_withdrawalItem);
            withdrawalAccountNumberTv = itemView.findViewById(R.id.withdrawalAccountNumber_withdrawalItem);
            withdrawalDateTv = itemView.findViewById(R.id.withdrawalDate_withdrawalItem);
            paymentStatusTv = itemView.findViewById(R.id.paymentStatusTv_withdrawalItem);
            paymentMethodLogoImage = itemView.findViewById(R.id.paymentMethodLogoImg);
            paymentMethodNameTv = itemView.findViewById(R.id.withdrawalMethodNameTv_withdrawalItem);
            withdrawalAccountHolderNameTv = itemView.findViewById(R.id.withdrawalAccountHolderNameTv_withdrawalItem);
        }
    }
}
