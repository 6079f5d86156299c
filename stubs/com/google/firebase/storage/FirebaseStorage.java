package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Stand-in for the Firebase Storage client, which no registry here serves: keeps each uploaded
 * file under the default FirebaseApp's files folder on this machine, and hands out file addresses
 * from which the stored bytes read back.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(app.getApplicationContext().getFilesDir(), "storage"));
    }
}
