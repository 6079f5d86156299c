/*
 * Searches users by name prefix, lists them with the current user's friend status for each, and
 * handles taps by sending a request, opening a chat or opening a profile. onCreateView sets up the
 * list, the search box and its button, then starts Check_Friends_status, which loads the current
 * user's Friends node into friend_map. The search button lowercases the query and runs a prefix
 * query on search_name. The search results and friend_map arrive by separate callbacks in either
 * order, and whichever callback comes second merges the statuses into the rows. AddFriends writes
 * a pending request into both users' Friends nodes and updates the tapped row in place.
 */
package com.velmetia.ebsuniv.Search_Friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.AllAdapter.Search_User_Adapter;
import com.velmetia.ebsuniv.Chat.Usesrs_Chat.Chat_Activity;
import com.velmetia.ebsuniv.Functions;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.Profile.Profile_Activity;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Search_User_F extends Fragment {
    Context context;
    View view;
    RecyclerView userRecylerview;
    Search_User_Adapter contactsAdapter;
    /**
     * Backs the adapter; the same list is changed in place, so notifyDataSetChanged picks up every
     * change.
     */
    ArrayList<Users_get_set> userlist;
    EditText search_edit;
    TextView search_btn;
    DatabaseReference rootref;
    ProgressBar progressBar;
    IOSDialog lodding_view;
    /**
     * Maps another user's id to the friend_status string from the current user's Friends node: "0"
     * for a pending request, "1" for friends.
     */
    Map<String,String> friend_map=new HashMap<>();



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_contacts_for_members, container, false);
        context=getContext();
        rootref= FirebaseDatabase.getInstance().getReference();
        progressBar=view.findViewById(R.id.pbar);
        lodding_view=new IOSDialog.Builder(context)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Functions.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        userRecylerview=view.findViewById(R.id.usersrecylerview);
        RecyclerView.LayoutManager linearLayoutManager=new LinearLayoutManager(context);
        userRecylerview.setLayoutManager(linearLayoutManager);
        userRecylerview.setHasFixedSize(false);
        userlist=new ArrayList<>();
        // Taps are split by the view tapped and the row's status. Tapping the status label of a
        // user with no entry sends a request, while tapping elsewhere on the row opens a chat for
        // "1" or the profile for "0". Any other combination, such as tapping the label of an
        // existing friend, does nothing.
        contactsAdapter=new Search_User_Adapter(context, userlist, new Search_User_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Users_get_set item, int position, View view) {
                if (view.getId() == R.id.status_txt && item.friend_status == null) {
                    AddFriends(item,position);
                } else if (view.getId() != R.id.status_txt && "1".equals(item.friend_status)) {
                    chatFragment(item.user_id, item.user_name);
                } else if (view.getId() != R.id.status_txt && "0".equals(item.friend_status)) {
                    Open_Profile(item.user_id);
                }

            }
        });
        userRecylerview.setAdapter(contactsAdapter);

        search_edit=view.findViewById(R.id.search_edit);
        search_btn=view.findViewById(R.id.search_btn);
        search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int b, int i2) {
                // The button is hidden whenever the box is emptied, so an empty query can't be
                // searched from the button.
                if(s.length()>0)
                {
                    search_btn.setVisibility(View.VISIBLE);

                }else
                {
                    search_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Functions.hideSoftKeyboard(getActivity());
                // Lowercased because the query below compares case-sensitively against
                // search_name.
                get_users_list_form_database(search_edit.getText().toString().toLowerCase());

            }
        });


//Get Friends status
        Check_Friends_status();
        return view;
    }
    private void get_users_list_form_database(String s) {
        progressBar.setVisibility(View.VISIBLE);
        rootref.child("Users").orderByChild("search_name").startAt(s)
                        .endAt(s + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Each search replaces the previous results.
                        userlist.clear();
                        contactsAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            Users_get_set item = dataSnapshot.getValue(Users_get_set.class);

                            // friend_map is filled asynchronously by Check_Friends_status; if the
                            // search returns first, Check_Friends_status sets the status later.
                            if(friend_map.containsKey(item.user_id))
                            {
                                item.friend_status = friend_map.get(item.user_id);
                            }

                            // The current user's own node is left out of the results.
                            if (!item.user_id.equals(Variables.user_id)) {
                                userlist.add(item);
                            }
                            contactsAdapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    public void Check_Friends_status()
    {
        String friends_path ="Friends/" + Variables.user_id;
        rootref.child(friends_path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                  for(DataSnapshot DS:snapshot.getChildren())
                  {
                      // Each child of the current user's Friends node stores the other user's id
                      // in user_id, so the map goes from that id to its status string.
                      friend_map.put(DS.child("user_id").getValue().toString(), DS.child("friend_status").getValue().toString());
                  }
                  // rows of a search that answered first get their status now
                  for (Users_get_set row : userlist) {
                      // Rows from a search that has already answered are patched here.
                      if (friend_map.containsKey(row.user_id)) row.friend_status = friend_map.get(row.user_id);
                  }
                  contactsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Opens Profile_Activity with this user's Friends entry for the other user, which carries the
     * request's sender_id and friend_status.
     */
    public void Open_Profile(String user_id)
    {
        // This is the entry that AddFriends or the other side wrote, so it holds the other user's
        // id, name, picture, sender_id and friend_status; Profile_Activity reads it back with
        // getSerializable.
        rootref.child("Friends").child(Variables.user_id).child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Intent intent = new Intent(context, Profile_Activity.class);
                intent.putExtra("object", snapshot.getValue(Users_get_set.class));
                startActivity(intent);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void chatFragment(String receiver_id, String name) {
        Fragment fragment = new Chat_Activity();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are for enter and exit, plus the reverse pair played when the back
        // stack pops.
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("Sender_Id", Variables.user_id);
        bundle.putString("Receiver_Id", receiver_id);
        bundle.putString("name", name);
        fragment.setArguments(bundle);
        // Added to the back stack so Back returns to the search results.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    public void AddFriends(Users_get_set item, int pos)
    {

        // The loader is dismissed in onComplete.
        Functions.showloader(context);
        String sender_path="Friends/"+ Variables.user_id+"/"+item.user_id;
        String receiver_path="Friends/"+item.user_id+"/"+Variables.user_id;

        // Each side's entry describes the other user. m_receiver, the tapped user, goes under the
        // current user's node, and m_sender goes under the tapped user's node. Both have status
        // "0" and sender_id set to the current user, which Profile_Activity uses to tell an
        // outgoing request from an incoming one.
        HashMap<String,String> m_sender=new HashMap<>();
                m_sender.put("user_id", Variables.user_id);
                m_sender.put("user_name", Variables.user_name);
                m_sender.put("user_pic", Variables.user_pic);
                m_sender.put("friend_status", "0");
                m_sender.put("sender_id", Variables.user_id);

        HashMap<String,String> m_receiver=new HashMap<>();
                m_receiver.put("user_id",item.user_id);
                m_receiver.put("user_name",item.user_name);
                m_receiver.put("user_pic",item.user_pic);
                m_receiver.put("friend_status","0");
                m_receiver.put("sender_id", Variables.user_id);


        // The keys are full paths from the root, so updateChildren writes both entries as one
        // multi-path update: both land or neither does.
        HashMap<String,Object>m_ref=new HashMap<>();
        m_ref.put(sender_path,m_receiver);
        m_ref.put(receiver_path,m_sender);

      rootref.updateChildren(m_ref).addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> task) {
              Functions.cancel_loader();
              // pos is the adapter position from the tap. The row is replaced with status "0", so
              // its label changes, and later taps on the label no longer call AddFriends.
              userlist.remove(pos);
              item.friend_status="0";
              userlist.add(pos,item);
              contactsAdapter.notifyDataSetChanged();
          }
      });

    }

}
