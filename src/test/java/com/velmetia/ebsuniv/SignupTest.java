/*
 * Checks signing up through Robolectric. fill opens a new Signup, types name, phone and password,
 * and submits. One test goes from the login screen to Signup, stores the account and then signs in
 * with it. The other shows that a taken name or an empty phone number is refused with a field
 * error and nothing is written.
 */
package com.velmetia.ebsuniv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class SignupTest extends AppTest {

    private Signup fill(String name, String number, String password) {
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        ((EditText) signup.findViewById(R.id.username_edit)).setText(name);
        ((EditText) signup.findViewById(R.id.phone_edit)).setText(number);
        ((EditText) signup.findViewById(R.id.password_edit)).setText(password);
        // signup_layout is the submit control; idle lets the posted database replies run before
        // the caller checks the result.
        signup.findViewById(R.id.signup_layout).performClick();
        idle();
        return signup;
    }

    @Test
    public void createdAccountSignsIn() {
        Login_A login = Robolectric.buildActivity(Login_A.class).setup().get();
        login.findViewById(R.id.create_account_layout).performClick();
        assertEquals(Signup.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        Signup signup = fill("Sari", "+62822", "pw1");
        // After a success Signup finishes itself instead of starting another screen.
        assertTrue(signup.isFinishing());
        Map<?, ?> users = (Map<?, ?>) read("Users");
        assertEquals(1, users.size());
        Map<?, ?> user = (Map<?, ?>) users.values().iterator().next();
        // The key under Users equals the user_id stored inside the record.
        assertEquals(users.keySet().iterator().next(), user.get("user_id"));
        // The name is kept lowercased as search_name, which lets a search match regardless of
        // case.
        assertEquals("sari", user.get("search_name"));
        assertEquals("+62822", user.get("number"));

        ((EditText) login.findViewById(R.id.username_edit)).setText("Sari");
        ((EditText) login.findViewById(R.id.password_edit)).setText("pw1");
        login.findViewById(R.id.signin_layout).performClick();
        idle();
        // The Login_A built before signing up is reused, and the new name and password lead to
        // MainMenuActivity.
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenNameAndEmptyFieldsAreRefused() {
        // Stored lowercase, so signing up as "budi" collides with it.
        addUser("u1", "budi", "secret", "+62811");
        Signup signup = fill("budi", "+62899", "pw");
        assertEquals("Username sudah ada", ((EditText) signup.findViewById(R.id.username_edit)).getError().toString());
        signup = fill("joko", "", "pw");
        assertEquals("Masukkan nomor telepon anda", ((EditText) signup.findViewById(R.id.phone_edit)).getError().toString());
        // Only the seeded user remains, so neither refused attempt wrote a record.
        assertEquals(1, ((Map<?, ?>) read("Users")).size());
        assertNull(shadowOf(signup).getNextStartedActivity());
    }
}
