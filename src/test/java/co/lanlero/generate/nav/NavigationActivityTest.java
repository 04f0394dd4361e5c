/*
 * Walks every menu item of NavigationActivity. Each screen item must put its fragment under a tag
 * equal to the item's title, show that title and dim every other icon, while the toy item only
 * starts ToyActivity. A second test follows the profile tab from signed out to signed in and back
 * through logout. nav() and title() are shared with the other nav tests.
 */
package co.lanlero.generate.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.toy.ToyActivity;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationActivityTest extends AppTest {
    /**
     * ITEMS and SCREENS are parallel: index i pairs a menu item with the fragment class it should
     * show, and the null at index 2 marks the toy item, which starts an activity instead. Both
     * must follow the menu's own order, since menu.getItem(i) is read by the same index.
     */
    private static final int[] ITEMS = { R.id.action_feed, R.id.action_activity, R.id.action_toy, R.id.action_profile, R.id.action_store };
    private static final Class<?>[] SCREENS = { FeedFragment.class, ActivityFragment.class, null, ProfileFragment.class, StoreFragment.class };

    static NavigationActivity nav() {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    static String title(NavigationActivity nav) {
        // Non-breaking spaces are stripped so the shown title compares equal to the plain menu
        // title.
        return ((TextView) nav.findViewById(R.id.title)).getText().toString().replace("\u00A0", "");
    }

    @Test
    public void eachItemShowsItsScreenAndToyOpensTheToy() {
        NavigationActivity nav = nav();
        Menu menu = shadowOf(nav).getOptionsMenu();

        for (int i = 0; i < ITEMS.length; i++) {
            select(nav, ITEMS[i]);
            if (SCREENS[i] == null) {
                assertEquals(ToyActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            String name = menu.getItem(i).getTitle().toString();
            assertEquals(name, title(nav));
            assertTrue(SCREENS[i].isInstance(nav.getFragmentManager().findFragmentByTag(name)));
            for (int j = 0; j < ITEMS.length; j++) {
                // The toy icon at index 2 is skipped; of the rest, only the selected icon must be
                // at alpha 255 and the others at 100.
                if (j != 2) {
                    assertEquals(j == i ? 255 : 100, menu.getItem(j).getIcon().getAlpha());
                }
            }
        }
    }

    @Test
    public void profileShowsTheUserAndLogsOut() throws Exception {
        NavigationActivity nav = nav();
        select(nav, R.id.action_profile);
        assertEquals(View.GONE, nav.findViewById(R.id.profile_info).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.profile_login).getVisibility());

        ParseUser user = signIn();
        putPost(user.getUsername(), "mine", "PNG", "android");
        select(nav, R.id.action_profile);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.profile_info).getVisibility());
        assertEquals(user.getUsername(), ((TextView) nav.findViewById(R.id.profile_username)).getText().toString());
        // The stats number reaches "1" once the single post stored above is counted.
        await(() -> "1".equals(((TextView) nav.findViewById(R.id.profile_stats_number)).getText().toString()));

        nav.findViewById(R.id.profile_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the settings dialog logs out, after which both user getters give null and the
        // login view is back.
        shadowOf(dialog).clickOnItem(0);

        assertNull(ParseUser.getCurrentUser());
        assertNull(Generate.getPrivateUser());
        assertEquals(View.GONE, nav.findViewById(R.id.profile_info).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.profile_login).getVisibility());
    }
}
