/*
 * Runs the on-screen side of a voice call, both outgoing and incoming, and leaves placing,
 * answering and ending calls to CallingService. The activity binds to the service in onStart and
 * registers itself as its ServiceCallback. It then redraws buttons and status text as the service
 * reports statuses and timer text through ShowStatus and ShowTime. A Firebase listener on
 * Call_Status/<own id>/<peer id> lets the other side end the call, and Send_Call_status writes the
 * mirror node when this side cancels early. A proximity sensor drives a screen-off wake lock while
 * the phone is near the face.
 */
package com.velmetia.ebsuniv.Calling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

public class Calling extends AppCompatActivity implements ServiceCallback, SensorEventListener {

    CallingService mService;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; onStop checks it
     * so unbindService runs only while bound.
     */
    boolean mBound = false;
    String user_id;
    ImageButton micbtn,speakerbtn;
    DatabaseReference rootref;
    private String recipientId;
    Calendar calender;
    SharedPreferences sharedPreferences;
    AudioManager audioManager;
    /**
     * The launching intent is kept so onServiceConnected, which runs later, can check whether
     * Buttonstatus was supplied.
     */
    Intent i;
    Query query;
    ValueEventListener call_status_listener;
    private TextView callState,timer;
    ImageButton receive_call, disconnect_call,cancel_call;
    RelativeLayout receive_disconnect_layout;
    LinearLayout speakermiclayout;
    /**
     * Static, so the value is shared by every Calling instance and outlives finish(); ShowStatus
     * sets it on Connected and clears it on the next Call status.
     */
    public static boolean iscalling;
    TextView username;
    ImageView userimage;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    // Wake lock level that turns the screen off while the proximity sensor is covered
    private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the call screen turn the display on and appear over the lock screen, so
        // an incoming call shows on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView(R.layout.activity_calling);
        rootref = FirebaseDatabase.getInstance().getReference();
        sharedPreferences = getSharedPreferences(Variables.shared_pref_name, MODE_PRIVATE);
        // Falls back to "0" when no id is stored; this id is a key in both Call_Status paths used
        // below.
        user_id = sharedPreferences.getString(Variables.u_id, "0");
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        receive_disconnect_layout = findViewById(R.id.receive_disconnect_layout);
        receive_call = findViewById(R.id.receivecall);
        disconnect_call = findViewById(R.id.disconnect_call);
        cancel_call = findViewById(R.id.cancel_call);
        speakermiclayout = findViewById(R.id.speakermiclayout);
        micbtn = findViewById(R.id.micbtn);
        speakerbtn = findViewById(R.id.speakerbtn);
        username = findViewById(R.id.username);
        userimage = findViewById(R.id.userimage);
        callState = findViewById(R.id.callState);
        timer = findViewById(R.id.timer);
        i = getIntent();
        if (i != null) {
            recipientId = i.getStringExtra("receipt_id");
            getuserdata(recipientId);
            // When given, connectstatus is the first status text, and Send_Call_status later
            // compares against it.
            if (i.getStringExtra("connectstatus") != null) {
                callState.setText(i.getStringExtra("connectstatus"));
            }
            if (i.getStringExtra("Buttonstatus") != null) {
                // Answer marks an incoming call: the answer and decline buttons show and the
                // speakerphone goes on while it rings; any other value shows only the cancel
                // button.
                if (i.getStringExtra("Buttonstatus").equals("Answer")) {
                    receive_disconnect_layout.setVisibility(View.VISIBLE);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    cancel_call.setVisibility(View.VISIBLE);
                }
            }
        }

        receive_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mService is null until onServiceConnected runs, so a tap before binding
                // completes does nothing.
                if (mService != null) mService.answercall();
            }
        });

        disconnect_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService != null) mService.EndCall();
                finish();
            }
        });
        cancel_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService != null) mService.EndCall();
                // Runs before finish() while callState still holds the pre-connect text, which
                // decides whether the peer is told the call was cut.
                Send_Call_status();
                finish();
            }
        });

        // Started on every create, so the peer can end the call even before the service has bound.
        Check_call_status();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired and released only by the sensor handler and onPause; the tag
        // is the activity's class name.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, getLocalClassName());
    }

    @Override
    public void ShowTime(String format) {
        timer.setText(format);
    }

    /**
     * Called on Connected: the mic starts unmuted and the button toggles mute, swapping the icon
     * to match the new state.
     */
    public void checkmic() {
        audioManager.setMicrophoneMute(false);
        micbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioManager.isMicrophoneMute()) {
                    micbtn.setImageResource(R.drawable.ic_mic_btn);
                    audioManager.setMicrophoneMute(false);
                } else {
                    audioManager.setMicrophoneMute(true);
                    micbtn.setImageResource(R.drawable.ic_mic_off);
                }
            }
        });
    }

    /**
     * Called on Connected: the speakerphone goes off, overriding the ring-time setting from
     * onCreate, and the button toggles it with a matching icon.
     */
    public void checkspeaker() {
        audioManager.setSpeakerphoneOn(false);
        speakerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!audioManager.isSpeakerphoneOn()) {
                    speakerbtn.setImageResource(R.drawable.ic_speaker_on);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    speakerbtn.setImageResource(R.drawable.ic_speaker_off);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, CallingService.class);
        // The binding result arrives later in mConnection, so mService stays null until then and
        // every use of it checks for null.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            // The callback is cleared before unbinding so the service stops reporting into a
            // stopped screen.
            mService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            CallingService.LocalBinder binder = (CallingService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(Calling.this);
            // No Buttonstatus means the screen was opened to place a call; Do_call runs only when
            // no call is running, so rebinding after a stop and start does not dial again.
            if (i.getStringExtra("Buttonstatus") == null) {
                if (!CallingService.iscallrunning) {
                    mService.Do_call(recipientId);
                }
                cancel_call.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * These flags make the sensor handler act once per transition: isclose allows one acquire on
     * the next near reading, isopen allows one release on the next far reading.
     */
    boolean isclose = true;
    boolean isopen = true;

    @Override
    public void ShowStatus(String msg) {
        // Hang Up is ignored. Call closes the screen, first storing the time in calender if the
        // call had connected. Connected swaps in the mic and speaker controls, while ringing and
        // Answer only update the text and buttons.
        if (!msg.equals("Hang Up")) {
            if (msg.equals("Call")) {
                if (iscalling) {
                    calender = Calendar.getInstance();
                    iscalling = false;
                }
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                finish();
            } else if (msg.equals("Connected")) {
                callState.setText("Terhubung");
                iscalling = true;
                receive_disconnect_layout.setVisibility(View.GONE);
                cancel_call.setVisibility(View.VISIBLE);
                speakermiclayout.setVisibility(View.VISIBLE);
                checkmic();
                checkspeaker();
            } else if (msg.equals("ringing")) {
                callState.setText("Berdering");
            } else if (msg.equals("Answer")) {
                callState.setText("Memanggil anda");
                receive_disconnect_layout.setVisibility(View.VISIBLE);
                cancel_call.setVisibility(View.GONE);
            }

        }
    }

    public void getuserdata(String id) {
        // A one-shot read of Users/<id>: when the node exists the name and picture are filled in,
        // otherwise the views keep their layout defaults; errors are ignored.
        rootref.child("Users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Users_get_set users_get_set = dataSnapshot.getValue(Users_get_set.class);
                    username.setText(users_get_set.user_name);
                    Picasso.with(Calling.this).load(users_get_set.user_pic).into(userimage);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Proximity readings arrive only while the activity is resumed.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause stops sensor delivery, so a wake lock acquired while near is
        // released here; the next near reading after resume takes it again.
        mSensorManager.unregisterListener(this);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        isclose = true;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // A reading below 1 counts as near. Example: readings 0, 0, 5 acquire the lock on the
        // first 0 (isclose becomes false), skip the second 0, and release on 5 because the near
        // readings left isopen true.
        if (event.values[0] < 1) {
            if (isclose) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                isclose = false;
            }
            isopen = true;
        } else {
            if (isopen) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                isopen = false;
            }
            isclose = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // While the service reports a running call, back only shows a toast and the screen stays;
        // otherwise it closes.
        if(CallingService.iscallrunning){
            Toast.makeText(this, "Panggilan sedang berlangsung", Toast.LENGTH_SHORT).show();
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destroy ends the call, including finish() from status changes, once the service
        // has bound.
        if (mService != null) mService.EndCall();
        // Removing the listener keeps a later Call_Status write from reaching a destroyed
        // activity.
        if(query!=null){
            if(call_status_listener!=null)
              query.removeEventListener(call_status_listener);
        }
    }

    public void Send_Call_status()
    {
        String status = callState.getText().toString();
        // Only these two pre-connect texts write the cut flag, to Call_Status/<peer>/<own id>, the
        // node the peer's Check_call_status watches; once the text reads Terhubung, nothing is
        // written.
        if(status.equals("Berdering") || status.equals("Menghubungkan...")) {
            rootref.child("Call_Status").child(recipientId).child(user_id).child("is_cut_call").setValue("true");
        }
    }

    public void Check_call_status()
    {
        // The node the peer writes to through its own Send_Call_status.
        query = rootref.child("Call_Status").child(user_id).child(recipientId);
       call_status_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Any value ends the call, and the node is then removed so it cannot end a later
                // call between the same pair; Firebase also fires once with current data on
                // attach, so a leftover node closes the screen at once.
                if(snapshot.exists())
                {
                    if (mService != null) mService.EndCall();
                    rootref.child("Call_Status").child(user_id).child(recipientId).removeValue();
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        query.addValueEventListener(call_status_listener);
    }
}
