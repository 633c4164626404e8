/*
 * Lets a logged-in user ask for coins to be added to their wallet after paying outside the app,
 * and records that request in Firebase for an admin to check. On creation and on each online
 * resume it loads the user's payment settings (QR image, UPI ID, minimum amount, instructions) and
 * the global on/off flag, which turns the inputs on or off. The gallery picker feeds
 * selectedImageUri through onActivityResult. Confirm runs validateInputs, which reads minCoins and
 * that URI, then submitAddMoneyRequest, which uploads the screenshot, gets its URL, writes a
 * Pending AddMoneyModel under the user's DepositHistory and resets the form.
 */
package com.draravex.esports786.Fragments;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.draravex.esports786.InternetErrorActivity;
import com.draravex.esports786.LoginActivity;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.CheckInternetConnection;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AddMoneyFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the gallery pick.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * The same id is used to register the channel in createNotificationChannel and to post in
     * sendLocalNotification, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "DepositNotificationChannel";
    /**
     * A fixed id means each new submission notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 100;
    TextInputEditText amountEditText, utrEditText;
    Button confirmAddMoneyBtn, selectImageBtn;
    TextView upiIdText, instructionText;
    ImageButton copyUpiBtn;
    ImageView qrImageView, paymentScreenshotPreview;
    FirebaseDatabase firebaseDatabase;
    FirebaseStorage firebaseStorage;
    SharedPreferences accountPref, appControlPref;
    KhalilProgressDialog progressDialog;
    /**
     * Set true in onStart and cleared at the end of onResume, so a fresh start while offline opens
     * the error screen once (from onStart), while a resume without a preceding start opens it from
     * onResume.
     */
    boolean checkedOnStart;
    /**
     * Null until a gallery pick succeeds and reset to null after a successful submit;
     * validateInputs refuses to submit while it is null.
     */
    private Uri selectedImageUri;
    /**
     * Written by every settings load; 0 means no minimum is enforced, any positive value is the
     * smallest accepted amount.
     */
    private long minCoins = 0; // Default to 0 if not set

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_add_money, container, false);
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bottom_anim));

        // Initialize views
        amountEditText = view.findViewById(R.id.amountEditText);
        utrEditText = view.findViewById(R.id.utrEditText);
        confirmAddMoneyBtn = view.findViewById(R.id.confirmAddMoneyBtn);
        selectImageBtn = view.findViewById(R.id.selectImageBtn);
        upiIdText = view.findViewById(R.id.upiIdText);
        copyUpiBtn = view.findViewById(R.id.copyUpiBtn);
        qrImageView = view.findViewById(R.id.qrImageView);
        paymentScreenshotPreview = view.findViewById(R.id.paymentScreenshotPreview);
        instructionText = view.findViewById(R.id.instructionText);

        // Configure inputs
        amountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        utrEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The preview stays hidden until an image is picked and decoded.
        paymentScreenshotPreview.setVisibility(View.GONE);

        // Initialize Firebase and SharedPreferences
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        // accountPref supplies the login identity (mobileNumber, userName); appControlPref
        // supplies a fallback UPI ID.
        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);
        appControlPref = getActivity().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);
        progressDialog = new KhalilProgressDialog(getActivity(), "Please wait...", R.raw.loading2, false);

        // Create notification channel
        createNotificationChannel();

        // Store FCM token
        storeFcmToken();

        // Fetch settings
        fetchSettings();

        // Check if addMoneyEnable is true
        checkAddMoneyStatus();

        // Copy UPI ID to clipboard
        copyUpiBtn.setOnClickListener(v -> {
            // Copies whatever text fetchSettings last put in the view, so before settings arrive
            // it copies the layout's initial text.
            String upiId = upiIdText.getText().toString();
            if (!upiId.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("UPI ID", upiId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "UPI ID copied to clipboard", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "No UPI ID available", Toast.LENGTH_SHORT).show();
            }
        });

        // Select image from gallery
        selectImageBtn.setOnClickListener(v -> {
            // The chosen image comes back in onActivityResult under PICK_IMAGE_REQUEST.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        });

        // Confirm add money
        confirmAddMoneyBtn.setOnClickListener(v -> {
            // validateInputs stops at the first failing check and shows its own error, so a
            // request is only sent once every check passes.
            if (validateInputs()) {
                submitAddMoneyRequest();
            }
        });

        return view;
    }

    private void createNotificationChannel() {
        // Notification channels only exist from API 26; older versions rely on the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Deposit Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications for deposit requests");
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void storeFcmToken() {
        // A null default lets a missing key and an empty value both end the method without a token
        // write.
        String mobile = accountPref.getString("mobileNumber", null);
        if (mobile == null || mobile.isEmpty()) {
            return;
        }

        // The token arrives asynchronously and is written to Accounts/<mobile>/fcmToken,
        // overwriting any earlier value; failed token fetches are ignored silently.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String fcmToken = task.getResult();
                        firebaseDatabase.getReference("Accounts")
                                .child(mobile)
                                .child("fcmToken")
                                .setValue(fcmToken)
                                .addOnFailureListener(e -> Toast.makeText(getActivity(), "Failed to store FCM token: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                });
    }

    private void fetchSettings() {
        // Settings are keyed by user name, not by the mobile number used for Accounts.
        String userName = accountPref.getString("userName", "");
        if (userName.isEmpty()) {
            Toast.makeText(getActivity(), "User not logged in", Toast.LENGTH_SHORT).show();
            redirectToLogin();
            return;
        }

        // Realtime Database keys may not contain . # $ [ ], so these become underscores, then each
        // whitespace run becomes one underscore; for example "pro.gamer  #1" becomes "pro_gamer
        // _1" and then "pro_gamer__1".
        final String sanitizedUserName = userName.replaceAll("[.#$\\[\\]]", "_").replaceAll("\\s+", "_");

        progressDialog.showProgressDialog();
        // A single-value read fetches the node once per call; later edits to it are not seen until
        // the next fetchSettings.
        DatabaseReference settingsRef = firebaseDatabase.getReference("Settings").child(sanitizedUserName);
        settingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressDialog.dismissProgressDialog();
                if (snapshot.exists()) {
                    // Each field is read on its own; a missing child yields null, which the
                    // fallbacks below handle.
                    String imageUrl = snapshot.child("scannerImageUrl").getValue(String.class);
                    String upiId = snapshot.child("upiId").getValue(String.class);
                    Long minCoinsValue = snapshot.child("minCoins").getValue(Long.class);
                    String paymentInstructions = snapshot.child("paymentInstructions").getValue(String.class);

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        // Picasso loads asynchronously and swaps in the bundled QR drawable if the
                        // URL fails to load.
                        Picasso.get()
                                .load(imageUrl)
                                .error(R.drawable.ffqr)
                                .into(qrImageView);
                    } else {
                        qrImageView.setImageResource(R.drawable.ffqr);
                    }

                    if (upiId != null && !upiId.isEmpty()) {
                        upiIdText.setText(upiId);
                    } else {
                        // Without a UPI ID in settings, the one stored in appControlPref is used,
                        // or the built-in default string if that is absent too.
                        upiIdText.setText(appControlPref.getString("upiId", "merchant@okbizaxis"));
                    }

                    // A missing minCoins gives 0, so validateInputs then accepts any parseable
                    // amount, including 0.
                    minCoins = minCoinsValue != null ? minCoinsValue : 0; // Set minCoins or default to 0

                    if (paymentInstructions != null && !paymentInstructions.isEmpty()) {
                        instructionText.setText(paymentInstructions);
                    } else {
                        instructionText.setText("Step 1: Scan the QR code or use the provided UPI ID to make the payment.\n\n" +
                                "Step 2: Enter the exact amount you paid.\n\n" +
                                "Step 3: Enter the UTR/Reference number.\n\n" +
                                "Step 4: Upload your payment screenshot.\n\n" +
                                "Step 5: Tap 'Send for Confirmation' to submit your request.\n\n" +
                                "⏳ Note: Your request will be verified by the admin within 30 minutes to 1 hour. Once confirmed, the amount will be added to your wallet.");
                    }
                } else {
                    // With no settings node at all, every field takes the same defaults as when
                    // single fields are missing.
                    upiIdText.setText(appControlPref.getString("upiId", "merchant@okbizaxis"));
                    qrImageView.setImageResource(R.drawable.ffqr);
                    minCoins = 0; // Default to 0
                    instructionText.setText("Step 1: Scan the QR code or use the provided UPI ID to make the payment.\n\n" +
                            "Step 2: Enter the exact amount you paid.\n\n" +
                            "Step 3: Enter the UTR/Reference number.\n\n" +
                            "Step 4: Upload your payment screenshot.\n\n" +
                            "Step 5: Tap 'Send for Confirmation' to submit your request.\n\n" +
                            "⏳ Note: Your request will be verified by the admin within 30 minutes to 1 hour. Once confirmed, the amount will be added to your wallet.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismissProgressDialog();
                // A failed read also falls back to defaults, so the payment details remain visible
                // after the error toast.
                Toast.makeText(getActivity(), "Failed to load settings: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                upiIdText.setText(appControlPref.getString("upiId", "merchant@okbizaxis"));
                qrImageView.setImageResource(R.drawable.ffqr);
                minCoins = 0; // Default to 0
                instructionText.setText("Step 1: Scan the QR code or use the provided UPI ID to make the payment.\n\n" +
                        "Step 2: Enter the exact amount you paid.\n\n" +
                        "Step 3: Enter the UTR/Reference number.\n\n" +
                        "Step 4: Upload your payment screenshot.\n\n" +
                        "Step 5: Tap 'Send for Confirmation' to submit your request.\n\n" +
                        "⏳ Note: Your request will be verified by the admin within 30 minutes to 1 hour. Once confirmed, the amount will be added to your wallet.");
            }
        });
    }

    private void checkAddMoneyStatus() {
        // Shown here and dismissed in either callback below.
        progressDialog.showProgressDialog();
        firebaseDatabase.getReference("AppControl")
                .child("addMoneyEnable")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        progressDialog.dismissProgressDialog();
                        // The form is only enabled when the node exists and holds true; a missing
                        // node, false or a non-boolean value all count as disabled.
                        boolean isEnabled = snapshot.exists() && Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                        if (isEnabled) {
                            // Enable views
                            amountEditText.setEnabled(true);
                            utrEditText.setEnabled(true);
                            confirmAddMoneyBtn.setEnabled(true);
                            copyUpiBtn.setEnabled(true);
                            selectImageBtn.setEnabled(true);
                            qrImageView.setVisibility(View.VISIBLE);
                            instructionText.setVisibility(View.VISIBLE);
                            // Restore normal appearance
                            confirmAddMoneyBtn.setBackgroundResource(R.drawable.gradient_background);
                            // Tints are reset because an earlier disabled pass in this fragment
                            // may have greyed them.
                            amountEditText.setBackgroundTintList(getResources().getColorStateList(R.color.textbox_background));
                            utrEditText.setBackgroundTintList(getResources().getColorStateList(R.color.textbox_background));
                            selectImageBtn.setBackgroundTintList(getResources().getColorStateList(R.color.colorAccent));
                        } else {
                            // Disable views
                            amountEditText.setEnabled(false);
                            utrEditText.setEnabled(false);
                            confirmAddMoneyBtn.setEnabled(false);
                            copyUpiBtn.setEnabled(false);
                            selectImageBtn.setEnabled(false);
                            qrImageView.setVisibility(View.GONE);
                            instructionText.setVisibility(View.GONE);
                            // The preview is hidden, but selectedImageUri keeps any earlier pick.
                            paymentScreenshotPreview.setVisibility(View.GONE);
                            // Grey out views
                            confirmAddMoneyBtn.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                            amountEditText.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                            utrEditText.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                            selectImageBtn.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                            // Show dialog with dialog_disabled_feature.xml
                            showDisabledDialog();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A read error is treated the same as a disabled flag: inputs locked,
                        // greyed and the dialog shown.
                        progressDialog.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Error checking feature status: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        // Disable views on error
                        amountEditText.setEnabled(false);
                        utrEditText.setEnabled(false);
                        confirmAddMoneyBtn.setEnabled(false);
                        copyUpiBtn.setEnabled(false);
                        selectImageBtn.setEnabled(false);
                        qrImageView.setVisibility(View.GONE);
                        instructionText.setVisibility(View.GONE);
                        paymentScreenshotPreview.setVisibility(View.GONE);
                        confirmAddMoneyBtn.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                        amountEditText.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                        utrEditText.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                        selectImageBtn.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
                        // Show dialog even on error
                        showDisabledDialog();
                    }
                });
    }

    private void showDisabledDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to be called before setContentView, otherwise Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape and corners show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_disabled_feature);

        TextView messageText = dialog.findViewById(R.id.disabled_message_text);
        Button closeButton = dialog.findViewById(R.id.close_dialog_button);

        // Null checks let the dialog still open if the layout lacks these ids.
        if (messageText != null) {
            messageText.setText("Add Money feature is currently disabled. Please contact admin.");
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    private boolean validateInputs() {
        // Connectivity is checked first; when offline the error screen opens and no field errors
        // are shown.
        if (!CheckInternetConnection.check(getContext())) {
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
            return false;
        }

        // The login check runs before any field check, so a logged-out user is sent to login
        // instead of seeing field errors.
        String mobile = accountPref.getString("mobileNumber", null);
        if (mobile == null || mobile.isEmpty()) {
            Toast.makeText(getActivity(), "Please log in to submit request", Toast.LENGTH_LONG).show();
            redirectToLogin();
            return false;
        }

        String amountStr = amountEditText.getText().toString().trim();
        if (amountStr.isEmpty()) {
            amountEditText.setError("Enter amount");
            return false;
        }
        try {
            // parseLong throws for non-digits or values beyond the long range, which maps to
            // "Invalid amount"; with minCoins 50, "30" gives the minimum error and "50" passes.
            long amount = Long.parseLong(amountStr);
            if (minCoins > 0 && amount < minCoins) {
                amountEditText.setError("Amount must be at least " + minCoins + " coins");
                return false;
            }
        } catch (NumberFormatException e) {
            amountEditText.setError("Invalid amount");
            return false;
        }

        // The UTR is only checked for being non-empty; its format and uniqueness are not checked
        // here.
        String utr = utrEditText.getText().toString().trim();
        if (utr.isEmpty()) {
            utrEditText.setError("Enter UTR number");
            return false;
        }

        if (selectedImageUri == null) {
            Toast.makeText(getActivity(), "Please upload a payment screenshot", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void submitAddMoneyRequest() {
        // The dialog is shown before the login recheck, so the early return below must dismiss it.
        progressDialog.showProgressDialog();
        String mobile = accountPref.getString("mobileNumber", null);
        if (mobile == null || mobile.isEmpty()) {
            progressDialog.dismissProgressDialog();
            Toast.makeText(getActivity(), "User not logged in", Toast.LENGTH_LONG).show();
            redirectToLogin();
            return;
        }

        // The amount is stored as the typed text, not as the parsed number.
        String depositCoins = amountEditText.getText().toString().trim();
        String utr = utrEditText.getText().toString().trim();
        // This second-resolution timestamp names both the Storage file and the DepositHistory key,
        // tying the screenshot to its record; for example 20240105_143000.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Human-readable date saved in the record, separate from the key.
        String depositDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a", Locale.getDefault()).format(new Date());

        // Upload screenshot to Firebase Storage
        StorageReference storageRef = firebaseStorage.getReference()
                .child("deposit_screenshots/" + mobile + "/" + timestamp + ".jpg");
        // Three chained asynchronous steps (upload, URL fetch, database write); each failure
        // dismisses the progress dialog, shows a toast and skips the remaining steps.
        storageRef.putFile(selectedImageUri)
                .addOnSuccessListener((UploadTask.TaskSnapshot taskSnapshot) -> {
                    // The download URL can only be requested once the upload has completed.
                    storageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                        String screenshotUrl = uri.toString();

                        // Save deposit request to Realtime Database
                        AddMoneyModel model = new AddMoneyModel(depositCoins, depositDate, "Pending", utr, screenshotUrl);
                        firebaseDatabase.getReference("Accounts")
                                .child(mobile)
                                .child("DepositHistory")
                                .child(timestamp)
                                .setValue(model)
                                .addOnSuccessListener(aVoid -> {
                                    // depositCoins was captured before clearInputs runs, so the
                                    // dialog and notification still show the submitted amount.
                                    progressDialog.dismissProgressDialog();
                                    showSuccessDialog(depositCoins);
                                    sendLocalNotification(depositCoins);
                                    clearInputs();
                                })
                                .addOnFailureListener(e -> {
                                    progressDialog.dismissProgressDialog();
                                    Toast.makeText(getActivity(), "Failed to submit request: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                    }).addOnFailureListener(e -> {
                        progressDialog.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Failed to get screenshot URL: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                })
                .addOnFailureListener(e -> {
                    progressDialog.dismissProgressDialog();
                    Toast.makeText(getActivity(), "Failed to upload screenshot: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    private void sendLocalNotification(String amount) {
        NotificationManager notificationManager = (NotificationManager)
                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("Deposit Request Submitted")
                .setContentText("You have submitted a deposit request for " + amount + " coins. It will be verified by the admin within 30 minutes to 1 hour.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // Reusing NOTIFICATION_ID replaces any earlier deposit notification still showing.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void redirectToLogin() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    private void showSuccessDialog(String amount) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back or an outside tap won't close it; only the close icon dismisses
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.coins_deposited_layout);

        TextView depositedAmountTxt = dialog.findViewById(R.id.depoitAmountTxt_addCoinDialog);
        ImageView closeDialogBtn = dialog.findViewById(R.id.cancel_dialogBtn_addCoinDialog);

        // Shows the amount text exactly as the user typed it.
        depositedAmountTxt.setText(amount + " Coins Request Sent");

        closeDialogBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void clearInputs() {
        amountEditText.setText("");
        utrEditText.setText("");
        // Clearing the URI forces a new screenshot pick before the next submission can pass
        // validation.
        selectedImageUri = null;
        paymentScreenshotPreview.setImageResource(R.drawable.image_error);
        paymentScreenshotPreview.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or empty results are ignored, so any previous selection and preview stay
        // as they were.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == getActivity().RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            try {
                // The full image is decoded only for the preview; the upload uses the URI, not
                // this bitmap.
                Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                paymentScreenshotPreview.setImageBitmap(bitmap);
                paymentScreenshotPreview.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                Toast.makeText(getActivity(), "Failed to load image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                paymentScreenshotPreview.setImageResource(R.drawable.image_error);
                paymentScreenshotPreview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks that onResume follows a start, so it does not launch the error screen a second
        // time.
        checkedOnStart = true;
        if (!CheckInternetConnection.check(getActivity())) {
            startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline: the error screen opens only if onStart didn't already open it; online: status
        // and settings are reloaded.
        if (!CheckInternetConnection.check(getActivity())) {
            if (!checkedOnStart) startActivity(new Intent(getActivity(), InternetErrorActivity.class));
        } else {
            checkAddMoneyStatus();
            fetchSettings();
        }
        // Reset so a later resume without a start performs its own connectivity handling.
        checkedOnStart = false;
    }

    /**
     * Shape of one DepositHistory record; Firebase maps the public fields to child keys of the
     * same names.
     */
    public static class AddMoneyModel {
        public String depositCoins;
        public String depositDate;
        public String status;
        public String utr;
        public String screenshotUrl;

        /**
         * The no-argument constructor is needed for Firebase to rebuild this object when reading
         * records back.
         */
        public AddMoneyModel() {}

        public AddMoneyModel(String depositCoins, String depositDate, String status, String utr, String screenshotUrl) {
            this.depositCoins = depositCoins;
            this.depositDate = depositDate;
            this.status = status;
            this.utr = utr;
            this.screenshotUrl = screenshotUrl;
        }
    }
}
