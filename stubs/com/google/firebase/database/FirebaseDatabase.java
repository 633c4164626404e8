// Stand-in for the Firebase Realtime Database (not served here): one process-wide tree, which
// this process also serves, so reads, writes and listeners never leave the JVM.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Repo.normalize(path));
    }

    /**
     * For tests: empties the tree and drops every listener (pending callbacks are skipped), so
     * listeners left by an earlier test's screens don't fire into the next test.
     */
    public static void resetForTests() {
        Repo.DB.clear();
    }
}
