/*
 * Shows chat rooms of type "tranding", the first tab of Groups_Main_F's pager, and opens a room's
 * chat on tap. onCreateView sets up a vertical list whose adapter shares array_list, loads the
 * color table, then starts GetGroups. GetGroups reads the user record under Variables.user_id from
 * Firebase and sends the number without "+62" to Variables.getAllChatRoom through Volley. The
 * reply goes to Parse_user_info, which refills array_list in place. GroupchatFragment then
 * replaces the activity's main container with Group_Chat_F for the chosen room.
 */
package com.velmetia.ebsuniv.Groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velmetia.ebsuniv.Chat.Group.Group_Chat_F;
import com.velmetia.ebsuniv.Functions;
import com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trending_Group_F extends RootFragment {

    Context context;
    View view;
    RecyclerView grouplist;

    /**
     * The same object the adapter was built with. Reloads change it in place, so the adapter's
     * reference stays valid.
     */
    ArrayList<Group_GetSet> array_list;

    Group_Adapter adapter;

    DatabaseReference rootref;

    ProgressBar progress_loader;

    /**
     * Colors read in onCreateView; Parse_user_info gives each row a random one.
     */
    int[] androidColors;

    /**
     * The last loaded number, and its form with "+62" stripped that is sent to the server.
     */
    String no_hp, newno_hptranding;

    public SharedPreferences sharedPreferences;

    String phone_number;
    TextView phone_txt, status_txt;

    public Trending_Group_F() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_groups, container, false);

        context = getContext();

        rootref = FirebaseDatabase.getInstance().getReference();
        progress_loader = view.findViewById(R.id.progress_loader);
        array_list = new ArrayList<>();
        grouplist = view.findViewById(R.id.grouplist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        grouplist.setLayoutManager(layoutManager);
        grouplist.setHasFixedSize(false);
        // Row taps hide the soft keyboard, then open the room's chat only if
        // Functions.check_permissions(getActivity()) returns true.
        adapter = new Group_Adapter(context, array_list, new Group_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Group_GetSet item) {
                Functions.hideSoftKeyboard(getActivity());
                if (Functions.check_permissions(getActivity())) {

                    GroupchatFragment(item.id, item.name);

                }
            }
        });
        grouplist.setAdapter(adapter);
        // Loaded ahead of GetGroups because parsing a reply indexes this array.
        androidColors = context.getResources().getIntArray(R.array.androidcolors);
        GetGroups();

        return view;
    }

    /**
     * Variant that sends only the "tranding" type, with no number; its replies go through the same
     * Parse_user_info.
     */
    public void GetGroups_without_number() {
        progress_loader.setVisibility(View.VISIBLE);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("type", "tranding");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("resp", jsonRequest.toString());
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Variables.getAllChatRoom, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String responce_str = response.toString();
                Log.d("responce", responce_str);
                Parse_user_info(responce_str);
                progress_loader.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("respo", error.toString());
            }
        });
        // Thirty-second timeout per try; retries and backoff use Volley's defaults.
        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.getCache().clear();
        requestQueue.add(jsonObjectRequest);
    }

    public void GetGroups() {
        // Each exit below hides the loader again: no user or number, a reply, a network error, or
        // a cancelled read.
        progress_loader.setVisibility(View.VISIBLE);

        // Single read of the user record. On cancel the loader is hidden and the reason shown.
        rootref.child("Users").child(Variables.user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Runs on the main thread. getValue returns null when nothing is stored under this
                // user id.
                Users_get_set users_get_set = snapshot.getValue(Users_get_set.class);
                if (users_get_set == null || users_get_set.number == null) {
                    // rooms are looked up by number, so a user without one has none to list
                    progress_loader.setVisibility(View.GONE);
                    return;
                }
                no_hp = users_get_set.number;
                // Removes every "+62", e.g. "+6289876543" becomes "89876543". Other numbers pass
                // through as they are.
                newno_hptranding = no_hp.replace("+62", "");

                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("type", "tranding");
                    // For the example above, the body sent is
                    // {"type":"tranding","no_hp":"89876543"}.
                    jsonRequest.put("no_hp", newno_hptranding);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("resp", jsonRequest.toString());
                // Creates a fresh Volley queue for every load, stopped once the request is answered.
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Variables.getAllChatRoom, jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Parses first, then hides the loader, so the rows are in place before the
                        // spinner goes away. Volley delivers this on the main thread.
                        String responce_str = response.toString();
                        Log.d("responce", responce_str);
                        Parse_user_info(responce_str);
                        progress_loader.setVisibility(View.GONE);
                        requestQueue.stop();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors hide the loader and are shown; the rows are not touched.
                        Log.d("respo", error.toString());
                        progress_loader.setVisibility(View.GONE);
                        Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
                        requestQueue.stop();
                    }
                });
                int socketTimeout = 30000; // 30 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                requestQueue.getCache().clear();
                requestQueue.add(jsonObjectRequest);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progress_loader.setVisibility(View.GONE);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces the rows only when "code" equals the string "200". A missing "msg" array or a parse
     * failure is printed, and a bad entry partway through leaves a partly filled list, shown as is.
     */
    public void Parse_user_info(String responce_str) {
        try {
            JSONObject jsonObject = new JSONObject(responce_str);
            // A missing "code" reads as "" and a numeric 200 reads as "200". So code 200 in either
            // form refills the list, and nothing else does.
            String error_code = jsonObject.optString("code");

            if (error_code.equals("200")) {
                // This runs before "msg" is read. A "200" reply without a "msg" array ends with no
                // rows, and the catch redraws that empty list.
                array_list.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("msg");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object_data = jsonArray.getJSONObject(i);
                    Group_GetSet pojo = new Group_GetSet();
                    // optString gives "" instead of null for absent keys.
                    pojo.id = object_data.optString("id");
                    pojo.name = object_data.optString("name");

                    // nextInt(n) returns a value from 0 to n-1; with eight colors, any index from
                    // 0 to 7 can come up. A fresh pick happens on every parse.
                    Random rnd = new Random();
                    pojo.imageColor = androidColors[rnd.nextInt(androidColors.length)];

                    array_list.add(pojo);
                }
                adapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Refreshes anyway, since the failure may come after rows were cleared or partly
            // added.
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Opens one room as a public chat, passing the room id and name in the fragment's arguments.
     */
    public void GroupchatFragment(String id, String name) {
        Fragment fragment = new Group_Chat_F();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Must come before replace to take effect. The enter and exit animations play when the
        // chat opens, and the pop pair plays when Back returns here.
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putString("picture", "null");   //group icon
        args.putBoolean("is_public_chat", true);
        fragment.setArguments(args);
        // The back-stack entry lets Back undo this replace.
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }
}
