// Stand-in for Firebase Cloud Storage (not served here): keeps uploaded files in
// the app's own files folder (getFilesDir()/storage/<path>) instead of Google's servers.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(appContext().getFilesDir(), "storage"), "");
    }

    // getInstance() takes no context, so the running application is looked up
    // (works on Android and under Robolectric).
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}
