/*
 * Read-only profile screen with a collapsing toolbar and an edit button that opens
 * Edit_Profile_Activity. onCreate sets up the toolbar, its scrim colours and the text views.
 * onResume reads the user's Users node once each time the screen comes back, so changes saved in
 * the edit screen appear on return. Several fields use the node only to decide whether to fill
 * them and show the static Variables copy, which the edit screen updates after a successful save.
 */
package com.velmetia.ebsuniv.Profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.palette.graphics.Palette;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;
import com.squareup.picasso.Picasso;

public class MyProfile_Activity extends AppCompatActivity {

    private CollapsingToolbarLayout collapsingToolbarLayout;
    DatabaseReference rootref;
    ImageView user_image;
    FloatingActionButton edit_btn;

    TextView id_ebs_txt,username_ebs_txt,peringkat_ebs_txt, nama_txt, status_txt, email_txt,phone_txt ,gender_txt, dob_txt, city_txt, country_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        rootref = FirebaseDatabase.getInstance().getReference();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        user_image=findViewById(R.id.user_image);

        // The scrim colour comes from the placeholder drawable, not the user's picture, so it is
        // the same for every user.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.image_placeholder);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitleEnabled(true);
        // The title is set once here, so a name changed in the edit screen shows in the title only
        // after the activity is recreated.
        collapsingToolbarLayout.setTitle(Variables.user_name);

        // Palette works asynchronously; if the image has no muted swatch, colorprimary is used
        // instead.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int mutedColor = palette.getMutedColor(getResources().getColor(R.color.colorprimary));
                collapsingToolbarLayout.setContentScrimColor(mutedColor);
                collapsingToolbarLayout.setStatusBarScrimColor(getResources().getColor(R.color.colorprimary));
            }
        });

        // Opening the edit screen pauses this one, which is what triggers the reload in onResume
        // when the user comes back.
        edit_btn=findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MyProfile_Activity.this, Edit_Profile_Activity.class);
                startActivity(intent);
            }
        });


        status_txt=findViewById(R.id.status_txt);

        id_ebs_txt=findViewById(R.id.id_ebs_txt);
        username_ebs_txt=findViewById(R.id.username_ebs_txt);
        peringkat_ebs_txt=findViewById(R.id.peringkat_ebs_txt);

        nama_txt=findViewById(R.id.nama_txt);
        email_txt=findViewById(R.id.email_txt);
        phone_txt=findViewById(R.id.phone_txt);
        gender_txt=findViewById(R.id.gender_txt);
        dob_txt=findViewById(R.id.dob_txt);
        city_txt=findViewById(R.id.city_txt);
        country_txt=findViewById(R.id.country_txt);
    }

    /**
     * Runs after onCreate and again on each return from Edit_Profile_Activity; every call adds a
     * new one-shot listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume; a missing user node gives a null object and leaves the fields
        // as they are.
        rootref.child("Users").child(Variables.user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Users_get_set users_get_set = snapshot.getValue(Users_get_set.class);
                if (users_get_set == null) {
                    return;
                }

                // The node's user_pic only decides whether to load a picture; the URL loaded is
                // Variables.user_pic, with the placeholder shown until it arrives.
                if(users_get_set.user_pic != null && !"".equals(users_get_set.user_pic) ){
                    Picasso.with(MyProfile_Activity.this).load(Variables.user_pic).placeholder(R.drawable.image_placeholder).into(user_image);
                }
                if(users_get_set.user_status != null){
                    status_txt.setText(users_get_set.user_status);
                }

                // For the EBS fields, email and name, the node decides whether to fill the field
                // and Variables supplies the text; a field missing from the node keeps its old
                // text.
                if(users_get_set.id_ebs != null){
                    id_ebs_txt.setText(Variables.id_ebs);
                }
                if(users_get_set.username_ebs != null){
                    username_ebs_txt.setText(Variables.username_ebs);
                }
                if(users_get_set.peringkat_ebs != null){
                    peringkat_ebs_txt.setText(Variables.peringkat_ebs);
                }
                if(users_get_set.user_email != null){
                    email_txt.setText(Variables.user_email);
                }
                if(users_get_set.user_name != null){
                    nama_txt.setText(Variables.user_name);
                }
                // number is not among the keys Edit_Profile_Activity saves, so this shows whatever
                // the node already held.
                if(users_get_set.number != null){
                    phone_txt.setText(users_get_set.number);
                }
                if(users_get_set.user_gender != null){
                    gender_txt.setText(users_get_set.user_gender);
                }
                if(users_get_set.user_dob != null){
                    dob_txt.setText(users_get_set.user_dob);
                }
                if(users_get_set.user_city != null){
                    city_txt.setText(users_get_set.user_city);
                }
                if(users_get_set.user_country != null){
                    country_txt.setText(users_get_set.user_country);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read leaves the fields as they were and only shows the error message.
                Toast.makeText(MyProfile_Activity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
