// Stand-in for the Firebase Realtime Database (not served here): the unchecked database error.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
