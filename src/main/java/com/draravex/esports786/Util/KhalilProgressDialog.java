package com.draravex.esports786.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.draravex.esports786.R;

/**
 * Progress dialog showing a looping Lottie animation (a raw resource) above a message. The dialog
 * is built once in the constructor; show and dismiss can be called any number of times.
 */
public class KhalilProgressDialog {

    private final Dialog dialog;

    public KhalilProgressDialog(Context context, String message, int lottieRawRes, boolean cancelable) {
        dialog = new Dialog(context);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_khalil_progress);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);

        LottieAnimationView animationView = dialog.findViewById(R.id.lottieAnimation_progressDialog);
        animationView.setAnimation(lottieRawRes);
        // The animation loops until dismissal and is started once here, not on each show.
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();

        TextView messageTv = dialog.findViewById(R.id.messageTv_progressDialog);
        messageTv.setText(message);
    }

    public void showProgressDialog() {
        // Guarded so a second show or dismiss does nothing instead of stacking or erroring.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
