/*
 * Checks that closing a tooltip is remembered. A first NavigationActivity shows the gallery
 * tooltip and its close button dismisses it. A TooltipManager built again from the application
 * then no longer offers that tooltip, while other tooltips still appear.
 */
package co.lanlero.generate.helperclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.nav.NavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TooltipManagerTest extends AppTest {

    /**
     * Robolectric records popups on the application's shadow, so this returns the newest popup
     * from any activity.
     */
    private static PopupWindow latest() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void closedTooltipStaysSeenAfterTheAppStartsAgain() {
        Generate app = (Generate) RuntimeEnvironment.getApplication();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        PopupWindow gallery = latest();
        assertTrue(gallery.isShowing());
        assertEquals("The Gallery", ((TextView) gallery.getContentView().findViewById(R.id.tooltip_title_text)).getText().toString());

        // The click must both dismiss the popup and record the tooltip as seen for the checks that
        // follow.
        gallery.getContentView().findViewById(R.id.button_close).performClick();
        assertFalse(gallery.isShowing());

        // a new start reads the list back
        app.tooltipManager = new TooltipManager(app);
        assertFalse(app.tooltipManager.tooltips.contains(TooltipManager.ENTER_GALLERY));
        // No new popup appears for the second activity, so the latest one is still the closed
        // gallery popup.
        Robolectric.buildActivity(NavigationActivity.class).setup();
        assertSame(gallery, latest());

        // Moving the first activity to the store shows a different popup, so only the closed
        // tooltip is held back.
        select(nav, R.id.action_store);
        assertNotSame(gallery, latest());
        assertTrue(latest().isShowing());
    }
}
