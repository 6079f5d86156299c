package com.google.firebase.database;

/**
 * Stand-in (see FirebaseDatabase): why a read was refused. The in-process tree refuses none, so
 * nothing creates one here.
 */
public class DatabaseError {
}
