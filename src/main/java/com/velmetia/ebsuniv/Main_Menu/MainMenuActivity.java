/*
 * Sets up the screen shown after sign-in. It copies the stored user fields from the preference
 * file into Variables, where the chat screens read them, and starts a one-time lookup of the
 * user's role. On first creation it puts Groups_Main_F into mainmenuFragment; the search button
 * lays Search_User_F over it with a back-stack entry, and the profile button opens the profile
 * screen. A broadcast to ServiceStart_BroadCast is sent on each creation, and back presses go
 * first to the shown fragment when it can handle them.
 */
package com.velmetia.ebsuniv.Main_Menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Calling.ServiceStart_BroadCast;
import com.velmetia.ebsuniv.Groups.Groups_Main_F;
import com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack.OnBackPressListener;
import com.velmetia.ebsuniv.Profile.MyProfile_Activity;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Search_Friends.Search_User_F;
import com.velmetia.ebsuniv.Variables;

/**
 * The main screen after sign-in: the group tabs in mainmenuFragment, with user search and my
 * profile a button away.
 */
public class MainMenuActivity extends AppCompatActivity {

    /**
     * Static so other classes can reach the preferences; it is null until this screen has been
     * created once.
     */
    public static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        sharedPreferences = getSharedPreferences(Variables.shared_pref_name, MODE_PRIVATE);
        // Missing keys give empty strings, not null.
        Variables.user_id = sharedPreferences.getString(Variables.u_id, "");
        Variables.user_name = sharedPreferences.getString(Variables.u_name, "");
        Variables.user_pic = sharedPreferences.getString(Variables.u_pic, "");
        Variables.id_ebs = sharedPreferences.getString(Variables.u_id_ebs, "");
        Variables.username_ebs = sharedPreferences.getString(Variables.u_username_ebs, "");
        Variables.peringkat_ebs = sharedPreferences.getString(Variables.u_peringkat_ebs, "");
        Variables.user_email = sharedPreferences.getString(Variables.u_user_email, "");

        // Read once. user_role keeps its old value until this returns, then becomes the stored
        // role, or null when the user has none.
        FirebaseDatabase.getInstance().getReference().child("Users").child(Variables.user_id).child("role")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Variables.user_role = snapshot.exists() ? snapshot.getValue().toString() : null;
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });

        // On recreation the fragment manager restores the shown fragment itself, and replacing it
        // again would discard that.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainmenuFragment, new Groups_Main_F()).commit();
        }

        // The back-stack entry lets back return to the groups tabs, using the reverse pair of
        // animations.
        findViewById(R.id.search_user_btn).setOnClickListener(view -> getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right)
                .addToBackStack(null)
                .replace(R.id.mainmenuFragment, new Search_User_F()).commit());
        findViewById(R.id.my_profile_btn).setOnClickListener(view ->
                startActivity(new Intent(this, MyProfile_Activity.class)));

        // starts the call service for the signed-in user
        sendBroadcast(new Intent(this, ServiceStart_BroadCast.class));
    }

    @Override
    public void onBackPressed() {
        // The shown fragment gets the first say; true from its onBackPressed means it used up the
        // press.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        if (shown instanceof OnBackPressListener && ((OnBackPressListener) shown).onBackPressed()) {
            return;
        }
        // Otherwise normal handling pops the search entry or closes the activity.
        super.onBackPressed();
    }
}
