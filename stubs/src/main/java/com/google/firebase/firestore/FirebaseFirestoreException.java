// Stand-in for Cloud Firestore's com.google.firebase.firestore.FirebaseFirestoreException: the error
// a Firestore task fails with, with its status code.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    /** The status codes this stand-in raises (names as in the gRPC status codes). */
    public enum Code { INVALID_ARGUMENT, NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
