/*
 * Waits for a Task to finish and then forwards the finished task, with twelve values fixed at
 * construction, to one method on the stored outer object. It fires once the task reaches any final
 * state: success, failure or cancellation. Nothing is checked here, so handling of the outcome
 * lives in the called method. It differs from the other two completion listeners only in which
 * outer method it calls.
 */
package com.draravex.esports786.Adapters;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.draravex.esports786.DataHolder.UpComingMatchesDataHolder;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Raw OnCompleteListener, so the Task given to onComplete carries no result type, and reading its
 * result is not type-checked.
 */
class UpcomingMatchesCompleteListener3 implements OnCompleteListener {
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
    UpcomingMatchesCompleteListener3( UpcomingMatchesListAdapter_proguns.U4 outer,  FirebaseDatabase[] databases,  SharedPreferences preferences,  UpComingMatchesDataHolder holder,  String key,  KhalilProgressDialog progressDialog,  Dialog dialog,  Dialog secondDialog, UpcomingMatchesListAdapter_proguns.UpcomingMatchesViewHolder viewHolder,  String first,  String second,  String third,  String fourth) {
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
        // Arguments follow the constructor's parameter order after outer, with the task appended.
        // Keeping both lists in step makes a mismatch easy to spot.
        this.outer._lambda$onDataChange$3$com_draravex_esports786_Adapters_UpcomingMatchesListAdapter_proguns$4(
                this.databases, this.preferences, this.holder, this.key,
                this.progressDialog, this.dialog, this.secondDialog, this.viewHolder, this.first, this.second,
                this.third, this.fourth, task);
    }
}
