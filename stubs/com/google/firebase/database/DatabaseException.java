// Stand-in for the Realtime Database's exception, as DatabaseError.toException gives it.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
