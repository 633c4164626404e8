/*
 * Builds a new dialog on every call and shows it at once, keeping no reference to it. The caller
 * therefore cannot close it later: only the OK button or a back press dismisses it, because the
 * dialog is cancelable.
 */
package com.draravex.esports786.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.draravex.esports786.R;

/**
 * One-off dialog with a Lottie animation (a raw resource), a message and an OK button that closes
 * it.
 */
public class SuccessDialog {

    public static void showSuccessDialog(Context context, String message, int lottieRawRes) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success_lottie);
        // The window can be null, so it is checked first. The transparent background lets the
        // layout's own shape show instead of the default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);

        LottieAnimationView animationView = dialog.findViewById(R.id.lottieAnimation_successDialog);
        animationView.setAnimation(lottieRawRes);
        // No repeat count is set, so the animation plays once. The progress dialog, by contrast,
        // loops its animation.
        animationView.playAnimation();

        TextView messageTv = dialog.findViewById(R.id.messageTv_successDialog);
        messageTv.setText(message);

        Button okBtn = dialog.findViewById(R.id.okBtn_successDialog);
        // The lambda captures the local dialog, so each dialog's button closes only that dialog.
        okBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
