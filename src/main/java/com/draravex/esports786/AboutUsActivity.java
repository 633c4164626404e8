/*
 * Shows an about screen whose text, contact email and WhatsApp number come from the
 * "appControlPref" preferences, and hides each contact row when its stored value is empty. Tapping
 * a row opens a wa.me link, or a send intent of type message/rfc822 addressed to the stored email.
 * Connectivity is checked in onStart and in onResume, and checkedOnStart keeps a start followed by
 * a resume from checking twice. A failed check shows a toast and opens InternetErrorActivity.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draravex.esports786.Util.CheckInternetConnection;

public class AboutUsActivity extends AppCompatActivity {
    LinearLayout emailContainer, whatsappContainer;
    TextView adminEmailTv, adminWhatsappTv, aboutDetailsTv;
    String emailID, whatsappContact, aboutDetailsTxt;
    SharedPreferences appControlPref;
    /**
     * Set in onStart and cleared at the end of onResume, so a start followed by a resume runs the
     * internet check once, while a resume without a fresh start checks again.
     */
    boolean checkedOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        appControlPref = getSharedPreferences("appControlPref", MODE_PRIVATE);
        View aboutLayout = findViewById(R.id.aboutLayoutID);
        aboutLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.about_animation));

        emailContainer = findViewById(R.id.email_container);
        whatsappContainer = findViewById(R.id.whatsapp_container);
        aboutDetailsTv = findViewById(R.id.about_detailsTv);
        adminEmailTv = findViewById(R.id.emailDevBtnTv);
        adminWhatsappTv = findViewById(R.id.whatsappBtnAboutTv);

        // Missing keys fall back to empty strings, which the visibility checks below read as "not
        // configured"; the about text has its own default instead.
        emailID = appControlPref.getString("adminEmail", "");
        whatsappContact = appControlPref.getString("adminContact", "");
        aboutDetailsTxt = appControlPref.getString("appAboutText", "This app is developed by Northwind Apps");

        // A container set to GONE cannot be tapped, so the click listeners below never fire with
        // an empty email or number.
        if (emailID.toString().isEmpty()) {
            emailContainer.setVisibility(View.GONE);
        } else {
            emailContainer.setVisibility(View.VISIBLE);
            adminEmailTv.setText(emailID);
        }

        if (whatsappContact.toString().isEmpty()) {
            whatsappContainer.setVisibility(View.GONE);
        } else {
            whatsappContainer.setVisibility(View.VISIBLE);
            adminWhatsappTv.setText(whatsappContact);
        }

        aboutDetailsTv.setText(aboutDetailsTxt);

        whatsappContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent whatsappDevContact = new Intent(Intent.ACTION_VIEW);
                whatsappDevContact.setData(Uri.parse("https://wa.me/" + whatsappContact));
                startActivity(whatsappDevContact);
            }
        });

        emailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailDevContact = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
                emailDevContact.putExtra(Intent.EXTRA_EMAIL, new String[]{emailID});
                emailDevContact.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailDevContact.putExtra(Intent.EXTRA_TEXT, "");
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailDevContact.setType("message/rfc822");
                startActivity(emailDevContact);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!checkedOnStart && !CheckInternetConnection.check(AboutUsActivity.this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
        checkedOnStart = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkedOnStart = true;
        // Runs on every start; the following onResume sees checkedOnStart set and skips its own
        // check.
        if (!CheckInternetConnection.check(AboutUsActivity.this)) {
            Toast.makeText(getApplicationContext(), "Internet Error", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), InternetErrorActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
