/*
 * Static helpers the screens call: dp conversion, simple alerts, hiding the keyboard, the storage
 * permission, a date picker that fills a text field, and a blocking spinner. The spinner lives in
 * one static field, so showloader and cancel_loader act as a pair and only the most recently shown
 * dialog can be cancelled.
 */
package com.velmetia.ebsuniv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens.
 */
public class Functions {

    /**
     * Holds only the latest spinner; a second showloader before cancel_loader replaces the
     * reference to the first.
     */
    static IOSDialog iosDialog;

    public static int convertDpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.75 gives 44.0, rounded to 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void Show_Alert_Dialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide from, so nothing happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * True when the group chat's attachments can be read; otherwise asks for the permission and
     * returns false.
     */
    public static boolean check_permissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer reaches the activity's onRequestPermissionsResult with request code 2. Until
        // then the caller sees false.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        return false;
    }

    public static void Opendate_picker(Context context, EditText editText) {
        Calendar calendar = Calendar.getInstance();
        // Starts on today. Picker months count from 0, hence month + 1; the 7th of month index 2
        // in year Y shows as 07-03-Y.
        new DatePickerDialog(context, (view, year, month, day) ->
                editText.setText(String.format(Locale.ENGLISH, "%02d-%02d-%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void showloader(Context context) {
        iosDialog = new IOSDialog.Builder(context)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();
        iosDialog.show();
    }

    public static void cancel_loader() {
        // Does nothing when showloader was never called.
        if (iosDialog != null) {
            iosDialog.cancel();
        }
    }
}
