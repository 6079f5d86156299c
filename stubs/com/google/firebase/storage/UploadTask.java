/*
 * Copies a source's bytes into a local file, so the task is done on return, unlike Firebase, which
 * uploads to Cloud Storage in the background.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in (see FirebaseStorage): an upload, finished once its bytes are stored. */
public class UploadTask {
    private final Task<TaskSnapshot> task;

    private UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    interface Source {
        InputStream open() throws IOException;
    }

    static UploadTask store(File file, Source source) {
        TaskCompletionSource<TaskSnapshot> done = new TaskCompletionSource<>();
        file.getParentFile().mkdirs();
        try (InputStream in = source.open(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            done.setResult(new TaskSnapshot(Uri.fromFile(file)));
        } catch (IOException e) {
            done.setException(e);
        }
        return new UploadTask(done.getTask());
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
