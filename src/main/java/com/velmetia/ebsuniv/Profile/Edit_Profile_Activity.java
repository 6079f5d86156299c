/*
 * Lets the signed-in user edit their profile, stored in Firebase Realtime Database under the Users
 * child keyed by Variables.user_id. onCreate binds the form, and placedata fills it from one read
 * of that node. Picking a picture goes from the gallery (request 2) to a square crop (request 123)
 * to handleCrop, which leaves JPEG bytes in image_byte_array. Done runs a username check and then
 * either uploads those bytes to Firebase Storage before saving, or saves straight away. The save
 * writes the form with updateChildren and, on success, copies the values into the static Variables
 * and into MainMenuActivity's shared preferences.
 */
package com.velmetia.ebsuniv.Profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.velmetia.ebsuniv.Functions;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Edit_Profile_Activity extends AppCompatActivity {
    ImageButton edit_profile_image;
    ImageView profile_image;
    LinearLayout Done_layout;

    EditText name_edit, id_ebs_edit, username_ebs_edit, peringkat_ebs_edit, email_edit, status_edit, dob_edit, city_edit, country_edit;
    DatabaseReference rootref;
    RadioGroup gender_group;
    RadioButton male_btn, female_btn;
    /**
     * Spinner shown during the check and the save; it is closed only by the save callbacks and the
     * error paths.
     */
    IOSDialog iosDialog;
    /**
     * Compressed JPEG of the last cropped picture. It stays null until a crop succeeds, and
     * whether it is set decides if the save uploads an image first.
     */
    byte[] image_byte_array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        rootref = FirebaseDatabase.getInstance().getReference();

        // setCancelable(false) stops the user from dismissing the spinner by tapping outside it or
        // pressing back while a request is running.
        iosDialog = new IOSDialog.Builder(this)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END).build();


        profile_image = findViewById(R.id.profile_image);
        // Shows the picture URL already cached in Variables; the database value is not read here.
        Picasso.with(Edit_Profile_Activity.this).load(Variables.user_pic).into(profile_image);

        edit_profile_image = findViewById(R.id.edit_profile_image);
        edit_profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Done_layout = findViewById(R.id.Done_layout);
        Done_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check_Validation_and_Save_Data();
            }
        });

        id_ebs_edit = findViewById(R.id.id_ebs_edit);
        username_ebs_edit = findViewById(R.id.username_ebs_edit);
        peringkat_ebs_edit = findViewById(R.id.peringkat_ebs_edit);
        name_edit = findViewById(R.id.name_edit);
        status_edit = findViewById(R.id.status_edit);
        email_edit = findViewById(R.id.email_edit);
        gender_group = findViewById(R.id.gender_group);
        male_btn = findViewById(R.id.male_btn);
        female_btn = findViewById(R.id.female_btn);
        dob_edit = findViewById(R.id.dob_edit);
        city_edit = findViewById(R.id.city_edit);
        country_edit = findViewById(R.id.country_edit);

        dob_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Functions.Opendate_picker(Edit_Profile_Activity.this, dob_edit);
            }
        });

        // Called last because its callback writes into the views looked up above.
        placedata();
    }

    public void placedata() {
        // This is a one-time read, so later changes to the node do not refresh the form.
        rootref.child("Users").child(Variables.user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue returns null when the user node does not exist; the form then stays
                // empty.
                Users_get_set users_get_set = snapshot.getValue(Users_get_set.class);
                if (users_get_set == null) {
                    return;
                }

                // For the name, the three EBS fields and email, the node only decides whether the
                // field is filled, and the text comes from the static Variables copy. Status, date
                // of birth, city and country come from the snapshot itself.
                if (users_get_set.user_name != null) {
                    name_edit.setText(Variables.user_name);
                }

                if (users_get_set.id_ebs != null) {
                    id_ebs_edit.setText(Variables.id_ebs);
                }
                if (users_get_set.username_ebs != null) {
                    username_ebs_edit.setText(Variables.username_ebs);
                }
                if (users_get_set.peringkat_ebs != null) {
                    peringkat_ebs_edit.setText(Variables.peringkat_ebs);
                }

                if (users_get_set.user_status != null) {
                    status_edit.setText(users_get_set.user_status);
                }

                if (users_get_set.user_email != null) {
                    email_edit.setText(Variables.user_email);
                }
                if (users_get_set.user_gender != null) {
                    // These two strings must match what Save_data_without_pic writes; any other
                    // stored value leaves both buttons unchecked.
                    if (users_get_set.user_gender.equals("Laki-laki")) {
                        male_btn.setChecked(true);
                    } else if (users_get_set.user_gender.equals("Perempuan")) {
                        female_btn.setChecked(true);
                    }
                }
                if (users_get_set.user_dob != null) {
                    dob_edit.setText(users_get_set.user_dob);
                }
                if (users_get_set.user_city != null) {
                    city_edit.setText(users_get_set.user_city);
                }
                if (users_get_set.user_country != null) {
                    country_edit.setText(users_get_set.user_country);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(Edit_Profile_Activity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectImage() {
        // Request code 2 routes the pick result back through onActivityResult to beginCrop.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 2);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // the picker returns no data when the user backs out
            if (resultCode == RESULT_OK && data != null)
                beginCrop(data.getData());
        } else if (requestCode == 123) {
            // 123 is the code beginCrop passes to Crop, so cancel and error results from the crop
            // also arrive here.
            handleCrop(resultCode, data);
        }
    }

    private void beginCrop(Uri source) {
        // The file name in the cache dir is fixed, so each crop overwrites the previous output.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // asSquare fixes the crop to a 1:1 aspect ratio.
        Crop.of(source, outputUri).asSquare().start(this, 123);
    }

    /**
     * Turns the crop output into an upright bitmap for the preview and a JPEG byte array for
     * upload. A cancelled crop matches neither branch, so any earlier image_byte_array is kept.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri imageUri = Crop.getOutput(result);
            profile_image.setImageBitmap(null);
            Bitmap bitmap = null;
            InputStream inputStream = null;
            try {
                inputStream = this.getContentResolver().openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The crop output is a file Uri, so its path is the cache file that ExifInterface
            // opens.
            String source_string = imageUri.getPath();
            Matrix matrix = new Matrix();
            // Below Android N the EXIF step is skipped and the matrix stays identity, so the image
            // is used exactly as decoded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int rotation = 0;
                try {
                    // rotate the cropped image upright according to its EXIF orientation
                    ExifInterface exifInterface = new ExifInterface(source_string);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Example: an ORIENTATION_ROTATE_90 tag gives rotation 90, and postRotate(90)
                    // turns the pixels 90 degrees clockwise. Any tag not listed here, flips
                    // included, leaves the rotation at 0.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                    }
                    matrix.postRotate(rotation);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Applies the matrix to the full bitmap; the true flag asks for filtering when pixels
            // are transformed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 20 out of 100 keeps the upload small; the preview below shows the
            // uncompressed bitmap, not the JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
            profile_image.setImageBitmap(bitmap);
            image_byte_array = byteArrayOutputStream.toByteArray();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that the trimmed name is not taken by another user, then chooses the save path by
     * whether a new picture is pending.
     */
    public void Check_Validation_and_Save_Data() {

        iosDialog.show();
        String username = name_edit.getText().toString().trim();

        // Looks for any Users node whose user_name equals the trimmed text; this check and the
        // save that follows are separate steps.
        rootref.child("Users").orderByChild("user_name").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // A match with the user's current name is their own node, so it passes.
                    // Example: if the current name is ana, typing ana saves, while typing budi
                    // when another node holds budi sets the error and stops.
                    if (!username.equals(Variables.user_name)) {
                        name_edit.setError("Username sudah ada");
                        iosDialog.dismiss();
                    } else {
                        if (image_byte_array != null) {
                            Save_data_with_image();
                        } else {
                            Save_data_without_pic();
                        }
                    }
                } else {
                    // No node holds the name, so it is free.
                    if (image_byte_array != null) {
                        Save_data_with_image();
                    } else {
                        Save_data_without_pic();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                iosDialog.dismiss();
                Toast.makeText(Edit_Profile_Activity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the JPEG, records the returned download URL, then hands over to
     * Save_data_without_pic, which writes that URL together with the other fields.
     */
    public void Save_data_with_image() {
        iosDialog.show();

        // The object name is fixed per user id, so each upload replaces that user's previous
        // picture.
        FirebaseStorage.getInstance().getReference()
                .child("User_image")
                .child(Variables.user_id + ".jpg")
                .putBytes(image_byte_array)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Variables.user_pic = taskSnapshot.getDownloadUrl().toString();
                        // commit writes the preference synchronously.
                        // MainMenuActivity.sharedPreferences is static and must already be set, or
                        // this line throws.
                        MainMenuActivity.sharedPreferences.edit().putString(Variables.u_pic, taskSnapshot.getDownloadUrl().toString()).commit();

                        Save_data_without_pic();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // the other fields are not saved either; the spinner closes and says why
                        iosDialog.cancel();
                        Toast.makeText(Edit_Profile_Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Writes the form to the user's node. Despite its name, it also runs after an upload and picks
     * up the new URL through Variables.user_pic.
     */
    public void Save_data_without_pic() {
        iosDialog.show();

        Map<String, Object> map = new HashMap<>();
        map.put("user_name", name_edit.getText().toString());
        map.put("user_status", status_edit.getText().toString());
        map.put("id_ebs", id_ebs_edit.getText().toString());
        map.put("username_ebs", username_ebs_edit.getText().toString());
        map.put("peringkat_ebs", peringkat_ebs_edit.getText().toString());
        map.put("user_email", email_edit.getText().toString());
        // Carries the existing URL when no new picture was uploaded.
        map.put("user_pic", Variables.user_pic);

        // With neither button checked, no gender key is added, so updateChildren leaves the stored
        // gender unchanged.
        if (gender_group.getCheckedRadioButtonId() == R.id.male_btn) {
            map.put("user_gender", "Laki-laki");
        } else if (gender_group.getCheckedRadioButtonId() == R.id.female_btn) {
            map.put("user_gender", "Perempuan");
        }
        map.put("user_dob", dob_edit.getText().toString());
        map.put("user_city", city_edit.getText().toString());
        map.put("user_country", country_edit.getText().toString());

        // updateChildren changes only the keys in the map, so other fields under the node, such as
        // number or token, stay as they are.
        rootref.child("Users").child(Variables.user_id).updateChildren(map).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                // On failure nothing local changes, and the spinner is replaced by an alert
                // showing the error message.
                if (!task.isSuccessful()) {
                    iosDialog.cancel();
                    Functions.Show_Alert_Dialog(Edit_Profile_Activity.this, "   EBS UNIVERSITY", task.getException().getMessage());
                    return;
                }
                // These are updated only after the server accepts the write; MyProfile_Activity
                // reads these Variables when it resumes.
                Variables.user_name = name_edit.getText().toString();
                Variables.id_ebs = id_ebs_edit.getText().toString();
                Variables.username_ebs = username_ebs_edit.getText().toString();
                Variables.peringkat_ebs = peringkat_ebs_edit.getText().toString();
                Variables.user_email = email_edit.getText().toString();

                // Persists the same values through the shared preferences that MainMenuActivity
                // holds statically, each with its own editor and a synchronous commit.
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_name, name_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_id_ebs, id_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_username_ebs, username_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_peringkat_ebs, peringkat_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_user_email, email_edit.getText().toString()).commit();

                // The same key names as above, so no entry is keyed by a user's value.
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_id_ebs, id_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_username_ebs, username_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_peringkat_ebs, peringkat_ebs_edit.getText().toString()).commit();
                MainMenuActivity.sharedPreferences.edit().putString(Variables.u_user_email, email_edit.getText().toString()).commit();

                // Closes the spinner before the success alert; the activity stays open.
                iosDialog.cancel();

                Functions.Show_Alert_Dialog(Edit_Profile_Activity.this, "   EBS UNIVERSITY", "  Profil anda berhasil diperbarui");
            }
        });


    }
}
