/*
 * Covers the activity tab in both sign-in states. Signed in, the list must hold only the user's
 * own posts as ParseObjects, each row showing its caption and picture. Signed out, it keeps a
 * StaticArrayAdapter of ten rows, and its contact and like buttons start outside activities.
 */
package co.lanlero.generate.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

public class ActivityFragmentTest extends AppTest {

    @Test
    public void signedInListsTheUsersOwnPosts() throws Exception {
        ParseUser user = signIn();
        // A post under another unique name must be left out, which the count of exactly one below
        // checks.
        putPost(unique("other"), "not mine", "PNG", "android");
        JSONObject mine = putPost(user.getUsername(), "my caption", "PNG", "android");

        NavigationActivity nav = NavigationActivityTest.nav();
        select(nav, R.id.action_activity);
        ListView list = (ListView) nav.findViewById(R.id.activity_posts_view);

        // Requiring a ParseObject at position 0 keeps a row of another type from ending the wait
        // early; only the user's own post may pass.
        await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof ParseObject);
        assertEquals(mine.getString("objectId"), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());
        // A null convertView makes the adapter inflate a fresh row, detached from the list.
        View row = list.getAdapter().getView(0, null, list);
        TextView caption = (TextView) row.findViewById(R.id.activity_notification);
        assertEquals("my caption", caption.getText().toString());

        // the row shows the post's picture in place of the placeholder
        ImageView image = (ImageView) row.findViewById(R.id.activity_userthumb);
        await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == PICTURE);
    }

    @Test
    public void signedOutKeepsTheStaticRowsAndButtonsOpenMailAndTheWebPage() {
        NavigationActivity nav = NavigationActivityTest.nav();
        select(nav, R.id.action_activity);
        ListView list = (ListView) nav.findViewById(R.id.activity_posts_view);
        assertTrue(list.getAdapter() instanceof ActivityFragment.StaticArrayAdapter);
        assertEquals(10, list.getAdapter().getCount());

        nav.findViewById(R.id.contact_us_btn).performClick();
        // The contact button starts a chooser, and the mail intent it offers rides in
        // EXTRA_INTENT, so the address and subject are read from there.
        Intent chooser = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "contact@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hey Generate Team", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        nav.findViewById(R.id.fb_like_btn).performClick();
        // The like button's intent carries the page address as its data string.
        assertEquals("https://www.facebook.com/examplepage", shadowOf(nav).getNextStartedActivity().getDataString());
    }
}
