package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in (see FirebaseStorage): one stored file's place. */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        return UploadTask.store(file, () -> new ByteArrayInputStream(bytes));
    }

    /** Reads the Uri through the ContentResolver of the application that FirebaseApp holds. */
    public UploadTask putFile(Uri uri) {
        return UploadTask.store(file, () -> {
            InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("cannot read " + uri);
            return in;
        });
    }
}
