/*
 * Tests the toy camera screen. It opens from navigation and shows a 20-cell filter grid. Each pick
 * fills a slot of a filter list that the GPUImage filter group shares. Two-input filters ask for a
 * second image once and then keep it. Capture saves a still and opens log-in or sharing depending
 * on sign-in, and crops to a square in square mode. Library videos are passed on unchanged. In
 * record mode, alternate clicks start and stop a recorder.
 */
package co.lanlero.generate.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.nav.NavigationActivity;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class ToyActivityTest extends AppTest {
    /**
     * Grid positions of the filters the tests pick; DISSOLVE and DARKEN hold two-input filters.
     */
    private static final int HUE = 2, DISSOLVE = 5, PIXEL = 9, DARKEN = 19;

    private static ToyActivity toy() {
        return Robolectric.buildActivity(ToyActivity.class).setup().get();
    }

    /**
     * Simulates a click on the grid at the given position, with the position as the item id and no
     * view.
     */
    private static void pick(ToyActivity toy, int position) {
        GridView picker = (GridView) toy.findViewById(R.id.toy_filters);
        picker.performItemClick(null, position, position);
    }

    @Test
    public void toyMenuItemOpensThePreview() {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // one tooltip at a time: the gallery's first
        shadowOf(nav.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button_close).performClick();
        select(nav, R.id.action_toy);

        ToyActivity toy = next(nav);

        assertNotNull(toy.camera);
        // The camera preview is running as soon as the screen has been set up.
        assertTrue(shadowOf(toy.camera).isPreviewing());
        assertEquals(20, ((GridView) toy.findViewById(R.id.toy_filters)).getAdapter().getCount());
        // The toy's own entry tooltip is posted to the main looper, so it only shows once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow enter = shadowOf(toy.getApplication()).getLatestPopupWindow();
        assertEquals("The Toy", ((TextView) enter.getContentView().findViewById(R.id.tooltip_title_text)).getText().toString());

        toy.findViewById(R.id.toy_exit_btn).performClick();
        assertTrue(toy.isFinishing());
    }

    @Test
    public void pickChangesTheChainAndTheSliderItsValueAndLockAddsASlot() {
        ToyActivity toy = toy();

        pick(toy, HUE);
        assertTrue(toy.filters.get(0) instanceof GPUImageHueFilter);
        // The GPUImage filter is a group holding the very list in toy.filters, so any change to
        // that list changes the chain that is rendered.
        assertSame(toy.filters, ((GPUImageFilterGroup) toy.gpuImage.getFilter()).getFilters());
        ((SeekBar) toy.findViewById(R.id.toy_slider)).setProgress(50);
        // With the slider at 50, the hue filter reads back π.
        assertEquals(Math.PI, toy.filters.get(0).getValue("hue"), 0.001);

        // Locking keeps slot 0, so the next pick fills a new slot 1 instead of replacing the hue
        // filter.
        toy.findViewById(R.id.toy_lock_btn).performClick();
        pick(toy, PIXEL);
        assertEquals(2, toy.filters.size());
        assertTrue(toy.filters.get(0) instanceof GPUImageHueFilter);
        assertTrue(toy.filters.get(1) instanceof GPUImagePixelationFilter);
        // The new pixelation filter takes its value from the slider, which is still at 50 and
        // gives 50.5.
        assertEquals(50.5f, toy.filters.get(1).getValue("pixel"), 0.001);
    }

    @Test
    public void twoInputPickAsksForASecondImage() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "second.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png());
        }
        ToyActivity toy = toy();

        pick(toy, DISSOLVE);
        // A two-input filter first asks for a second image with a GET_CONTENT intent for any image
        // type.
        Intent ask = shadowOf(toy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("image/*", ask.getType());

        // Returning the file URI loads the image into secondInput[0] and sets it on the dissolve
        // filter. The width of 4 is that of the test PNG.
        shadowOf(toy).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        GPUImageDissolveBlendFilter dissolve = (GPUImageDissolveBlendFilter) toy.filters.get(0);
        assertSame(toy.secondInput[0], dissolve.getBitmap());
        assertEquals(4, dissolve.getBitmap().getWidth());

        // Picking another two-input filter reuses the stored bitmap.
        pick(toy, DARKEN);
        assertSame(toy.secondInput[0], ((GPUImageTwoInputFilter) toy.filters.get(0)).getBitmap());
    }

    @Test
    public void captureSignedOutOpensLogInAndSignedInOpensSharing() throws Exception {
        ToyActivity toy = toy();
        // Signed out, capture saves the picture to a file first and then opens log-in. The backto
        // extra names the sharing action to go on to.
        toy.findViewById(R.id.toy_capture_btn).performClick();
        Intent login = shadowOf(toy).getNextStartedActivity();
        assertEquals("android.intent.action.LOGIN", login.getAction());
        assertEquals("android.intent.action.SHARING", login.getStringExtra("backto"));
        assertTrue(new File(login.getStringExtra("picture")).isFile());

        signIn();
        // After sign-in, the same capture goes straight to sharing with a saved file.
        toy.findViewById(R.id.toy_capture_btn).performClick();
        Intent sharing = shadowOf(toy).getNextStartedActivity();
        assertEquals("android.intent.action.SHARING", sharing.getAction());
        assertTrue(new File(sharing.getStringExtra("picture")).isFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void squareCropsALibraryStillAndALibraryVideoGoesOnUnchanged() throws Exception {
        File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            // An 8 by 4 still, wider than it is high.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ToyActivity toy = toy();
        // Switches the aspect to square.
        toy.findViewById(R.id.toy_aspect_toggle).performClick();

        toy.findViewById(R.id.toy_library_btn).performClick();
        Intent pick = shadowOf(toy).getNextStartedActivityForResult().intent;
        shadowOf(toy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wide)));
        // Once a library image is loaded, the camera field is cleared.
        assertNull(toy.camera);
        toy.findViewById(R.id.toy_capture_btn).performClick();

        Bitmap saved = BitmapFactory.decodeFile(shadowOf(toy).getNextStartedActivity().getStringExtra("picture"));
        // Square mode crops the 8 by 4 still to 4 by 4, the length of its shorter side.
        assertEquals(4, saved.getWidth());
        assertEquals(4, saved.getHeight());

        toy.findViewById(R.id.toy_library_btn).performClick();
        pick = shadowOf(toy).getNextStartedActivityForResult().intent;
        // A video picked from the library is passed on by its path, with no crop and no re-save.
        shadowOf(toy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/clip.mp4")));
        assertEquals("/sdcard/clip.mp4", shadowOf(toy).getNextStartedActivity().getStringExtra("picture"));
    }

    @Test
    public void videoRecordsOnOneButtonAndAudioDrivesTheMicrophone() {
        ToyActivity toy = toy();
        // In record mode, the first capture click starts a recorder and opens no screen.
        toy.findViewById(R.id.toy_record_toggle).performClick();
        toy.findViewById(R.id.toy_capture_btn).performClick();
        assertNotNull(toy.recorder);
        assertNull(shadowOf(toy).getNextStartedActivity());

        // The second click stops the recorder and clears it. The next screen gets the path of an
        // .mp4 file under a Generate folder in the picture extra.
        toy.findViewById(R.id.toy_capture_btn).performClick();
        String video = shadowOf(toy).getNextStartedActivity().getStringExtra("picture");
        assertTrue(video.endsWith(".mp4") && video.contains("/Generate/"));
        assertNull(toy.recorder);

        // The audio toggle turns the mic helper on, and a second click turns it off.
        toy.findViewById(R.id.toy_audio_toggle).performClick();
        assertTrue(toy.micHelper.isMicHelperActive());
        toy.findViewById(R.id.toy_audio_toggle).performClick();
        assertFalse(toy.micHelper.isMicHelperActive());
    }
}
