/*
 * Shows and sends a group's chat kept under Groups/<id>/Chat. onCreateView takes the group's id,
 * name, picture and public flag from the arguments, wires the buttons, and keeps a value listener
 * that rebuilds the whole text view on each change. Text is written directly by SendMessage. A
 * picked video or PDF goes to Send_file, which reads the group's members and then the Users node
 * before starting Group_Send_file_Service with everything it needs. The chat listener is removed
 * in onDestroyView.
 */
package com.velmetia.ebsuniv.Chat.Group;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A group's chat: shows the entries under Groups/<id>/Chat as they arrive, sends text entries,
 * and hands a picked video or PDF to Group_Send_file_Service.
 */
public class Group_Chat_F extends Fragment {

    DatabaseReference rootref, chat_ref;
    ValueEventListener chat_listener;
    String group_id, group_name, group_pic;
    boolean is_public_chat;
    TextView chat_txt;
    EditText message_edit;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_chat, container, false);
        rootref = FirebaseDatabase.getInstance().getReference();
        // Arguments must be set by whoever creates the fragment; is_public_chat reads as false
        // when absent.
        group_id = getArguments().getString("id");
        group_name = getArguments().getString("name");
        group_pic = getArguments().getString("picture");
        is_public_chat = getArguments().getBoolean("is_public_chat");
        ((TextView) view.findViewById(R.id.name)).setText(group_name);
        chat_txt = view.findViewById(R.id.chat_txt);
        message_edit = view.findViewById(R.id.message_edit);

        view.findViewById(R.id.send_btn).setOnClickListener(v -> {
            // Empty input is ignored, but whitespace-only text counts as not empty and is sent.
            if (!TextUtils.isEmpty(message_edit.getText())) {
                SendMessage(message_edit.getText().toString());
                message_edit.setText("");
            }
        });
        // The request code carries the kind of file: 1 for video and 2 for PDF, read back in
        // onActivityResult.
        view.findViewById(R.id.video_btn).setOnClickListener(v -> Pick_file("video/*", 1));
        view.findViewById(R.id.pdf_btn).setOnClickListener(v -> Pick_file("application/pdf", 2));

        chat_ref = rootref.child("Groups").child(group_id).child("Chat");
        // Each change delivers the whole chat node, so the view is rebuilt from scratch rather
        // than appended to.
        chat_listener = chat_ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                StringBuilder lines = new StringBuilder();
                for (DataSnapshot entry : snapshot.getChildren()) {
                    // Text entries show their text. Any other type, or a missing type, shows the
                    // entry's pic_url value instead.
                    String shown = "text".equals(entry.child("type").getValue()) ? "text" : "pic_url";
                    // A missing child is appended as the word null, since StringBuilder prints a
                    // null value that way.
                    lines.append(entry.child("user_name").getValue()).append(": ")
                            .append(entry.child(shown).getValue()).append('\n');
                }
                chat_txt.setText(lines);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        return view;
    }

    /** Writes a text entry with the keys that Group_Send_file_Service writes for files. */
    public void SendMessage(String text) {
        // push() only generates a key here. The entry is written under that key below, and the key
        // is also stored inside it as chat_id.
        String key = chat_ref.push().getKey();
        HashMap<String, String> chatMap = new HashMap<>();
        chatMap.put("user_id", Variables.user_id);
        chatMap.put("chat_id", key);
        chatMap.put("group_id", group_id);
        chatMap.put("user_name", Variables.user_name);
        chatMap.put("user_pic", Variables.user_pic);
        // user_role may still be null if MainMenuActivity's role lookup has not returned yet.
        chatMap.put("role", Variables.user_role);
        chatMap.put("text", text);
        chatMap.put("type", "text");
        // Uses the shared Variables format: day-month-year, then time and zone offset.
        chatMap.put("timestamp", Variables.df.format(Calendar.getInstance().getTime()));
        chat_ref.child(key).setValue(chatMap);
    }

    private void Pick_file(String mime, int request_code) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime);
        startActivityForResult(intent, request_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without data sends nothing.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Any request code other than 1 is treated as pdf.
            Send_file(data.getData(), requestCode == 1 ? "video" : "pdf");
        }
    }

    /** Collects the members' device tokens and membership, then starts the upload service. */
    public void Send_file(Uri uri, String type) {
        // Two single reads run in sequence, members first and then all users, so each member's
        // token can be looked up by id.
        rootref.child("Groups").child(group_id).child("Members").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot members) {
                rootref.child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot users) {
                        ArrayList<String> tokens = new ArrayList<>();
                        for (DataSnapshot member : members.getChildren()) {
                            Object token = users.child(member.getKey()).child("token").getValue();
                            // The sender's own token is left out, and members without a token in
                            // Users are skipped. For example, members A, B and C, with sender A
                            // and C lacking a token, give just B's token.
                            if (token != null && !member.getKey().equals(Variables.user_id)) {
                                tokens.add(token.toString());
                            }
                        }
                        Intent intent = new Intent(getContext(), Group_Send_file_Service.class);
                        intent.setAction("startservice");
                        intent.putExtra("uri", uri.toString());
                        intent.putExtra("sender_id", Variables.user_id);
                        intent.putExtra("sender_name", Variables.user_name);
                        intent.putExtra("sender_pic", Variables.user_pic);
                        intent.putExtra("group_id", group_id);
                        intent.putExtra("group_name", group_name);
                        intent.putExtra("group_pic", group_pic);
                        intent.putExtra("is_public_chat", is_public_chat);
                        intent.putExtra("token", tokens);
                        // Tells the service whether the sender itself is listed under Members.
                        intent.putExtra("group_ismember", members.hasChild(Variables.user_id));
                        intent.putExtra("type", type);
                        getContext().startService(intent);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the listener from writing into the views of a destroyed layout.
        chat_ref.removeEventListener(chat_listener);
    }
}
