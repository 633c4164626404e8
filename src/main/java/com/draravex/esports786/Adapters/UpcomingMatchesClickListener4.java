/*
 * Listener for a view click that keeps thirteen values handed over at construction and a reference
 * to an outer object. On every click it passes all of them, and the clicked view, in a fixed order
 * to a single method on that outer object. It holds references rather than copies, so the input
 * field, button, dialogs and data holder are seen in whatever state they are in when the click
 * happens. The String values cannot change after construction.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.FirebaseDatabase;

/**
 * It holds no state beyond its final fields, so one instance can serve repeated clicks, and each
 * click repeats the same call.
 */
class UpcomingMatchesClickListener4 implements View.OnClickListener {
    private final  UpcomingMatchesListAdapter_proguns.U4 outer;
    private final  TextInputEditText input;
    private final  Button button;
    private final  FirebaseDatabase[] databases;
    private final  String key;
    private final  UpComingMatchesDataHolder holder;
    private final  SharedPreferences preferences;
    private final  KhalilProgressDialog progressDialog;
    private final  Dialog dialog;
    private final  Dialog secondDialog;
    private final UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder;
    private final  String first;
    private final  String second;
    private final  String third;
    UpcomingMatchesClickListener4( UpcomingMatchesListAdapter_proguns.U4 outer,  TextInputEditText input,   Button button,  FirebaseDatabase[] databases,  String key,  UpComingMatchesDataHolder holder,
            SharedPreferences preferences,  KhalilProgressDialog progressDialog,  Dialog dialog,  Dialog secondDialog, UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder,  String first,  String second,  String third) {
        this.outer = outer;
        this.input = input;
        this.button = button;
        this.databases = databases;
        this.key = key;
        this.holder = holder;
        this.preferences = preferences;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.secondDialog = secondDialog;
        this.viewHolder = viewHolder;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick( View it) {
        // Forwards thirteen stored values plus the clicked view. The order must follow the called
        // method's parameters, because key, first, second and third are all Strings and the
        // compiler cannot catch a mix-up.
        this.outer._lambda$onDataChange$4$com_draravex_esports786_Adapters_UpcomingMatchesListAdapter_proguns$4(this.input, this.button, this.databases, this.key, this.holder, this.preferences, this.progressDialog,
                this.dialog, this.secondDialog, this.viewHolder, this.first, this.second, this.third, it);
    }
}
