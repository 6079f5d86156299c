/*
 * Checks the group tabs, their search filter, sending into a group chat and the two file-upload
 * services. Before each test a local ChatRoomServer starts and its URL goes into
 * Variables.getAllChatRoom, so the trending and popular tabs fetch their rooms from it. The tab
 * helper finds the tab fragments among the child fragments of the main screen's shown fragment.
 * The upload tests hand the chat screen's own service intent to a service instance they build,
 * then read the resulting chat, inbox and notification nodes from the database.
 */
package com.velmetia.ebsuniv.Groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velmetia.ebsuniv.AppTest;
import com.velmetia.ebsuniv.Chat.Group.Group_Chat_F;
import com.velmetia.ebsuniv.Chat.Group.Group_Send_file_Service;
import com.velmetia.ebsuniv.Chat.Group.Group_Send_file_Service_1;
import com.velmetia.ebsuniv.Main_Menu.MainMenuActivity;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Variables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import chatroomserver.ChatRoomServer;

public class GroupsTest extends AppTest {
    ChatRoomServer server;

    @Before
    public void rooms() throws Exception {
        server = new ChatRoomServer();
        Variables.getAllChatRoom = server.url();
        // Each room has an id, a name, a category and the numbers allowed in. With u1 signed in as
        // +62811, trending must list Matematika and Fisika and popular must list Sejarah, while
        // Kimia, open only to 899, must not appear.
        server.addRoom("g1", "Matematika", "tranding", "811");
        server.addRoom("g2", "Fisika", "tranding", "811", "899");
        server.addRoom("g3", "Kimia", "tranding", "899");
        server.addRoom("g4", "Sejarah", "popular", "811");
        addUser("u1", "budi", "pw", "+62811");
        signIn("u1", "budi");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the first child fragment of the requested type inside whatever fills
     * mainmenuFragment, or null when none matches; a caller that uses the null result fails with a
     * NullPointerException.
     */
    private <T extends Fragment> T tab(MainMenuActivity main, Class<T> type) {
        Fragment groups = main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        for (Fragment f : groups.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Keeps the rows' order, so the assertions check order as well as content.
     */
    private static List<String> names(List<Group_GetSet> rows) {
        List<String> names = new ArrayList<>();
        for (Group_GetSet row : rows) names.add(row.name);
        return names;
    }

    @Test
    public void tabsListTheServersRoomsForTheUsersNumber() throws Exception {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Trending_Group_F trending = tab(main, Trending_Group_F.class);
        Popular_Group_F popular = tab(main, Popular_Group_F.class);
        // The room fetch completes asynchronously, so the test polls until both adapters reach
        // their expected counts instead of relying on idle().
        waitFor(() -> trending.adapter.getItemCount() == 2 && popular.adapter.getItemCount() == 1);
        assertEquals(Arrays.asList("Matematika", "Fisika"), names(trending.array_list));
        assertEquals(Arrays.asList("Sejarah"), names(popular.array_list));

        // A response with code 500 must leave the current list as it was rather than clearing it.
        trending.Parse_user_info("{\"code\":\"500\",\"msg\":[]}");
        assertEquals(Arrays.asList("Matematika", "Fisika"), names(trending.array_list));
    }

    @Test
    public void userWithoutNumberGetsEmptyTabs() {
        // Without a number the user is offered no rooms. Both tabs must still hide their loaders
        // and show zero rows.
        db.child("Users/u1/number").removeValue();
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        Trending_Group_F trending = tab(main, Trending_Group_F.class);
        Popular_Group_F popular = tab(main, Popular_Group_F.class);
        assertEquals(View.GONE, trending.progress_loader.getVisibility());
        assertEquals(View.GONE, popular.progress_loader.getVisibility());
        assertEquals(0, trending.adapter.getItemCount() + popular.adapter.getItemCount());
    }

    @Test
    public void filterNarrowsAndWidens() throws Exception {
        ArrayList<Group_GetSet> rows = new ArrayList<>();
        for (String name : new String[]{"Matematika", "Fisika", "Kimia"}) {
            Group_GetSet row = new Group_GetSet();
            row.name = name;
            rows.add(row);
        }
        // The filter matches substrings without regard to case: "IKA" hits Matematika and Fisika
        // but not Kimia, "kim" hits only Kimia, and the empty string brings back all three. The
        // filter results are published asynchronously, hence the polling.
        Group_Adapter adapter = new Group_Adapter(app, rows, item -> { });
        adapter.getFilter().filter("IKA");
        waitFor(() -> adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("Matematika", "Fisika"), names(adapter.group_dataList_filter));
        adapter.getFilter().filter("kim");
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("Kimia", adapter.group_dataList_filter.get(0).name);
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getItemCount() == 3);
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void videoSentFromGroupChatIsUploadedAndPosted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Adding u2 as a member with a token gives the upload service exactly one recipient token
        // to carry.
        db.child("Groups/g1/Members/u2").setValue(true);
        db.child("Users/u2/token").setValue("token-u2");
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Trending_Group_F trending = tab(main, Trending_Group_F.class);
        // The test waits until both rows are laid out, then clicks the first one (Matematika),
        // which replaces the main fragment with the group chat.
        waitFor(() -> trending.grouplist.getChildCount() == 2);
        trending.grouplist.getChildAt(0).performClick();
        idle();
        Group_Chat_F chat = (Group_Chat_F) main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        View_text(chat, R.id.name, "Matematika");

        ((EditText) chat.getView().findViewById(R.id.message_edit)).setText("halo");
        chat.getView().findViewById(R.id.send_btn).performClick();
        idle();
        // A text message appears in the chat view as "name: text" followed by a newline.
        View_text(chat, R.id.chat_txt, "budi: halo\n");

        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        chat.getView().findViewById(R.id.video_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();
        // Other services may have been started along the way, so the loop skips ahead to the
        // file-sending one.
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !start.getComponent().getClassName().equals(Group_Send_file_Service.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(Arrays.asList("token-u2"), start.getStringArrayListExtra("token"));
        // Robolectric records a started service without running it, so the intent is replayed into
        // a new service instance here.
        Robolectric.buildService(Group_Send_file_Service.class, start).create().startCommand(0, 1);
        idle();

        // The chat now holds two entries, the text and the video. The video entry's pic_url points
        // at a file with the source bytes, and the same URL appears in the chat view.
        Map<?, ?> entries = (Map<?, ?>) read("Groups/g1/Chat");
        assertEquals(2, entries.size());
        Map<?, ?> entry = null;
        for (Object e : entries.values()) if ("video".equals(((Map<?, ?>) e).get("type"))) entry = (Map<?, ?>) e;
        String url = (String) entry.get("pic_url");
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
        assertTrue(((TextView) chat.getView().findViewById(R.id.chat_txt)).getText().toString().contains("budi: " + url));
        // For a public group no Inbox node is written, but one notification is recorded under u1
        // and u1 becomes a member.
        assertNull(read("Inbox"));
        assertEquals(1, ((Map<?, ?>) read("notifications/u1")).size());
        assertEquals(true, read("Groups/g1/Members/u1"));

        // a private group's file also gets the sender's inbox row
        start.putExtra("is_public_chat", false).putExtra("type", "pdf");
        // The same intent is reused with is_public_chat false and type pdf. This time the sender
        // also gets an Inbox row with a type-specific message, and the notification count grows to
        // two.
        Robolectric.buildService(Group_Send_file_Service.class, start).create().startCommand(0, 2);
        idle();
        assertEquals("Mengirim File Pdf", read("Inbox/u1/g1/message"));
        assertEquals(2, ((Map<?, ?>) read("notifications/u1")).size());
    }

    @Test
    public void sendsWaitTheirTurnAndFailedUploadIsShown() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1});
        // The same scenario runs against both service classes. Entries from the first pass stay in
        // the database, so each group's chat size equals the pass number.
        int round = 0;
        for (Class<? extends Service> type : Arrays.asList(Group_Send_file_Service.class, Group_Send_file_Service_1.class)) {
            round++;
            Intent send = new Intent(app, type).setAction("startservice").putExtra("uri", Uri.fromFile(video).toString())
                    .putExtra("sender_id", "u1").putExtra("group_id", "g1").putExtra("type", "video");
            // Three starts queue on one instance: a send to g1, a send to g2, and one whose file
            // does not exist. Each group gains exactly one entry, a toast names the missing file,
            // and the service stops itself after the queue drains.
            Service service = Robolectric.buildService(type, send).create().startCommand(0, 1).get();
            service.onStartCommand(new Intent(send).putExtra("group_id", "g2"), 0, 2);
            service.onStartCommand(new Intent(send).putExtra("uri", Uri.fromFile(new File(app.getCacheDir(), "gone.mp4")).toString()), 0, 3);
            idle();
            assertEquals(round, ((Map<?, ?>) read("Groups/g1/Chat")).size());
            assertEquals(round, ((Map<?, ?>) read("Groups/g2/Chat")).size());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.mp4"));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Cleared so that the second pass's toast check cannot match the first pass's toast.
            ShadowToast.reset();
        }
    }

    /**
     * Asserts the exact text of a TextView inside the fragment's view, looked up by id.
     */
    private static void View_text(Fragment fragment, int id, String text) {
        assertEquals(text, ((TextView) fragment.getView().findViewById(id)).getText().toString());
    }
}
