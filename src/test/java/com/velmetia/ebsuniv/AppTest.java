package com.velmetia.ebsuniv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Starts the app as a device would, with a fresh database, and helps tests wait for callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected DatabaseReference db;

    @Before
    public void startApp() {
        // A device creates the manifest's FirebaseInitProvider at start; Robolectric leaves that to
        // the test. Each test gets its own FirebaseApp, and with it an empty database.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.velmetia.ebsuniv.firebaseinitprovider");
        app = RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, where database callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (callbacks from other threads included). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 20 ms, roughly 10 seconds. A condition still false after
        // that is left to the test's asserts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One more pass runs callbacks that were queued during the last sleep.
        idle();
    }

    protected void addUser(String id, String name, String password, String number) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("user_id", id);
        user.put("user_name", name);
        user.put("search_name", name.toLowerCase());
        user.put("user_password", password);
        user.put("user_pic", "file:///nothing.jpg");
        user.put("number", number);
        // Stored under the given id, unlike Signup's push key, so tests choose the ids.
        db.child("Users").child(id).setValue(user);
    }

    /** Stores what Login_A stores for a signed-in user, as the main screen reads it. */
    protected void signIn(String id, String name) {
        app.getSharedPreferences(Variables.shared_pref_name, 0).edit().putString(Variables.u_id, id)
                .putString(Variables.u_name, name).putString(Variables.u_pic, "file:///nothing.jpg")
                .putBoolean(Variables.islogin, true).commit();
        // Variables is also set directly, for code that runs without MainMenuActivity.
        Variables.user_id = id;
        Variables.user_name = name;
        Variables.user_pic = "file:///nothing.jpg";
    }

    /** The value at a path, read through the database's own listener. */
    protected Object read(String path) {
        // A one-element array so the anonymous listener can hand back the result.
        Object[] value = {null};
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Holds whatever one idle pass delivered; it is null if the listener has not fired by
        // then.
        return value[0];
    }
}
