/*
 * Registers a new account. The sign-up button checks that username, phone and password are filled,
 * then asks the database whether any user already has that user_name. Only when none does is a new
 * user written under a pushed key. A spinner covers the lookup and the write, and each path that
 * follows it cancels the spinner; the activity closes once the write completes.
 */
package com.velmetia.ebsuniv;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * Creates an account under Users with what the rest of the app reads, then returns to Login_A.
 */
public class Signup extends AppCompatActivity {

    EditText username_edit, phone_edit, password_edit;
    DatabaseReference rootref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        rootref = FirebaseDatabase.getInstance().getReference();
        username_edit = findViewById(R.id.username_edit);
        phone_edit = findViewById(R.id.phone_edit);
        password_edit = findViewById(R.id.password_edit);
        findViewById(R.id.signup_layout).setOnClickListener(view -> Check_validation());
    }

    public void Check_validation() {
        String username = username_edit.getText().toString();
        String number = phone_edit.getText().toString();
        String password = password_edit.getText().toString();
        // Only the first empty field is flagged; with username and phone both empty, only the
        // username field shows an error.
        if (TextUtils.isEmpty(username)) {
            username_edit.setError("Masukkan username EBS anda");
        } else if (TextUtils.isEmpty(number)) {
            phone_edit.setError("Masukkan nomor telepon anda");
        } else if (TextUtils.isEmpty(password)) {
            password_edit.setError("Masukkan password anda");
        } else {
            Functions.showloader(this);
            // Matches the stored user_name exactly as typed.
            rootref.child("Users").orderByChild("user_name").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Any match, however many, rejects the name and leaves the screen open.
                    if (snapshot.exists()) {
                        Functions.cancel_loader();
                        username_edit.setError("Username sudah ada");
                    } else {
                        Create_user(username, number, password);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Functions.cancel_loader();
                }
            });
        }
    }

    public void Create_user(String username, String number, String password) {
        // push() makes a new key locally, which is used both as the node's key and as user_id.
        DatabaseReference user_ref = rootref.child("Users").push();
        HashMap<String, Object> user = new HashMap<>();
        user.put("user_id", user_ref.getKey());
        user.put("user_name", username);
        // A lowercase copy of the name is kept alongside it in search_name.
        user.put("search_name", username.toLowerCase());
        user.put("user_password", password);
        user.put("number", number);
        // The default picture is a resource URI inside this app's package, so Picasso loads it
        // like any other URI.
        user.put("user_pic", "android.resource://" + getPackageName() + "/" + R.drawable.image_placeholder);
        // addOnCompleteListener runs whether or not the write succeeded; in both cases the spinner
        // goes and the screen closes.
        user_ref.setValue(user).addOnCompleteListener(task -> {
            Functions.cancel_loader();
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        });
    }
}
