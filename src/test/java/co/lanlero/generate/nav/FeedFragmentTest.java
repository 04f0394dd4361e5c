/*
 * Drives the feed tab against the server. Posts are stored first, then a NavigationActivity is
 * opened, and its ParseQueryAdapter is read once it has rows. The tests check newest-first order
 * and row fields, play and pause of Android videos, and the recycling of a playing row. They also
 * check that a swipe refresh swaps the adapter only when a newer post exists, fills a feed whose
 * first load failed and reports a failed query.
 */
package co.lanlero.generate.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedFragmentTest extends AppTest {

    /**
     * The cast is unchecked because the adapter's type argument is erased at run time.
     */
    @SuppressWarnings("unchecked")
    private static ParseQueryAdapter<ParseObject> loaded(ListView list) {
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return (ParseQueryAdapter<ParseObject>) list.getAdapter();
    }

    private static void swipe(NavigationActivity nav) throws Exception {
        // The layout's refresh listener is private, so it is read by reflection and called
        // directly in place of a pull gesture; if the support library renamed mListener this would
        // throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(nav.findViewById(R.id.feed_swipe_container))).onRefresh();
    }

    @Test
    public void curatedPostsShowNewestFirst() throws Exception {
        putPost("older", "first caption", "PNG", "android");
        JSONObject newest = putPost("newer", "second caption", "PNG", "android");

        NavigationActivity nav = NavigationActivityTest.nav();
        ListView list = (ListView) nav.findViewById(R.id.feed_posts_view);
        ParseQueryAdapter<ParseObject> posts = loaded(list);

        // The second post stored comes first, so the feed lists newest first.
        assertEquals(newest.getString("objectId"), posts.getItem(0).getObjectId());
        View row = posts.getView(0, null, list);
        assertEquals("second caption", ((TextView) row.findViewById(R.id.profile_post_caption)).getText().toString());
        assertEquals("newer", ((TextView) row.findViewById(R.id.profile_post_username)).getText().toString());
        // Either 0 or 1 is accepted because a minute boundary may fall between storing the post
        // and drawing the row.
        assertTrue(((TextView) row.findViewById(R.id.profile_post_timeago)).getText().toString().matches("(0|1) min\\. ago"));
        // A PNG post keeps its play button hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.profile_post_playBtn).getVisibility());
        // the list's own row gets the thumbnail from the server's file URL
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.profile_post_image);
        // The drawable's class is matched by its simple name, so the test needs no reference to
        // that Picasso class.
        await(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void androidVideosPlayAndPauseOthersToast() throws Exception {
        JSONObject other = putPost("ios", "from elsewhere", "MP4", "ios");
        JSONObject android = putPost("droid", "from here", "MP4", "android");

        NavigationActivity nav = NavigationActivityTest.nav();
        ListView list = (ListView) nav.findViewById(R.id.feed_posts_view);
        ParseQueryAdapter<ParseObject> posts = loaded(list);
        // The android post, stored second, leads, and the ios post follows it.
        assertEquals(android.getString("objectId"), posts.getItem(0).getObjectId());
        assertEquals(other.getString("objectId"), posts.getItem(1).getObjectId());

        View row = posts.getView(0, null, list);
        View play = row.findViewById(R.id.profile_post_playBtn);
        VideoView video = (VideoView) row.findViewById(R.id.profile_post_video);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Each click toggles: the first starts the video and the second pauses it.
        play.performClick();
        assertTrue(video.isPlaying());
        play.performClick();
        assertTrue(!video.isPlaying());

        // the playing row, recycled for the next post, starts afresh
        play.performClick();
        posts.getView(1, row, list);
        // 255 is full opacity, so whatever alpha the row had while playing must be restored on
        // reuse, and the video view must no longer be visible.
        assertEquals(255, ((ImageView) row.findViewById(R.id.profile_post_image)).getImageAlpha());
        assertEquals(255, ((ImageView) play).getImageAlpha());
        assertNotEquals(View.VISIBLE, video.getVisibility());

        // The ios post's play button, on a fresh row, raises the toast checked next.
        posts.getView(1, null, list).findViewById(R.id.profile_post_playBtn).performClick();
        assertEquals("Unable To Play Video Codec", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeReloadsOnlyForANewerPost() throws Exception {
        putPost("someone", "before", "PNG", "android");
        NavigationActivity nav = NavigationActivityTest.nav();
        ListView list = (ListView) nav.findViewById(R.id.feed_posts_view);
        ListAdapter first = loaded(list);

        // With no post newer than the loaded one, the swipe must keep the very same adapter object
        // through 2000 ms.
        swipe(nav);
        long end = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > end);
        assertSame(first, list.getAdapter());

        JSONObject newer = putPost("someone", "after", "PNG", "android");
        swipe(nav);
        // With a newer post stored, the swipe installs a new adapter.
        await(() -> list.getAdapter() != first);
        assertNotSame(first, list.getAdapter());
        // optString is used because getString throws the checked JSONException, which this lambda
        // cannot throw.
        await(() -> list.getAdapter().getCount() > 0
                && newer.optString("objectId").equals(((ParseObject) list.getAdapter().getItem(0)).getObjectId()));
        assertNotEquals("Connection Error", ((TextView) nav.findViewById(R.id.empty_list_text)).getText().toString());

        // the answer to a swipe finds the feed gone
        putPost("someone", "latest", "PNG", "android");
        // Switching tabs right after the swipe removes the feed before the swipe's answer arrives.
        // The 1500 ms wait keeps the test running while that answer comes back; nothing is
        // asserted.
        swipe(nav);
        select(nav, R.id.action_activity);
        long left = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > left);
    }

    @Test
    public void swipeFillsAFeedWhoseFirstLoadFailed() throws Exception {
        offline();
        NavigationActivity nav = NavigationActivityTest.nav();
        // The 1000 ms wait lets the first load, made after offline(), run its course before the
        // server address is set again.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);

        // From here queries go to SERVER again, so the swipe's query can fill the list.
        useServer(SERVER + "/");
        putPost("someone", "after", "PNG", "android");
        swipe(nav);
        loaded((ListView) nav.findViewById(R.id.feed_posts_view));
    }

    @Test
    public void failedQueryShowsConnectionError() throws Exception {
        offline();
        NavigationActivity nav = NavigationActivityTest.nav();

        swipe(nav);

        TextView empty = (TextView) nav.findViewById(R.id.empty_list_text);
        // The failed swipe query is reported through the empty-list text.
        await(() -> "Connection Error".equals(empty.getText().toString()));
    }
}
