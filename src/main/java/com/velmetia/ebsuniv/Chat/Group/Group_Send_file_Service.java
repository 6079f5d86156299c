/*
 * Runs as a started foreground service that uploads one video or PDF at a time from a content URI
 * to Firebase Storage, then posts it as a message in a group chat in the Realtime Database.
 * onStartCommand copies the send's extras into instance fields and calls save_video_in_firebase or
 * save_pdf_in_firebase, which upload the file under a freshly pushed chat key. The upload's
 * success callback hands the download URL to Upload_video or Upload_pdf, which write the chat
 * entry and, once that write succeeds, the inbox entry, a notification request and the membership
 * flag. The uploading flag and the waiting queue keep a single send in flight, and Send_next,
 * reached after the chat write completes or the upload fails, replays the oldest queued intent
 * through onStartCommand.
 */
package com.velmetia.ebsuniv.Chat.Group;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;
import com.velmetia.ebsuniv.Variables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Group_Send_file_Service extends Service {
    /**
     * Root of the Realtime Database, set in onCreate; every chat, inbox, membership and
     * notification path below is built from it.
     */
    DatabaseReference rootref;
    /**
     * Root of Firebase Storage; uploads go under its "Video" or "Document" folder.
     */
    StorageReference reference;
    Uri uri;
    String Sender_id, Sender_name, Sender_pic, Group_id, Group_name, Group_pic;
    boolean is_public_chat, is_already_member;

    /**
     * Recipient tokens from the "token" extra, stored unchanged in the notification request
     * written by SendPushNotification.
     */
    ArrayList<String> token_list;

    // A send that starts while another uploads waits here, so the fields above stay the current
    // send's until its writes are done.
    ArrayList<Intent> waiting = new ArrayList<>();
    /**
     * Set when an upload starts and cleared only in Send_next, so it stays true through the chat
     * write that follows a successful upload.
     */
    boolean uploading;

    // A failed upload is shown, and the service goes on to the next send or stops.
    OnFailureListener upload_failed = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Toast.makeText(Group_Send_file_Service.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            if (waiting.isEmpty()) {
                stopSelf();
            }
            // Send_next runs even after stopSelf is requested, so the uploading flag is always
            // cleared on failure.
            Send_next();
        }
    };

    @Override
    public void onCreate() {
        // Firebase is initialized with this context before getInstance is called for Storage and
        // Database below.
        FirebaseApp.initializeApp(this);
        reference = FirebaseStorage.getInstance().getReference();
        rootref = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A null intent, as a sticky restart may deliver, is skipped, and START_STICKY is still
        // returned at the end.
        if (intent != null && intent.getAction().equals("startservice")) {
            if (uploading) {
                // The queued intent is kept whole; its extras are read only when Send_next replays
                // it, so the current send's fields are untouched here.
                waiting.add(intent);
                return START_STICKY;
            }
            // Each send that begins re-posts the foreground notification under the same id,
            // replacing the previous one.
            showNotification();
            uri = Uri.parse(intent.getStringExtra("uri"));
            Sender_id = intent.getStringExtra("sender_id");
            Sender_name = intent.getStringExtra("sender_name");
            Sender_pic = intent.getStringExtra("sender_pic");
            Group_id = intent.getStringExtra("group_id");
            Group_name = intent.getStringExtra("group_name");
            Group_pic = intent.getStringExtra("group_pic");
            // A missing extra counts as a public chat, which skips the inbox write; a missing
            // membership extra counts as not a member, so the membership write runs.
            is_public_chat = intent.getBooleanExtra("is_public_chat", true);
            token_list = intent.getStringArrayListExtra("token");
            is_already_member = intent.getBooleanExtra("group_ismember", false);
            // Only "video" and "pdf" start an upload; any other type leaves uploading false, so
            // the next intent is processed at once instead of being queued.
            String type = intent.getStringExtra("type");
            if (type.equals("video")) {
                save_video_in_firebase();
            } else if (type.equals("pdf")) {
                save_pdf_in_firebase();
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainMenuActivity.class);
        // Tapping the notification opens MainMenuActivity; request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "default";
        // Notification channels exist only from Android O; creating the "default" channel again on
        // each send keeps the channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "Default";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Mengunggah Video")
                .setContentText("Mohon tunggu, Video sedang diunggah....")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), android.R.drawable.stat_sys_upload))
                .setContentIntent(pendingIntent).build();
        startForeground(101, notification);

    }

    public void save_video_in_firebase() {
        uploading = true;
        // push() makes a new unique key without writing anything; that key names the storage file
        // and later the chat entry, e.g. key K gives "Video/K.mp4" and "Groups/<Group_id>/Chat/K".
        final String image_push_id = rootref.child("Groups").child(Group_id).child("Chat").push().getKey();
        StorageReference imagepath = reference.child("Video").child(image_push_id + ".mp4");

        imagepath.putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // Unless a send waits, the service stops as soon as the upload succeeds;
                        // the download URL and database writes below still run in this callback.
                        if (waiting.isEmpty()) {
                            stopSelf();
                        }

                        // The snapshot's download URL becomes the chat entry's "pic_url".
                        String downloadUri = taskSnapshot.getDownloadUrl().toString();

                        Upload_video(downloadUri, image_push_id);

                    }
                })
                .addOnFailureListener(upload_failed);
    }

    public void Upload_video(String downloadUri, String image_push_id) {
        Calendar cal = Calendar.getInstance();
        Date date_info = cal.getTime();

        // The time is formatted once with Variables.df, so the chat entry and the inbox entry
        // carry the same timestamp string.
        String message_time = Variables.df.format(date_info);

        HashMap<String, String> chatMap = new HashMap<String, String>();
        // The sender details in the chat entry come from Variables, not from the Sender_* extras
        // of the intent.
        chatMap.put("user_id", Variables.user_id);
        chatMap.put("chat_id", image_push_id);
        chatMap.put("group_id", Group_id);
        chatMap.put("user_name", Variables.user_name);
        chatMap.put("user_pic", Variables.user_pic);
        chatMap.put("role", Variables.user_role);
        chatMap.put("pic_url", downloadUri);
        chatMap.put("type", "video");
        chatMap.put("timestamp", message_time);

        rootref.child("Groups").child(Group_id).child("Chat").child(image_push_id).setValue(chatMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The inbox, push and membership steps run only once the chat entry is saved.
                if (task.isSuccessful()) {

                    // Only private groups get an inbox entry, under the current user's Inbox and
                    // keyed by group, so each send overwrites the previous entry for that group
                    // with count "0".
                    if (!is_public_chat) {
                        HashMap<String, String> messageMap = new HashMap<String, String>();
                        messageMap.put("id", Group_id);
                        messageMap.put("name", Group_name);
                        messageMap.put("pic", Group_pic);
                        messageMap.put("count", "0");
                        messageMap.put("message", "Mengirim video");
                        messageMap.put("type", "group");
                        messageMap.put("timestamp", message_time);
                        rootref.child("Inbox").child(Variables.user_id).child(Group_id).setValue(messageMap);
                    }

                    SendPushNotification("Mengirim video");

                    if (!is_already_member) {
                        // The field is set before the write, but the next send reads its own value
                        // from its intent, so the flag does not carry across sends.
                        is_already_member = true;
                        rootref.child("Groups").child(Group_id).child("Members")
                                .child(Variables.user_id).setValue(true);
                    }

                }
                // Send_next runs whether or not the chat write succeeded, so a failed write still
                // frees the queue.
                Send_next();
            }
        });
    }

    public void save_pdf_in_firebase() {
        uploading = true;
        final String image_push_id = rootref.child("Groups").child(Group_id).child("Chat").push().getKey();
        // PDFs go to "Document/<key>.pdf", using the same pushed key as the chat entry.
        StorageReference imagepath = reference.child("Document").child(image_push_id + ".pdf");

        imagepath.putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // As in the video path, the stop is requested before the URL is read and
                        // the database writes start.
                        if (waiting.isEmpty()) {
                            stopSelf();
                        }

                        String downloadUri = taskSnapshot.getDownloadUrl().toString();

                        Upload_pdf(downloadUri, image_push_id);

                    }
                })
                .addOnFailureListener(upload_failed);
    }

    public void Upload_pdf(String downloadUri, String image_push_id) {
        Calendar cal = Calendar.getInstance();
        Date date_info = cal.getTime();

        String message_time = Variables.df.format(date_info);

        HashMap<String, String> chatMap = new HashMap<String, String>();
        chatMap.put("user_id", Variables.user_id);
        chatMap.put("chat_id", image_push_id);
        chatMap.put("group_id", Group_id);
        chatMap.put("user_name", Variables.user_name);
        chatMap.put("user_pic", Variables.user_pic);
        chatMap.put("role", Variables.user_role);
        chatMap.put("pic_url", downloadUri);
        chatMap.put("type", "pdf");
        chatMap.put("timestamp", message_time);

        rootref.child("Groups").child(Group_id).child("Chat").child(image_push_id).setValue(chatMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Same order as the video path: inbox for private groups, then the notification
                // request, then membership; only the type and message text differ.
                if (task.isSuccessful()) {

                    if (!is_public_chat) {
                        HashMap<String, String> messageMap = new HashMap<String, String>();
                        messageMap.put("id", Group_id);
                        messageMap.put("name", Group_name);
                        messageMap.put("pic", Group_pic);
                        messageMap.put("count", "0");
                        messageMap.put("message", "Mengirim File Pdf");
                        messageMap.put("type", "group");
                        messageMap.put("timestamp", message_time);
                        rootref.child("Inbox").child(Variables.user_id).child(Group_id).setValue(messageMap);
                    }

                    SendPushNotification("Mengirim File Pdf");

                    if (!is_already_member) {
                        is_already_member = true;
                        rootref.child("Groups").child(Group_id).child("Members")
                                .child(Variables.user_id).setValue(true);
                    }

                }
                // Reached on success and failure alike, so the next queued PDF or video always
                // gets its turn.
                Send_next();
            }
        });
    }

    /** Ends the current send and starts the first waiting one, if any. */
    private void Send_next() {
        // The flag is cleared before the replay so onStartCommand treats the dequeued intent as a
        // new send instead of queuing it again; remove(0) keeps first-in, first-out order.
        uploading = false;
        if (!waiting.isEmpty()) {
            onStartCommand(waiting.remove(0), 0, 0);
        }
    }

    public void SendPushNotification(String message) {
        // Each request is pushed under "notifications/<Sender_id>" with a fresh key, carrying the
        // group's name, picture and id along with the token list.
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("name", Group_name);
        msgMap.put("message", message);
        msgMap.put("picture", Group_pic);
        msgMap.put("token", token_list);
        msgMap.put("RidorGroupid", Group_id);
        msgMap.put("FromWhere", "group");
        rootref.child("notifications").child(Sender_id).push().setValue(msgMap);
    }
}
