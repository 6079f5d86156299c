/*
 * Drives the friend-search screen with Robolectric. The setup seeds four users and signs in as u1,
 * and the search helper opens Search_User_F from the main menu and submits a term. The tests then
 * check three things: prefix matching, a friend request written on both users' sides and accepted
 * from the receiver's profile, and a friend's row opening a chat whose messages are stored for
 * both users and from which a call starts.
 */
package com.velmetia.ebsuniv.Search_Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velmetia.ebsuniv.AppTest;
import com.velmetia.ebsuniv.Calling.Calling;
import com.velmetia.ebsuniv.Chat.Usesrs_Chat.Chat_Activity;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.Profile.Profile_Activity;
import com.velmetia.ebsuniv.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SearchTest extends AppTest {
    /**
     * Set by every search call, so a test can read that activity's started intents and current
     * fragment after search returns.
     */
    MainMenuActivity main;

    /**
     * Budi, Budiman and Bunga share the prefix "Bu" while Sari does not, and Budi is the signed-in
     * user, so a search for it shows whether the searcher is left out.
     */
    @Before
    public void users() {
        addUser("u1", "Budi", "pw", "+62811");
        addUser("u2", "Budiman", "pw", "+62822");
        addUser("u3", "Bunga", "pw", "+62833");
        addUser("u4", "Sari", "pw", "+62844");
        signIn("u1", "Budi");
    }

    /**
     * Builds a fresh MainMenuActivity on each call; the search button puts Search_User_F into the
     * mainmenuFragment container, which is why the fragment is looked up there after idle.
     */
    private Search_User_F search(String term) {
        main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        main.findViewById(R.id.search_user_btn).performClick();
        idle();
        Search_User_F search = (Search_User_F) main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        search.search_edit.setText(term);
        // Checked before clicking because performClick fires even on a hidden view, so only this
        // assertion shows that the button is offered once a term is typed.
        assertEquals(View.VISIBLE, search.search_btn.getVisibility());
        search.search_btn.performClick();
        idle();
        return search;
    }

    /**
     * Keeps the list order, so comparing with Arrays.asList also checks the order of results.
     */
    private static List<String> names(List<Users_get_set> users) {
        List<String> names = new ArrayList<>();
        for (Users_get_set user : users) names.add(user.user_name);
        return names;
    }

    /**
     * getChildAt counts laid-out rows, so row 0 is the first adapter item only while the list is
     * not scrolled.
     */
    private TextView status(Search_User_F search, int row) {
        return search.userRecylerview.getChildAt(row).findViewById(R.id.status_txt);
    }

    @Test
    public void findsByNamePrefixAndSendsRequest() {
        Search_User_F search = search("BU");
        // "BU" in capitals still matches, and Budi is missing though his name has the prefix,
        // because he is the one searching.
        assertEquals(Arrays.asList("Budiman", "Bunga"), names(search.userlist));
        assertEquals("Tambah", status(search, 0).getText().toString());

        // Sending a request writes two entries: u1's entry for u2 with status "0", and u2's entry
        // for u1 naming the sender, so each side lists the other by name.
        status(search, 0).performClick();
        idle();
        assertEquals("0", read("Friends/u1/u2/friend_status"));
        assertEquals("Budiman", read("Friends/u1/u2/user_name"));
        assertEquals("Budi", read("Friends/u2/u1/user_name"));
        assertEquals("u1", read("Friends/u2/u1/sender_id"));
        assertEquals("Menunggu", status(search, 0).getText().toString());

        // a pending request's row opens the profile with this user's entry for them
        search.userRecylerview.getChildAt(0).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile_Activity.class.getName(), profile.getComponent().getClassName());
        Users_get_set entry = (Users_get_set) profile.getSerializableExtra("object");
        assertEquals("u2", entry.user_id);
        assertEquals("u1", entry.sender_id);
    }

    @Test
    public void receiverAcceptsInProfile() {
        // The lowercase term finds Budiman as the only row; the request is sent as u1 before the
        // test signs in as u2.
        status(search("budiman"), 0).performClick();
        idle();
        signIn("u2", "Budiman");
        // u2's side of the request is copied field by field into a Users_get_set and passed as the
        // profile's "object" extra.
        Map<?, ?> request = (Map<?, ?>) read("Friends/u2/u1");
        Users_get_set entry = new Users_get_set();
        entry.user_id = (String) request.get("user_id");
        entry.user_name = (String) request.get("user_name");
        entry.sender_id = (String) request.get("sender_id");
        entry.friend_status = (String) request.get("friend_status");
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(app, Profile_Activity.class).putExtra("object", entry)).setup().get();
        idle();
        assertEquals("Budi", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        TextView friend_status = profile.findViewById(R.id.friend_status);
        // The accept label appears for u2 because the entry's sender is u1, not the signed-in
        // user.
        assertEquals("Terima permintaan", friend_status.getText().toString());
        friend_status.performClick();
        idle();
        // Accepting sets status "1" on both entries, not only on the receiver's.
        assertEquals("1", read("Friends/u1/u2/friend_status"));
        assertEquals("1", read("Friends/u2/u1/friend_status"));
        assertEquals("Teman", friend_status.getText().toString());
    }

    @Test
    public void friendsRowOpensChatWhereMessagesReachBothSidesAndCallStarts() {
        // Only u1's side is written, with status "1", and the request step is skipped; this is
        // enough for the row to be treated as a friend.
        db.child("Friends/u1/u3/user_id").setValue("u3");
        db.child("Friends/u1/u3/friend_status").setValue("1");
        Search_User_F search = search("bunga");
        search.userRecylerview.getChildAt(0).performClick();
        idle();
        Fragment chat = main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        // A friend's row swaps the chat fragment into the same container instead of starting the
        // profile activity.
        assertTrue(chat instanceof Chat_Activity);
        View view = chat.getView();
        assertEquals("Bunga", ((TextView) view.<TextView>findViewById(R.id.name)).getText().toString());

        ((TextView) view.findViewById(R.id.message_edit)).setText("halo");
        view.findViewById(R.id.send_btn).performClick();
        idle();
        // One send yields one message under each of the two ordered key pairs, and equal maps mean
        // both entries share the same key and fields.
        Map<?, ?> mine = (Map<?, ?>) read("Chat/u1-u3"), theirs = (Map<?, ?>) read("Chat/u3-u1");
        assertEquals(1, mine.size());
        assertEquals(mine, theirs);
        assertEquals("u3", ((Map<?, ?>) mine.values().iterator().next()).get("receiver_id"));
        assertEquals("Budi: halo\n", ((TextView) view.findViewById(R.id.chat_txt)).getText().toString());

        view.findViewById(R.id.call_btn).performClick();
        // The call extras name the peer u3 as receipt_id and carry no Buttonstatus.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Calling.class.getName(), call.getComponent().getClassName());
        assertEquals("u3", call.getStringExtra("receipt_id"));
        assertEquals("Menghubungkan...", call.getStringExtra("connectstatus"));
        assertNull(call.getStringExtra("Buttonstatus"));
    }
}
