/*
 * Shows another user's profile and lets the current user accept a pending friend request from
 * them. onCreate reads a serialized Users_get_set from the intent extra "object", puts its
 * user_name in the collapsing toolbar and draws the friend button from its sender_id and
 * friend_status. Each onResume reads that user's node under Users and fills in the picture and
 * detail fields. Tapping the button while a request from the other user is pending calls
 * Accept_Request, which sets both Friends entries to "1" and draws the button again.
 */
package com.velmetia.ebsuniv.Profile;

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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;
import com.squareup.picasso.Picasso;

public class Profile_Activity extends AppCompatActivity implements View.OnClickListener {

    ImageView user_image;
    TextView friend_status;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Friends entry passed in by the caller; its user_id is the profile's user, and Accept_Request
     * changes its friend_status locally.
     */
    Users_get_set item;
    DatabaseReference rootref;
    TextView status_txt,gender_txt,dob_txt,city_txt,country_txt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        rootref= FirebaseDatabase.getInstance().getReference();
        // The extras and the "object" key must be present, because the cast value is used right
        // away for the title and the button.
        item= (Users_get_set) getIntent().getExtras().getSerializable("object");


        user_image=findViewById(R.id.user_image);
        friend_status=findViewById(R.id.friend_status);

        //Get image pallet to toolbar
        Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.drawable.image_placeholder);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitleEnabled(true);
        collapsingToolbarLayout.setTitle(item.user_name);
        // generate runs asynchronously, and the listener falls back to colorprimary when the image
        // has no muted swatch.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                int defaultcolor=palette.getMutedColor(getResources().getColor(R.color.colorprimary));

                collapsingToolbarLayout.setContentScrimColor(defaultcolor);
                collapsingToolbarLayout.setStatusBarScrimColor(getResources().getColor(R.color.colorprimary));

            }
        });

        Show_Friend_status();

        status_txt=findViewById(R.id.status_txt);
        gender_txt=findViewById(R.id.gender_txt);
        dob_txt=findViewById(R.id.dob_txt);
        city_txt=findViewById(R.id.city_txt);
        country_txt=findViewById(R.id.country_txt);

    }
    /**
     * The state comes from who sent the request and its status: "0" with the current user as
     * sender shows the waiting text, "0" from the other user turns the view into a blue clickable
     * accept button, and "1" shows the friends label. Any other value leaves the layout's text as
     * it is.
     */
    public void Show_Friend_status()
    {
        if(item.sender_id.equals(Variables.user_id)&&item.friend_status.equals("0"))
        {
            friend_status.setText("Menunggu Konfirmasi");

        }else if(!item.sender_id.equals(Variables.user_id)&&item.friend_status.equals("0"))
        {
            friend_status.setText("Terima permintaan");
            friend_status.setBackgroundColor(getResources().getColor(R.color.blue_700));
            friend_status.setPadding(25,25,25,25);
            friend_status.setTextColor(getResources().getColor(R.color.white));
            friend_status.setOnClickListener(this);

        }else if(item.friend_status.equals("1"))
        {
            friend_status.setText("Teman");
        }

    }
    public void Accept_Request()
    {
        // Both users' entries are written, so each side's Friends list shows the link; the two
        // setValue calls are separate writes.
        String sender_path="Friends/"+Variables.user_id+"/"+item.user_id;
        String receiver_path="Friends/"+item.user_id+"/"+Variables.user_id;



        rootref.child(sender_path).child("friend_status").setValue("1");
        rootref.child(receiver_path).child("friend_status").setValue("1");

        // The local copy changes right away, so the button shows the friends label without waiting
        // for the database.
        item.friend_status="1";
        Show_Friend_status();

    }

    @Override
    protected void onResume() {
        super.onResume();
// get user detail form  database
         rootref.child("Users").child(item.user_id).addListenerForSingleValueEvent(new ValueEventListener() {
             @Override
             public void onDataChange(@NonNull DataSnapshot snapshot) {
                 Users_get_set item=snapshot.getValue(Users_get_set.class);
                 // A missing node leaves the layout's defaults in place.
                 if(item==null)
                 {
                     return;
                 }
                 // A missing or empty URL keeps whatever image the layout shows; otherwise Picasso
                 // shows the placeholder while the picture loads.
                 if(item.user_pic!=null&&!item.user_pic.equals(""))
                 {
                     Picasso.with(Profile_Activity.this).load(item.user_pic)
                             .placeholder(R.drawable.image_placeholder)
                             .into(user_image);
                 }
                // Each field is set only when present, so a null keeps the layout's default text.
                if(item.user_status!=null)
                {
                    status_txt.setText(item.user_status);
                }
                if(item.user_gender!=null)
                {
                    gender_txt.setText(item.user_gender);
                }
                if(item.user_dob!=null)
                {
                    dob_txt.setText(item.user_dob);
                }
                if(item.user_city!=null)
                {
                    city_txt.setText(item.user_city);
                }
                if(item.user_country!=null)
                {
                    country_txt.setText(item.user_country);
                }

             }

             @Override
             public void onCancelled(@NonNull DatabaseError error) {
                 Toast.makeText(Profile_Activity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
             }
         });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.friend_status) {
            Accept_Request();
        }
    }
}
