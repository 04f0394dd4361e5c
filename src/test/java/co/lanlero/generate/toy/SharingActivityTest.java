/*
 * Tests the sharing screen, which takes a file path in the "picture" extra, four network toggles
 * and a share button. After each share the test checks the toast and which networks the activity
 * put on its private successfulNetworks or failedNetworks list. A Parse post is read back through
 * the REST API by its unique caption to check the fields written. Facebook and Twitter sign-in
 * fail here, and Instagram is sent a SEND intent only when its package is installed. A video gets
 * a thumbnail from the media retriever, and fails when there is no frame or the file is too large.
 */
package co.lanlero.generate.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ToggleButton;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SharingActivityTest extends AppTest {

    /**
     * Writes the bytes to the app cache directory, replacing any earlier file of that name, and
     * returns the file for use as the "picture" extra.
     */
    private static File media(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static SharingActivity sharing(File media) {
        return Robolectric.buildActivity(SharingActivity.class, new Intent().putExtra("picture", media.getPath())).setup().get();
    }

    /**
     * Sets the toggles in the fixed order generate, Facebook, Twitter, Instagram, so exactly four
     * flags must be passed; fewer throw ArrayIndexOutOfBoundsException. Clicking the share button
     * then shares to every checked network.
     */
    private static void share(SharingActivity sharing, boolean... generateFacebookTwitterInstagram) {
        int[] toggles = { R.id.share_btn_parse, R.id.share_btn_facebook, R.id.share_btn_twitter, R.id.share_btn_instagram };
        for (int i = 0; i < toggles.length; i++) {
            ((ToggleButton) sharing.findViewById(toggles[i])).setChecked(generateFacebookTwitterInstagram[i]);
        }
        sharing.findViewById(R.id.nav_share_btn).performClick();
    }

    private static JSONObject postWithCaption(String caption) throws Exception {
        // The where clause is the JSON {"imageCaption": caption}, URL-encoded into the query
        // string. Callers pass a unique caption, so the first result is the post just made. If
        // nothing matches, getJSONObject(0) throws a JSONException.
        String where = URLEncoder.encode(new JSONObject().put("imageCaption", caption).toString(), "UTF-8");
        return rest("GET", "/classes/Post?where=" + where, null).getJSONArray("results").getJSONObject(0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> networks(SharingActivity sharing, String field) throws Exception {
        // The lists are private fields, so they are read by reflection. The value returned is the
        // activity's own list object.
        Field list = SharingActivity.class.getDeclaredField(field);
        list.setAccessible(true);
        return (List<String>) list.get(sharing);
    }

    @Test
    public void stillIsPostedWithItsFieldsAndTheUsersName() throws Exception {
        ParseUser user = signIn();
        SharingActivity sharing = sharing(media("still.png", png()));
        // A GPS fix at 48.5, 2.25 is pushed through the shadow location manager, and the main
        // looper is idled so the activity has the location before sharing. Only the latitude is
        // checked on the post.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        ShadowLocationManager gps = shadowOf((LocationManager) sharing.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        EditText caption = (EditText) sharing.findViewById(R.id.share_caption);
        // The first click on an empty caption fills in the "#generateapp" hashtag. Once the user
        // has typed text, a click leaves it unchanged.
        caption.performClick();
        assertEquals("#generateapp", caption.getText().toString());
        String text = unique("caption ");
        caption.setText(text);
        caption.performClick();
        assertEquals(text, caption.getText().toString());

        share(sharing, true, false, false, false);
        // Sharing completes asynchronously, so the test waits for the activity to finish before
        // reading the toast and the lists.
        await(sharing::isFinishing);
        assertEquals(sharing.getString(R.string.sharing_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("generate"), networks(sharing, "successfulNetworks"));

        JSONObject post = postWithCaption(text);
        assertEquals(user.getUsername(), post.getString("userName"));
        assertEquals("PNG", post.getString("extension"));
        assertEquals("android", post.getString("platform"));
        assertEquals("1.0", post.getString("version"));
        // For a still image, the thumbnail file has the same name as the image file.
        assertEquals(post.getJSONObject("imageFile").getString("name"), post.getJSONObject("thumbnail").getString("name"));
        assertEquals(Generate.getPublicUser().getObjectId(), post.getJSONObject("publicUser").getString("objectId"));
        assertEquals(48.5, post.getJSONObject("location").getDouble("latitude"), 0.001);
        // The post's ACL grants public read access.
        assertTrue(post.getJSONObject("ACL").getJSONObject("*").getBoolean("read"));
    }

    @Test
    public void serverErrorIsToldAndTheScreenCloses() throws Exception {
        signIn();
        // With the server unreachable the Parse save fails. The screen still closes, shows the
        // Parse error toast and puts generate on the failed list.
        offline();
        SharingActivity sharing = sharing(media("still.png", png()));

        share(sharing, true, false, false, false);

        await(sharing::isFinishing);
        assertEquals(sharing.getString(R.string.sharing_parse_error), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("generate"), networks(sharing, "failedNetworks"));
    }

    @Test
    public void facebookAndTwitterFailToSignInAndStillClose() throws Exception {
        signIn();
        SharingActivity sharing = sharing(media("still.png", png()));

        // ParseFacebookUtils.link answers with a ParseException posted to the main looper. Both
        // networks land on the failed list, each shows its own error toast, and the screen closes
        // anyway.
        share(sharing, false, true, true, false);

        await(sharing::isFinishing);
        List<String> failed = networks(sharing, "failedNetworks");
        assertTrue(failed.contains("facebook") && failed.contains("twitter"));
        assertTrue(ShadowToast.showedToast(sharing.getString(R.string.sharing_facebook_error)));
        assertTrue(ShadowToast.showedToast(sharing.getString(R.string.sharing_twitter_error)));
    }

    @Test
    public void facebookLinkedElsewhereWithoutPublishPermissionStillCloses() throws Exception {
        ParseUser user = signIn();
        // putAuthData is not public, so it is called by reflection to give the user Facebook auth
        // data with id 1, which makes ParseFacebookUtils.isLinked report the user as linked.
        // Without publish permission, Facebook still ends on the failed list.
        Method putAuthData = ParseUser.class.getDeclaredMethod("putAuthData", String.class, Map.class);
        putAuthData.setAccessible(true);
        putAuthData.invoke(user, "facebook", Map.of("id", "1"));
        SharingActivity sharing = sharing(media("still.png", png()));

        share(sharing, false, true, false, false);

        await(sharing::isFinishing);
        assertEquals(List.of("facebook"), networks(sharing, "failedNetworks"));
    }

    @Test
    public void instagramNeedsItsAppAndIsNotCounted() throws Exception {
        signIn();
        File still = media("still.png", png());
        SharingActivity sharing = sharing(still);
        ((EditText) sharing.findViewById(R.id.share_caption)).setText("insta");

        share(sharing, false, false, false, true);
        // Without the Instagram package installed, only a toast is shown.
        assertEquals("PLEASE INSTALL INSTAGRAM", ShadowToast.getTextOfLatestToast());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registering a package named com.instagram.android with the shadow package manager makes
        // the installed check pass on the second try.
        shadowOf(sharing.getPackageManager()).installPackage(instagram);
        share(sharing, false, false, false, true);

        // Instagram is sent a SEND intent, started for result, that carries the file URI and the
        // caption. The activity stays open afterwards.
        Intent send = shadowOf(sharing).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(Uri.fromFile(still), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("insta", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sharing.isFinishing());
    }

    @Test
    public void videoIsPostedWithAThumbnailUnlessTooLarge() throws Exception {
        signIn();
        // The clip is 2048 zero bytes. The shadow retriever reports a 4 by 4 size, a 1000 ms
        // duration and a frame at 500000 microseconds, which is halfway through.
        File video = media("clip.mp4", new byte[2048]);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SharingActivity sharing = sharing(video);
        // A video can only go to the Parse post; the other three toggles are disabled.
        assertTrue(sharing.findViewById(R.id.share_btn_parse).isEnabled());
        assertFalse(sharing.findViewById(R.id.share_btn_facebook).isEnabled());
        assertFalse(sharing.findViewById(R.id.share_btn_twitter).isEnabled());
        assertFalse(sharing.findViewById(R.id.share_btn_instagram).isEnabled());
        String text = unique("video ");
        ((EditText) sharing.findViewById(R.id.share_caption)).setText(text);

        share(sharing, true, false, false, false);
        await(sharing::isFinishing);
        JSONObject post = postWithCaption(text);
        assertEquals("MP4", post.getString("extension"));
        // The video's thumbnail is uploaded under a name ending in VIDEO_THUMB.png.
        assertTrue(post.getJSONObject("thumbnail").getString("name").endsWith("VIDEO_THUMB.png"));

        // no frame to make a thumbnail of
        SharingActivity noFrame = sharing(media("noframe.mp4", new byte[2048]));
        share(noFrame, true, false, false, false);
        // This failure is reported without waiting: the screen is already finishing right after
        // the click.
        assertTrue(noFrame.isFinishing());
        assertEquals(List.of("generate"), networks(noFrame, "failedNetworks"));

        File large = media("large.mp4", new byte[0]);
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // setLength grows the file to 3 GiB, that is 3 × 1024³ = 3221225472 bytes, without
            // writing data. The 3L literal keeps the product from overflowing int.
            file.setLength(3L * 1024 * 1024 * 1024);
        }
        SharingActivity tooLarge = sharing(large);
        share(tooLarge, true, false, false, false);
        // A file this large is refused with a toast, and the screen closes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("YOUR FILE IS TOO LARGE"));
        assertTrue(tooLarge.isFinishing());
    }
}
