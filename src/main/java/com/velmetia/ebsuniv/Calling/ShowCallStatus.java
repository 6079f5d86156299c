package com.velmetia.ebsuniv.Calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays a call status broadcast into the Calling screen, copying the recipient, status text and
 * button mode extras.
 */
public class ShowCallStatus extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent i = new Intent(context, Calling.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is added to CLEAR_TOP; it is required when starting an activity from a
        // receiver context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("receipt_id",intent.getStringExtra("receipt_id"));
        i.putExtra("connectstatus",intent.getStringExtra("connectstatus"));
        i.putExtra("Buttonstatus",intent.getStringExtra("Buttonstatus"));
        context.startActivity(i);
    }
}
