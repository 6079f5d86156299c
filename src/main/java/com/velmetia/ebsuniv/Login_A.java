/*
 * Runs a login screen that checks a typed username and password against user records in a Firebase
 * Realtime Database. On a match, it saves the user's details to shared preferences and opens the
 * main menu. onCreate wires the views and refills the fields from saved preferences when
 * remember-me was stored. It also listens for the soft keyboard so the field block slides up while
 * the keyboard is open and back down when it closes. Sign-in runs Check_validation, which calls
 * Login_user only when both fields are non-empty, and the location array is state shared by the
 * two slide animations.
 */
package com.velmetia.ebsuniv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class Login_A extends AppCompatActivity implements View.OnClickListener{

EditText username_edit,password_edit;
CheckBox remeber_check;
DatabaseReference rootref;
SharedPreferences sharedPreferences;
IOSDialog iosDialog;
LinearLayout field_layout;
/**
 * Holds the field block's window x and y; move_above refreshes it, and move_bottom reuses the y
 * from the last upward slide as its base.
 */
int location[] =new  int [2];
/**
 * Pixel amounts for the slide distance and the side margins, converted from dp in onCreate.
 */
int top_move_value = 0,side_margin_value = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        rootref= FirebaseDatabase.getInstance().getReference();
        sharedPreferences = getSharedPreferences(Variables.shared_pref_name, MODE_PRIVATE);
        username_edit = findViewById(R.id.username_edit);
        password_edit = findViewById(R.id.password_edit);
        remeber_check=findViewById(R.id.remeber_check);
       // Prefills only when remember-me was stored as true; missing keys fall back to empty text.
       if (sharedPreferences.getBoolean(Variables.is_remeber_me,false)){
            username_edit.setText(sharedPreferences.getString(Variables.u_name,""));
           password_edit.setText(sharedPreferences.getString(Variables.u_pass,""));
       }
        iosDialog = new IOSDialog.Builder(this)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();

        findViewById(R.id.create_account_layout).setOnClickListener(this);
        findViewById(R.id.signin_layout).setOnClickListener(this);

        field_layout = findViewById(R.id.field_layout);

        // Read before layout has run, so this may still be zero; move_above reads the position
        // again when it starts.
        field_layout.getLocationInWindow(location);

       top_move_value = Functions.convertDpToPx(this,200);
        side_margin_value = Functions.convertDpToPx(this,35);

        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // move the input fields up while the keyboard is shown
                        if (isOpen)
                        {
                            move_above();
                        }
                        else
                        {
                            move_bottom();
                        }

                    }
                });

    }







    /**
     * Slides the field block upward by building new RelativeLayout params on every frame, with the
     * top margin going from the measured y down to y minus top_move_value. Example: with y at 900
     * and top_move_value at 400, interpolatedTime 0.5 gives 900 - 200 = 700 and the end gives 500.
     */
    public  void  move_above(){
        // Refreshed here so the start point matches the block's current place, which move_bottom
        // later depends on.
        field_layout.getLocationInWindow(location);


        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Fresh params each frame carry no layout rules, so the margins alone place the
                // block, and its width and height stay at the current size.
                RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(field_layout.getWidth(), field_layout.getHeight());
                params.topMargin = location[1] - (int)(top_move_value * interpolatedTime);
                params.leftMargin = side_margin_value;
                params.rightMargin = side_margin_value;
                field_layout.setLayoutParams(params);
            }
        };
        a.setDuration(500);
        field_layout.startAnimation(a);
    }
    /**
     * Reverse of move_above: the top margin starts at location[1] - top_move_value and climbs back
     * to location[1]. With the numbers above, it goes 500, then 700 at halfway, then 900 at the
     * end. Before any upward slide, location holds the reading taken in onCreate.
     */
    public  void  move_bottom(){
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(field_layout.getWidth(), field_layout.getHeight());
                params.topMargin = location[1] - top_move_value + (int)(top_move_value * interpolatedTime);
                params.leftMargin = side_margin_value;
                params.rightMargin = side_margin_value;
                field_layout.setLayoutParams(params);
            }
        };
        a.setDuration(500);
        field_layout.startAnimation(a);
    }


    /**
     * Routes the two click targets registered in onCreate; any other id falls through with no
     * action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.create_account_layout:
                startActivity(new Intent(this,Signup.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case  R.id.signin_layout:
                Check_validation();
                break;
        }

    }


    /**
     * Checks the username first, so with both fields empty only the username field shows an error.
     * A value of spaces passes, since TextUtils.isEmpty only tests for null or zero length.
     */
    public void Check_validation(){
        String Username=username_edit.getText().toString();
        String Password=password_edit.getText().toString();
       if (TextUtils.isEmpty(Username)){
           username_edit.setError("Masukkan username EBS anda");
        }

        else if (TextUtils.isEmpty(Password))
        {
            password_edit.setError("Masukkan password anda");
        }
        else
        {
            Login_user(Username,Password);
        }
    }



    /**
     * Shows the non-cancelable spinner, then runs a one-time query for users whose user_name
     * equals the typed text exactly; the listener fires once and is not kept.
     */
    public void Login_user(String Username,String password){
           iosDialog.show();
        rootref.child("Users").orderByChild("user_name").equalTo(Username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot){
                // Dismissed before any branch, so the spinner is gone whether the result is a
                // match, a mismatch or no rows.
                iosDialog.dismiss();

                Log.d("resp",String.valueOf(snapshot.getChildrenCount()));
                if (snapshot.exists())
                {

                       // Each matching child is checked in turn, and a failing child shows an
                       // alert without stopping the loop. With several rows of the same name, an
                       // alert can appear for one row while a later row still logs in.
                       for (DataSnapshot ds :snapshot.getChildren()){
                           if (ds.hasChild("user_password"))
                           {
                               // Compares the stored value with the typed text through equals, so
                               // a stored value that is not a String never matches.
                               if (ds.child("user_password").getValue().equals(password))
                               {

                                   SharedPreferences.Editor sharedPreferences_editor=sharedPreferences.edit();
                                   // Each of user_id, user_name and user_pic must exist on the
                                   // record, since toString is called on its value.
                                   sharedPreferences_editor.putString(Variables.u_id,ds.child("user_id").getValue().toString());
                                   sharedPreferences_editor.putString(Variables.u_pass,ds.child("user_password").getValue().toString());
                                   sharedPreferences_editor.putString(Variables.u_name,ds.child("user_name").getValue().toString());
                                   sharedPreferences_editor.putString(Variables.u_pic,ds.child("user_pic").getValue().toString());
                                   sharedPreferences_editor.putBoolean(Variables.islogin,true);
                                   if (remeber_check.isChecked()){
                                   sharedPreferences_editor.putBoolean(Variables.is_remeber_me,true);
                                   }
                                   else {
                                       sharedPreferences_editor.putBoolean(Variables.is_remeber_me,false);
                                   }
                                   // commit writes synchronously, so the saved session is on disk
                                   // before the main menu starts.
                                   sharedPreferences_editor.commit();
                                   iosDialog.cancel();
                                   startActivity(new Intent(Login_A.this,MainMenuActivity.class));
                                   // finish removes the login screen from the back stack, so Back
                                   // from the main menu does not return here.
                                   finish();
                               }

                               else {
                                   Functions.Show_Alert_Dialog(Login_A.this,"    EBS UNIVERSITY","Detail Login tidak sesuai");
                               }
                           }

                           else {
                               Functions.Show_Alert_Dialog(Login_A.this,"    EBS UNIVERSITY","Detail Login tidak sesuai");
                           }
                       }

                }
                else
                {
                    // An unknown username gives the same message as a wrong password.
                    Functions.Show_Alert_Dialog(Login_A.this,"    EBS UNIVERSITY","Detail Login tidak sesuai");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                iosDialog.dismiss();
                // Query failures show the database's own error message.
                Functions.Show_Alert_Dialog(Login_A.this,"    EBS UNIVERSITY",error.getMessage());
            }
        });
    }

}
