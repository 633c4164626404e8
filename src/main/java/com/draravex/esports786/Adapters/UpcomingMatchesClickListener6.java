/*
 * Stores the values a click handler needs and, when its view is clicked, hands them unchanged with
 * that view to one method on the outer object it was built with. The listener makes no decisions
 * itself. The constructor only captures thirteen values and the outer reference into final fields,
 * so onClick can replay them on every click. Android delivers those clicks on the main thread.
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

class UpcomingMatchesClickListener6 implements View.OnClickListener {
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
    /**
     * Every argument is stored as given with no null check, so a null passed here reaches the
     * called method on click rather than failing at construction.
     */
    UpcomingMatchesClickListener6( UpcomingMatchesListAdapter_proguns.U4 outer,  TextInputEditText input,   Button button,  FirebaseDatabase[] databases,  String key,  UpComingMatchesDataHolder holder,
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
        // The clicked view is appended last, after the thirteen stored values. The Strings key,
        // first, second and third must stay in the called method's order, since the compiler
        // cannot tell them apart.
        this.outer._lambda$onDataChange$6$com_draravex_esports786_Adapters_UpcomingMatchesListAdapter_proguns$4(
                this.input, this.button, this.databases, this.key, this.holder,
                this.preferences, this.progressDialog, this.dialog, this.secondDialog
                , this.viewHolder, this.first, this.second, this.third, it);
    }
}
