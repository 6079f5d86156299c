/*
 * Drives the call screen and its bound service through outgoing, incoming, cancelled and declined
 * calls. The two sides talk through the database nodes Calls/<callee> and
 * Call_Status/<callee>/<caller>. The @Before step clears the static CallingService.iscallrunning
 * flag, seeds two users, signs in u1 and registers a real CallingService binder, so the Calling
 * activity's bindService reaches it. Each test writes to the database as the other phone would,
 * runs pending work with idle(), then checks labels, view visibility, database state and the
 * running flag. Two further tests cover the boot receiver's sign-in check and the proximity wake
 * lock.
 */
package com.velmetia.ebsuniv.Calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velmetia.ebsuniv.AppTest;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.HashMap;

public class CallingTest extends AppTest {

    @Before
    public void service() {
        // The flag is static and outlives each test, so it is cleared here; otherwise a value left
        // by an earlier test would carry into the next one.
        CallingService.iscallrunning = false;
        addUser("u1", "budi", "pw", "+62811");
        addUser("u2", "sari", "pw", "+62822");
        signIn("u1", "budi");
        // a device creates the bound service; Robolectric hands over the binder the test gives it
        CallingService service = Robolectric.setupService(CallingService.class);
        // The binder is registered under the service's component name so that the activity's bind
        // succeeds. tapsPeerCutAndCloseBeforeBindingDoNotCrash overrides this with
        // declareComponentUnbindable.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallingService.class), service.onBind(null));
    }

    /**
     * Returns the current text of a TextView on the call screen, looked up by id; the cast throws
     * if the id names another kind of view.
     */
    private static String text(Calling calling, int id) {
        return ((TextView) calling.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallRingsConnectsAndEndsFromTheOtherSide() {
        // The receipt_id extra names the callee. The screen therefore shows u2's name, and the
        // call record is written under Calls/u2 with u1 as its caller.
        Calling calling = Robolectric.buildActivity(Calling.class, new Intent(app, Calling.class)
                .putExtra("receipt_id", "u2").putExtra("connectstatus", "Menghubungkan...")).setup().get();
        idle();
        assertEquals("sari", text(calling, R.id.username));
        assertEquals("u1", read("Calls/u2/caller"));
        assertTrue(CallingService.iscallrunning);
        assertEquals(View.VISIBLE, calling.findViewById(R.id.cancel_call).getVisibility());

        // the callee's phone rings, then answers
        db.child("Calls/u2/status").setValue("ringing");
        idle();
        assertEquals("Berdering", text(calling, R.id.callState));
        db.child("Calls/u2/status").setValue("connected");
        idle();
        assertEquals("Terhubung", text(calling, R.id.callState));
        assertEquals(View.VISIBLE, calling.findViewById(R.id.speakermiclayout).getVisibility());
        // The main looper runs 2.5 seconds past connection, which is two whole seconds, so the
        // timer reads 00:02 rather than 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(calling, R.id.timer));
        // The mic button mutes the system AudioManager's microphone, which is checked directly on
        // the service rather than through the button's look.
        calling.findViewById(R.id.micbtn).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // the callee hangs up
        db.child("Calls/u2").removeValue();
        // The screen treats removal of the whole Calls/u2 node, rather than a status value, as the
        // other side hanging up: it finishes and clears the running flag.
        idle();
        assertTrue(calling.isFinishing());
        assertFalse(CallingService.iscallrunning);
    }

    @Test
    public void cancelWhileRingingTellsThePeer() {
        Calling calling = Robolectric.buildActivity(Calling.class, new Intent(app, Calling.class)
                .putExtra("receipt_id", "u2")).setup().get();
        idle();
        db.child("Calls/u2/status").setValue("ringing");
        idle();
        // Cancelling while ringing writes is_cut_call under Call_Status/u2/u1, the callee's entry
        // keyed by the caller, and deletes the Calls/u2 record.
        calling.findViewById(R.id.cancel_call).performClick();
        idle();
        assertEquals("true", read("Call_Status/u2/u1/is_cut_call"));
        assertNull(read("Calls/u2"));
    }

    @Test
    public void tapsPeerCutAndCloseBeforeBindingDoNotCrash() {
        // the service has not bound yet
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CallingService.class));
        // A cut flag for this pair is seeded before the screen opens, so the answer tap finds the
        // peer already gone.
        db.child("Call_Status/u1/u2/is_cut_call").setValue("true");
        ActivityController<Calling> controller = Robolectric.buildActivity(Calling.class, new Intent(app, Calling.class)
                .putExtra("receipt_id", "u2").putExtra("Buttonstatus", "Answer")).setup();
        // The activity has no service reference when this tap arrives; it must still close the
        // screen and clear the Call_Status/u1/u2 entry.
        controller.get().findViewById(R.id.receivecall).performClick();
        assertTrue(controller.get().isFinishing());
        assertNull(read("Call_Status/u1/u2"));
        // Driving the controller through pause, stop and destroy runs the teardown path while
        // nothing is bound.
        controller.pause().stop().destroy();
    }

    /**
     * Simulates an incoming call from u2 by writing a calling record under the signed-in user's
     * own node, then checks how the service reacts. It sets the status to ringing, raises the
     * running flag, broadcasts to ShowCallStatus with the caller, and starts the call screen with
     * Buttonstatus Answer. That started intent is then used to build the activity, so both
     * incoming tests begin from the screen the service itself asked for.
     */
    private Calling ring() {
        HashMap<String, Object> call = new HashMap<>();
        call.put("caller", "u2");
        call.put("status", "calling");
        db.child("Calls/u1").setValue(call);
        idle();
        assertEquals("ringing", read("Calls/u1/status"));
        assertTrue(CallingService.iscallrunning);
        Intent status = null;
        // The component check skips unrelated broadcasts, and a null component is guarded before
        // its class name is read; if several match, the last one is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ShowCallStatus.class.getName())) status = i;
        }
        assertEquals("u2", status.getStringExtra("receipt_id"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("Answer", screen.getStringExtra("Buttonstatus"));
        Calling calling = Robolectric.buildActivity(Calling.class, screen).setup().get();
        idle();
        assertEquals(View.VISIBLE, calling.findViewById(R.id.receive_disconnect_layout).getVisibility());
        return calling;
    }

    @Test
    public void incomingCallIsAnswered() {
        Calling calling = ring();
        // Answering writes connected back into the record and hides the answer and decline
        // buttons.
        calling.findViewById(R.id.receivecall).performClick();
        idle();
        assertEquals("connected", read("Calls/u1/status"));
        assertEquals("Terhubung", text(calling, R.id.callState));
        assertEquals(View.GONE, calling.findViewById(R.id.receive_disconnect_layout).getVisibility());
    }

    @Test
    public void incomingCallIsDeclined() {
        Calling calling = ring();
        // Declining removes Calls/u1 entirely, which ends the call and returns the flag to false.
        calling.findViewById(R.id.disconnect_call).performClick();
        idle();
        assertNull(read("Calls/u1"));
        assertTrue(calling.isFinishing());
        assertFalse(CallingService.iscallrunning);
    }

    @Test
    public void serviceStartsOnlyForSignedInUser() {
        // With islogin false the boot broadcast must start nothing; once it is true, the same
        // broadcast starts the service named by Variables.Servicename.
        app.getSharedPreferences(Variables.shared_pref_name, 0).edit().putBoolean(Variables.islogin, false).commit();
        new ServiceStart_BroadCast().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences(Variables.shared_pref_name, 0).edit().putBoolean(Variables.islogin, true).commit();
        new ServiceStart_BroadCast().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Variables.Servicename, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void proximityTakesAndReleasesWakeLock() {
        // The flag is set directly because this test writes no call record.
        CallingService.iscallrunning = true;
        ActivityController<Calling> controller = Robolectric.buildActivity(Calling.class, new Intent(app, Calling.class)
                .putExtra("receipt_id", "u2")).setup();
        Calling calling = controller.get();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A reading of 0 counts as near and takes the wake lock; a reading of 5 counts as far and
        // releases it.
        calling.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        calling.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // a pause lets the screen go, and the next near reading takes it again
        calling.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        // A pause must release a lock that is held. After resume, a fresh near reading takes the
        // lock again, so proximity handling is not switched off for good.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        calling.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
