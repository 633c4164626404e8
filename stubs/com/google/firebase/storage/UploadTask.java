// Stand-in for Firebase Cloud Storage (not served here): the task of a putFile,
// completed once the bytes are copied into the local storage folder.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Each Task call goes to one TaskCompletionSource that putFile completes; unlike Firebase's
 * UploadTask, it has no pause, resume, cancel or progress listeners, and its TaskSnapshot carries
 * no byte counts or metadata.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    private Task<TaskSnapshot> t() {
        return source.getTask();
    }

    @Override public boolean isComplete() { return t().isComplete(); }
    @Override public boolean isSuccessful() { return t().isSuccessful(); }
    @Override public boolean isCanceled() { return t().isCanceled(); }
    @Override public TaskSnapshot getResult() { return t().getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return t().getResult(type); }
    @Override public Exception getException() { return t().getException(); }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { t().addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { t().addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { t().addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { t().addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { t().addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { t().addOnFailureListener(a, l); return this; }
}
