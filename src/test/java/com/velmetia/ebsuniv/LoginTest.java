/*
 * Exercises the sign-in screen: empty-field errors, a mismatched username or password, a refused
 * database read, and a good sign-in that saves the session to shared preferences and opens the
 * main screen. The signin helper fills both fields, taps the sign-in layout and runs pending work,
 * so each assertion sees the finished outcome of that attempt.
 */
package com.velmetia.ebsuniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    /**
     * A new activity is built on each call; goodDetailsAreStoredAndOpenMainScreen relies on this
     * to check what a fresh screen fills in.
     */
    private Login_A start() {
        return Robolectric.buildActivity(Login_A.class).setup().get();
    }

    private void signin(Login_A login, String name, String password) {
        ((EditText) login.findViewById(R.id.username_edit)).setText(name);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.signin_layout).performClick();
        idle();
    }

    @Test
    public void emptyFieldGetsItsError() {
        Login_A login = start();
        // Each empty field gets its own error on its EditText while the other field is filled, and
        // neither case opens a dialog.
        signin(login, "", "secret");
        assertEquals("Masukkan username EBS anda", ((EditText) login.findViewById(R.id.username_edit)).getError().toString());
        signin(login, "budi", "");
        assertEquals("Masukkan password anda", ((EditText) login.findViewById(R.id.password_edit)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongDetailsShowAlert() {
        addUser("u1", "budi", "secret", "+62811");
        Login_A login = start();
        signin(login, "budi", "wrong");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detail Login tidak sesuai", shadowOf(alert).getMessage().toString());
        // The dialog record is cleared so the next check sees the unknown-user attempt's own alert
        // rather than the leftover one.
        ShadowAlertDialog.reset();
        signin(login, "nobody", "secret");
        assertEquals("Detail Login tidak sesuai", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither failure may navigate away from the screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedReadClosesSpinnerAndShowsWhy() {
        addUser("u1", "budi", "secret", "+62811");
        // With reads under Users refused, the loading dialog must still close and the database's
        // error message appears in an alert.
        FirebaseDatabase.getInstance().refuse("Users");
        Login_A login = start();
        signin(login, "budi", "secret");
        assertFalse(login.iosDialog.isShowing());
        assertEquals("Permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void goodDetailsAreStoredAndOpenMainScreen() {
        addUser("u1", "budi", "secret", "+62811");
        Login_A login = start();
        ((CheckBox) login.findViewById(R.id.remeber_check)).setChecked(true);
        signin(login, "budi", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences(Variables.shared_pref_name, 0);
        assertEquals("u1", prefs.getString(Variables.u_id, null));
        assertEquals("file:///nothing.jpg", prefs.getString(Variables.u_pic, null));
        assertTrue(prefs.getBoolean(Variables.islogin, false));

        // remember me fills the fields on the next start
        Login_A again = start();
        assertEquals("budi", ((EditText) again.findViewById(R.id.username_edit)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());
    }
}
