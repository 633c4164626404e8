/*
 * Runs once a Task completes and hands the task plus twelve stored values to one method on the
 * outer object. The twelve values are the database array, preferences, the data holder, five
 * Strings, the progress dialog, two dialogs and the view holder. The listener only relays them,
 * and what happens on success or failure is decided by the called method.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

class UpcomingMatchesCompleteListener5 implements OnCompleteListener {
    private final  UpcomingMatchesListAdapter_proguns.U4 outer;
    private final  FirebaseDatabase[] databases;
    private final  SharedPreferences preferences;
    private final  UpComingMatchesDataHolder holder;
    private final  String key;
    private final  KhalilProgressDialog progressDialog;
    private final  Dialog dialog;
    private final  Dialog secondDialog;
    private final UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder;
    private final  String first;
    private final  String second;
    private final  String third;
    private final  String fourth;
    /**
     * Each value is stored by reference. The dialogs, holders and preferences that the callback
     * later receives are the same live objects the creator had, in their state at completion time.
     */
    UpcomingMatchesCompleteListener5( UpcomingMatchesListAdapter_proguns.U4 outer,  FirebaseDatabase[] databases,  SharedPreferences preferences,  UpComingMatchesDataHolder holder,  String key,  KhalilProgressDialog progressDialog,  Dialog dialog,  Dialog secondDialog, UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder,  String first,  String second,  String third,  String fourth) {
        this.outer = outer;
        this.databases = databases;
        this.preferences = preferences;
        this.holder = holder;
        this.key = key;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.secondDialog = secondDialog;
        this.viewHolder = viewHolder;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
    @Override
    public final void onComplete( Task task) {
        // The task is the only value not captured at construction; it is the finished Task whose
        // outcome the called method receives.
        this.outer._lambda$onDataChange$5$com_draravex_esports786_Adapters_UpcomingMatchesListAdapter_proguns$4(
                this.databases, this.preferences, this.holder, this.key,
                this.progressDialog, this.dialog, this.secondDialog, this.viewHolder,
                this.first, this.second,
                this.third, this.fourth, task);
    }
}
