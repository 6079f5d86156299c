/*
 * Signals calls through the realtime database, one node per callee, instead of carrying audio.
 * onCreate reads the signed-in id and listens on this user's own node for incoming calls. Do_call
 * writes a callee's node and follows it, answercall marks the current node connected, and EndCall
 * removes it. Only one call is current, held in call_ref, and each listener compares its own node
 * with call_ref to decide which transitions apply. Status keywords and a mm:ss clock go to
 * whichever screen has registered callbacks.
 */
package com.velmetia.ebsuniv.Calling;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Variables;

import java.util.HashMap;
import java.util.Locale;

/**
 * Call signalling for the signed-in user (preference u_id), through the database: one node per
 * callee, Calls/<callee>, holding the caller's id and the call's status ("calling", "ringing",
 * "connected"); removing the node ends the call. Progress reaches a bound Calling screen as the
 * keywords it handles. The voice itself is a device's and a media server's work, which this
 * service does not carry: it only signals.
 */
public class CallingService extends Service {

    /**
     * Static so other classes can read it. It is set for both outgoing and incoming calls and
     * cleared in Stop_call.
     */
    public static boolean iscallrunning;
    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler that drives the once-a-second clock; Stop_call removes its pending
     * posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null while no screen is registered, so every use goes through a null check.
     */
    private ServiceCallback callbacks;
    DatabaseReference rootref, incoming_ref, call_ref;
    ValueEventListener incoming_listener, call_listener;
    String user_id;
    /**
     * The elapsedRealtime reading taken when connected was first seen; it is the clock's base.
     */
    long connected_at;
    /**
     * Stops a repeated connected snapshot from resetting the base or posting a second timer.
     */
    boolean connected;

    public class LocalBinder extends Binder {
        public CallingService getService() {
            return CallingService.this;
        }
    }

    /**
     * Reposts itself every second until Stop_call removes it. For example, 125 s after connecting
     * gives 125/60 = 2 and 125%60 = 5, shown as 02:05.
     */
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - connected_at) / 1000;
            if (callbacks != null) {
                callbacks.ShowTime(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        rootref = FirebaseDatabase.getInstance().getReference();
        // Falls back to "0" when no id is stored, and the incoming listener then watches Calls/0.
        user_id = getSharedPreferences(Variables.shared_pref_name, MODE_PRIVATE).getString(Variables.u_id, "0");
        incoming_ref = rootref.child("Calls").child(user_id);
        // This listener stays for the whole life of the service; onDestroy removes it.
        incoming_listener = incoming_ref.addValueEventListener(new CallListener(incoming_ref));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        incoming_ref.removeEventListener(incoming_listener);
        // Removes the current call node, so the other side's listener sees it vanish and ends its
        // side too.
        EndCall();
    }

    public void setCallbacks(ServiceCallback callbacks) {
        this.callbacks = callbacks;
    }

    private void show(String status) {
        if (callbacks != null) {
            callbacks.ShowStatus(status);
        }
    }

    /**
     * Overwrites whatever sits at the callee's node with a fresh calling entry, then follows that
     * node through ringing, connected and removal.
     */
    public void Do_call(String recipientId) {
        iscallrunning = true;
        call_ref = rootref.child("Calls").child(recipientId);
        HashMap<String, Object> call = new HashMap<>();
        call.put("caller", user_id);
        call.put("status", "calling");
        call_ref.setValue(call);
        call_listener = call_ref.addValueEventListener(new CallListener(call_ref));
    }

    public void answercall() {
        // Has an effect only once call_ref is set. Both sides' listeners then see connected and
        // start their clocks.
        if (call_ref != null) {
            call_ref.child("status").setValue("connected");
        }
    }

    public void EndCall() {
        if (call_ref != null) {
            // The reference is kept because Stop_call clears call_ref before the removal. Any
            // listener that then sees the node vanish finds itself no longer current, so ending a
            // call here shows no extra Call status.
            DatabaseReference ending = call_ref;
            Stop_call();
            ending.removeValue();
        }
    }

    private void Stop_call() {
        if (call_listener != null) {
            call_ref.removeEventListener(call_listener);
            call_listener = null;
        }
        // Clearing call_ref is what makes later snapshots of the old node count as not current.
        call_ref = null;
        connected = false;
        iscallrunning = false;
        handler.removeCallbacks(timer);
    }

    /** Follows one Calls node: this user's own (incoming calls) or a callee's (outgoing). */
    private class CallListener implements ValueEventListener {
        private final DatabaseReference ref;

        CallListener(DatabaseReference ref) {
            this.ref = ref;
        }

        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // True only while this listener's node is the call in progress.
            boolean current = ref == call_ref;
            // A vanished node ends the call only when it is the current one; removals of old nodes
            // are ignored.
            if (!snapshot.exists()) {
                if (current) {
                    Stop_call();
                    show("Call");
                }
                return;
            }
            String status = String.valueOf(snapshot.child("status").getValue());
            // An incoming call is taken up only while this user's own node is not already current.
            // The later ringing and connected writes to the same node therefore do not restart it.
            if (status.equals("calling") && ref == incoming_ref && !current) {
                iscallrunning = true;
                call_ref = incoming_ref;
                // Writing ringing lets the caller's listener report it. This listener sees the
                // write too, but the ringing branch skips the own node.
                call_ref.child("status").setValue("ringing");
                Intent intent = new Intent(CallingService.this, ShowCallStatus.class);
                intent.putExtra("receipt_id", String.valueOf(snapshot.child("caller").getValue()));
                intent.putExtra("connectstatus", "Memanggil anda");
                intent.putExtra("Buttonstatus", "Answer");
                sendBroadcast(intent);
                show("Answer");
            } else if (status.equals("ringing") && current && ref != incoming_ref) {
                show("ringing");
            } else if (status.equals("connected") && current && !connected) {
                connected = true;
                connected_at = SystemClock.elapsedRealtime();
                show("Connected");
                handler.postDelayed(timer, 1000);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    }
}
