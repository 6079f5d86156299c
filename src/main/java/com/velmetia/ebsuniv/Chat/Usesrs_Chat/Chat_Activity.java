/*
 * Shows and sends a one-to-one chat between two ids given as arguments. Each user reads their own
 * copy of the conversation at Chat/<own>-<other>. SendMessage writes every message into both
 * copies under one shared key, so both listeners see it. The call button opens the Calling screen
 * for the other id, and the chat listener is removed in onDestroyView.
 */
package com.velmetia.ebsuniv.Chat.Usesrs_Chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Calling.Calling;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One-to-one chat between Sender_Id and Receiver_Id: shows the pair's messages as they arrive,
 * sends text messages to both sides' lists, and starts a call to the other user.
 */
public class Chat_Activity extends Fragment {

    DatabaseReference rootref;
    String Sender_Id, Receiver_Id, name;
    TextView chat_txt;
    EditText message_edit;
    DatabaseReference chat_ref;
    ValueEventListener chat_listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        rootref = FirebaseDatabase.getInstance().getReference();
        Sender_Id = getArguments().getString("Sender_Id");
        Receiver_Id = getArguments().getString("Receiver_Id");
        name = getArguments().getString("name");
        ((TextView) view.findViewById(R.id.name)).setText(name);
        chat_txt = view.findViewById(R.id.chat_txt);
        message_edit = view.findViewById(R.id.message_edit);

        view.findViewById(R.id.send_btn).setOnClickListener(v -> {
            // Empty input is not sent, but whitespace-only input is.
            if (!TextUtils.isEmpty(message_edit.getText())) {
                SendMessage(message_edit.getText().toString());
                message_edit.setText("");
            }
        });
        view.findViewById(R.id.call_btn).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), Calling.class);
            // The Calling screen learns whom to call from receipt_id.
            intent.putExtra("receipt_id", Receiver_Id);
            intent.putExtra("connectstatus", "Menghubungkan...");
            startActivity(intent);
        });

        // The ids are joined sender first, so this fragment reads the copy keyed from its own
        // side.
        chat_ref = rootref.child("Chat").child(Sender_Id + "-" + Receiver_Id);
        chat_listener = chat_ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                StringBuilder lines = new StringBuilder();
                for (DataSnapshot message : snapshot.getChildren()) {
                    String sender = Sender_Id.equals(message.child("sender_id").getValue()) ? Variables.user_name : name;
                    lines.append(sender).append(": ").append(message.child("text").getValue()).append('\n');
                }
                chat_txt.setText(lines);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        return view;
    }

    /** Stores the message for both sides in one write. */
    public void SendMessage(String text) {
        // The key comes from this side's node and is reused for the other, so both copies of a
        // message share it.
        String key = chat_ref.push().getKey();
        HashMap<String, Object> message = new HashMap<>();
        message.put("sender_id", Sender_Id);
        message.put("receiver_id", Receiver_Id);
        message.put("text", text);
        message.put("timestamp", Variables.df.format(Calendar.getInstance().getTime()));
        HashMap<String, Object> both = new HashMap<>();
        both.put("Chat/" + Sender_Id + "-" + Receiver_Id + "/" + key, message);
        both.put("Chat/" + Receiver_Id + "-" + Sender_Id + "/" + key, message);
        // updateChildren applies both paths as one write, so the two copies are stored together or
        // not at all.
        rootref.updateChildren(both);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chat_ref.removeEventListener(chat_listener);
    }
}
