/*
 * Checks the main screen. Opening it must load the signed-in user's id and role into Variables,
 * show the groups fragment and broadcast to the service-start receiver. The search and profile
 * buttons must lead onward, and back must first pop the shown fragment's own child back stack
 * before it finishes the activity.
 */
package com.velmetia.ebsuniv.Main_Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velmetia.ebsuniv.AppTest;
import com.velmetia.ebsuniv.Calling.ServiceStart_BroadCast;
import com.velmetia.ebsuniv.Groups.Groups_Main_F;
import com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.velmetia.ebsuniv.Profile.MyProfile_Activity;
import com.velmetia.ebsuniv.R;
import com.velmetia.ebsuniv.Search_Friends.Search_User_F;
import com.velmetia.ebsuniv.Variables;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends AppTest {

    private Fragment shown(MainMenuActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
    }

    @Test
    public void mainScreenShowsGroupsAndReachesSearchAndProfile() {
        addUser("u1", "budi", "pw", "+62811");
        db.child("Users/u1/role").setValue("admin");
        signIn("u1", "budi");
        // Cleared so that the assertion proves the main screen sets the id itself.
        Variables.user_id = null;
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        assertEquals("u1", Variables.user_id);
        assertEquals("admin", Variables.user_role);
        assertTrue(shown(main) instanceof Groups_Main_F);
        boolean sent = false;
        // Every recorded broadcast is scanned, and |= makes any single match enough.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= i.getComponent() != null && i.getComponent().getClassName().equals(ServiceStart_BroadCast.class.getName());
        }
        assertTrue(sent);

        main.findViewById(R.id.search_user_btn).performClick();
        idle();
        assertTrue(shown(main) instanceof Search_User_F);
        // Back from search returns to the groups fragment without finishing the activity.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof Groups_Main_F);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.my_profile_btn).performClick();
        assertEquals(MyProfile_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backPopsTheShownFragmentsOwnStackFirst() {
        addUser("u1", "budi", "pw", "+62811");
        signIn("u1", "budi");
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        RootFragment root = new RootFragment();
        // commitNow attaches root at once, so its child fragment manager is ready for the next
        // line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mainmenuFragment, root).commitNow();
        // This child transaction uses plain commit, so idle() must run it before back is pressed.
        root.getChildFragmentManager().beginTransaction().add(new Fragment(), "child").addToBackStack(null).commit();
        idle();
        // The first back pops only the child entry and leaves root shown. With nothing left to
        // pop, the second back finishes the activity.
        main.onBackPressed();
        idle();
        assertEquals(0, root.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(shown(main) == root);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
