package co.lanlero.generate.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileFragmentTest extends AppTest {

    private static NavigationActivity profile() {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        nav.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile) {
            @Override
            public CharSequence getTitle() {
                return "PROFILE";
            }
        });
        nav.getFragmentManager().executePendingTransactions();
        return nav;
    }

    @Test
    public void signedInShowsNameAndPostsThenLogsOut() throws Exception {
        ParseUser user = signIn();
        NavigationActivity nav = profile();

        assertEquals(View.VISIBLE, nav.findViewById(R.id.profile_info).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.profile_login).getVisibility());
        assertEquals(user.getUsername(), ((TextView) nav.findViewById(R.id.profile_username)).getText().toString());
        await(() -> "0".equals(((TextView) nav.findViewById(R.id.profile_stats_number)).getText().toString()));

        nav.findViewById(R.id.profile_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);

        assertNull(ParseUser.getCurrentUser());
        assertNull(Generate.getPrivateUser());
        assertEquals(View.GONE, nav.findViewById(R.id.profile_info).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.profile_login).getVisibility());
    }
}
