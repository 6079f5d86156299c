/*
 * Covers viewing and editing the signed-in user's profile. @Before seeds u1 with status, city and
 * id_ebs, and seeds u2 so that its name is taken. It then signs in u1, stores id_ebs in shared
 * preferences and builds the main screen once. The edit helper opens the edit screen, checks that
 * it loaded the stored name and status, and types a new name; save taps Done and runs pending
 * work. The tests then read the database, Variables and shared preferences to see what a save
 * changed, including failed saves and a photo picked and cropped first.
 */
package com.velmetia.ebsuniv.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.velmetia.ebsuniv.AppTest;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends AppTest {

    @Before
    public void user() {
        addUser("u1", "budi", "pw", "+62811");
        db.child("Users/u1/user_status").setValue("Belajar");
        db.child("Users/u1/user_city").setValue("Bandung");
        db.child("Users/u1/id_ebs").setValue("E-7");
        addUser("u2", "sari", "pw", "+62822");
        signIn("u1", "budi");
        app.getSharedPreferences(Variables.shared_pref_name, 0).edit().putString(Variables.u_id_ebs, "E-7").commit();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsStoredRecord() throws Exception {
        MyProfile_Activity profile = Robolectric.buildActivity(MyProfile_Activity.class).setup().get();
        idle();
        assertEquals("Belajar", text(profile, R.id.status_txt));
        assertEquals("Bandung", text(profile, R.id.city_txt));
        assertEquals("+62811", text(profile, R.id.phone_txt));
        assertEquals("E-7", text(profile, R.id.id_ebs_txt));
        assertEquals("budi", text(profile, R.id.nama_txt));
        CollapsingToolbarLayout toolbar = profile.findViewById(R.id.collapsing_toolbar);
        // The toolbar gets its status bar scrim after layout, so the test polls for it. Only the
        // RGB bits are compared, because the alpha changes.
        waitFor(() -> toolbar.getStatusBarScrim() != null);
        // the scrim's colour is the resolved primary colour (its alpha follows the collapse)
        assertEquals(profile.getResources().getColor(R.color.colorprimary) & 0xFFFFFF,
                ((ColorDrawable) toolbar.getStatusBarScrim()).getColor() & 0xFFFFFF);

        // The edit button must open the edit screen.
        profile.findViewById(R.id.edit_btn).performClick();
        assertEquals(Edit_Profile_Activity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    private Edit_Profile_Activity edit(String name) {
        Edit_Profile_Activity edit = Robolectric.buildActivity(Edit_Profile_Activity.class).setup().get();
        idle();
        assertEquals("budi", text(edit, R.id.name_edit));
        assertEquals("Belajar", text(edit, R.id.status_edit));
        ((EditText) edit.findViewById(R.id.name_edit)).setText(name);
        return edit;
    }

    private void save(Edit_Profile_Activity edit) {
        edit.findViewById(R.id.Done_layout).performClick();
        idle();
    }

    @Test
    public void takenNameIsRefused() {
        // The name sari belongs to u2, so the save is refused with an error on the name field and
        // u1's stored name is left as budi.
        Edit_Profile_Activity edit = edit("sari");
        save(edit);
        assertEquals("Username sudah ada", ((EditText) edit.findViewById(R.id.name_edit)).getError().toString());
        assertEquals("budi", read("Users/u1/user_name"));
    }

    @Test
    public void savesWithoutPhoto() {
        // A save without a photo writes name, gender and city, leaves the number as it was, and
        // updates Variables and shared preferences to the new name.
        Edit_Profile_Activity edit = edit("budi baru");
        edit.findViewById(R.id.female_btn).performClick();
        ((EditText) edit.findViewById(R.id.city_edit)).setText("Bogor");
        save(edit);
        assertEquals("budi baru", read("Users/u1/user_name"));
        assertEquals("Perempuan", read("Users/u1/user_gender"));
        assertEquals("Bogor", read("Users/u1/user_city"));
        assertEquals("+62811", read("Users/u1/number"));
        assertEquals("budi baru", Variables.user_name);
        assertEquals("budi baru", app.getSharedPreferences(Variables.shared_pref_name, 0).getString(Variables.u_name, null));
        assertEquals("  Profil anda berhasil diperbarui", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void missingRecordLeavesFormsAsTheyAre() {
        // With no record for u1, both screens keep their fields empty, so the joined text of one
        // field from each screen is empty.
        db.child("Users/u1").removeValue();
        MyProfile_Activity profile = Robolectric.buildActivity(MyProfile_Activity.class).setup().get();
        Edit_Profile_Activity edit = Robolectric.buildActivity(Edit_Profile_Activity.class).setup().get();
        idle();
        assertEquals("", text(profile, R.id.status_txt) + text(edit, R.id.name_edit));
    }

    @Test
    public void failedSaveIsShownAndKeepsOldValues() throws Exception {
        Edit_Profile_Activity edit = edit("budi baru");
        // Refusing writes under Users/u1 makes the save fail: the error shows in an alert,
        // Variables keeps the old name, and the progress dialog closes.
        FirebaseDatabase.getInstance().refuse("Users/u1");
        save(edit);
        assertEquals("Permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("budi", Variables.user_name);
        assertFalse(edit.iosDialog.isShowing());

        // a photo the storage can't take
        File storage = new File(app.getFilesDir(), "storage");
        // A plain file named User_image sits in the storage folder where uploaded pictures are
        // kept under that name, so the one-byte image cannot be stored. The toast must name that
        // path, and the dialog must still close.
        storage.mkdirs();
        new File(storage, "User_image").createNewFile();
        // Setting image_byte_array directly makes the next save take the photo-upload path.
        edit.image_byte_array = new byte[]{1};
        save(edit);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("User_image"));
        assertFalse(edit.iosDialog.isShowing());
    }

    @Test
    public void savesWithCroppedPhoto() throws Exception {
        Edit_Profile_Activity edit = edit("budi");
        // The photo button starts ACTION_PICK. Its content Uri result is passed on to the crop
        // activity, whose EXTRA_OUTPUT Uri is where the cropped image is expected.
        edit.findViewById(R.id.edit_profile_image).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 40 by 40 JPEG at that output path before returning the crop result, so
        // the screen has real image bytes to upload.
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        save(edit);
        // The stored picture URL must end in User_image/u1.jpg, name a non-empty file, and match
        // both Variables.user_pic and the saved preference.
        String pic = (String) read("Users/u1/user_pic");
        assertEquals(Variables.user_pic, pic);
        assertTrue(pic.endsWith("User_image/u1.jpg"));
        assertTrue(new File(Uri.parse(pic).getPath()).length() > 0);
        assertEquals(pic, app.getSharedPreferences(Variables.shared_pref_name, 0).getString(Variables.u_pic, null));
    }
}
