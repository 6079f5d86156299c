/*
 * Lists chat rooms of type "popular" and opens a tapped room's chat. onCreateView builds the
 * adapter over array_list and then calls GetGroups. GetGroups reads the user record under
 * Variables.user_id from the Firebase "Users" node and posts the phone number to
 * Variables.getAllChatRoom through Volley. Parse_user_info refills array_list in place from the
 * reply, and the adapter shows the change because it holds that same list. A tap runs
 * GroupchatFragment, which swaps this screen for Group_Chat_F in the activity's main container.
 */
package com.velmetia.ebsuniv.Groups;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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

public class Popular_Group_F extends RootFragment {

    Context context;
    View view;
    RecyclerView grouplist;

    /**
     * Backing list shared with the adapter. Parse_user_info clears and refills this object rather
     * than replacing it, so the adapter keeps seeing it.
     */
    ArrayList<Group_GetSet> array_list;

    Group_Adapter adapter;

    DatabaseReference rootref;

    ProgressBar progress_loader;

    /**
     * Color table from R.array.androidcolors; each parsed row takes a random entry.
     */
    int[] androidColors;

    /**
     * The phone number as stored, and the same number with "+62" removed, both kept from the last
     * load.
     */
    String no_hp, newno_hppopular;

    String phone_number;

    public Popular_Group_F() {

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
        // The listener hides the keyboard first, then opens the chat only when
        // Functions.check_permissions returns true; otherwise the tap does nothing more.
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
        // Parse_user_info indexes this array, so it has to be loaded before any reply is parsed.
        // GetGroups is asynchronous and is called only on the next line, so that order holds.
        androidColors = context.getResources().getIntArray(R.array.androidcolors);
        GetGroups();
        return view;
    }

    /**
     * Posts only the "popular" type, with no phone number, and parses the reply the same way
     * GetGroups does.
     */
    public void GetGroups_without_number() {
        progress_loader.setVisibility(View.VISIBLE);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("type", "popular");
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
        // Per-attempt timeout; the retry count and backoff multiplier keep Volley's defaults.
        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.getCache().clear();
        requestQueue.add(jsonObjectRequest);
    }

    public void GetGroups() {
        // The loader is hidden again on each outcome below: no user or number, a reply, a network
        // error, or a cancelled read.
        progress_loader.setVisibility(View.VISIBLE);

        // Reads the user record once. If the read is cancelled, the loader is hidden, the reason
        // shown, and no request is made.
        rootref.child("Users").child(Variables.user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Firebase delivers this on the main thread, so views can be changed directly.
                // getValue yields null when no record exists at this path.
                Users_get_set users_get_set = snapshot.getValue(Users_get_set.class);
                if (users_get_set == null || users_get_set.number == null) {
                    // rooms are looked up by number, so a user without one has none to list
                    progress_loader.setVisibility(View.GONE);
                    return;
                }
                no_hp = users_get_set.number;
                // Removes "+62" wherever it occurs, e.g. "+6281234567" becomes "81234567". A
                // number without "+62" is sent unchanged.
                newno_hppopular = no_hp.replace("+62", "");


                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("type", "popular");
                    // With the example above, the body is {"type":"popular","no_hp":"81234567"}.
                    jsonRequest.put("no_hp", newno_hppopular);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("resp", jsonRequest.toString());
                // Builds a new request queue on each call, stopped once the request is answered.
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Variables.getAllChatRoom, jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley calls this on the main thread. Parsing runs before the loader is
                        // hidden, so the new rows are in place when the spinner disappears.
                        String responce_str = response.toString();
                        Log.d("responce", responce_str);
                        Parse_user_info(responce_str);
                        progress_loader.setVisibility(View.GONE);
                        requestQueue.stop();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the loader is hidden, the error shown, and the list keeps its old
                        // rows.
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
     * Rebuilds the list only when the "code" field is the string "200"; any other code, or a body
     * that fails to parse, leaves the current rows unchanged. A bad entry partway through leaves a
     * partly filled list, shown as is.
     */
    public void Parse_user_info(String responce_str) {
        try {
            JSONObject jsonObject = new JSONObject(responce_str);
            // optString yields "" when "code" is missing and turns a numeric 200 into "200". So
            // both {"code":200} and {"code":"200"} pass the check.
            String error_code = jsonObject.optString("code");

            if (error_code.equals("200")) {
                // Clearing comes before "msg" is read. A "200" reply whose "msg" is missing or not
                // an array therefore leaves an empty list, which the catch then displays.
                array_list.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("msg");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object_data = jsonArray.getJSONObject(i);
                    Group_GetSet pojo = new Group_GetSet();
                    // A missing "id" or "name" becomes an empty string rather than null.
                    pojo.id = object_data.optString("id");
                    pojo.name = object_data.optString("name");

                    Random rnd = new Random();
                    // nextInt picks an index from 0 to length-1; with five colors, nextInt(5)
                    // gives 0 to 4. A row's color can therefore change on every reload.
                    pojo.imageColor = androidColors[rnd.nextInt(androidColors.length)];

                    array_list.add(pojo);
                }
                adapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Redraws after a failure, since the list may already have been cleared or partly
            // refilled when the exception was thrown.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the chat fragment's arguments from the tapped row and swaps that fragment in. The
     * room list stays reachable through the back stack.
     */
    public void GroupchatFragment(String id, String name) {
        Fragment fragment = new Group_Chat_F();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Set before replace so the transaction uses them. The first pair animates opening the
        // chat, and the second pair animates going Back.
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putString("picture", "null");   //group icon
        args.putBoolean("is_public_chat", true);
        fragment.setArguments(args);
        // The back-stack entry lets Back reverse the replace and bring this list back.
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainmenuFragment, fragment).commit();
    }
}
