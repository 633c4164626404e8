/*
 * Smaller click listener that captures eight values and an outer object. On a click it forwards
 * them with the clicked view to one method on that outer object. Unlike the other click listeners,
 * it carries no text input, no button and no second dialog.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.firebase.database.FirebaseDatabase;

class UpcomingMatchesClickListener7 implements View.OnClickListener {
    private final  UpcomingMatchesListAdapter_proguns.U4 outer;
    private final  FirebaseDatabase[] databases;
    private final  UpComingMatchesDataHolder holder;
    private final UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder;
    private final  SharedPreferences preferences;
    private final  KhalilProgressDialog progressDialog;
    private final  Dialog dialog;
    private final  String key;
    private final  String first;
    /**
     * Constructor parameters after outer are in the same order as the arguments forwarded in
     * onClick. key and first are both Strings, so swapping them at either place compiles silently.
     */
    UpcomingMatchesClickListener7( UpcomingMatchesListAdapter_proguns.U4 outer,  FirebaseDatabase[] databases,  UpComingMatchesDataHolder holder, UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder,  SharedPreferences preferences,  KhalilProgressDialog progressDialog,  Dialog dialog,  String key,  String first) {
        this.outer = outer;
        this.databases = databases;
        this.holder = holder;
        this.viewHolder = viewHolder;
        this.preferences = preferences;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.key = key;
        this.first = first;
    }

    @Override
    public final void onClick( View it) {
        this.outer._lambda$onDataChange$7$com_draravex_esports786_Adapters_UpcomingMatchesListAdapter_proguns$4(this.databases, this.holder, this.viewHolder, this.preferences, this.progressDialog, this.dialog,
                this.key, this.first, it);
    }
}
