/*
 * Drives the four-page walkthrough with synthetic touches. A near-still touch pages forward and a
 * drag does not. A tap on the last page stores walked_through, starts navigation and finishes the
 * activity. The test then checks that the tooltip list seeded at app start is still stored and can
 * be updated afterwards.
 */
package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.TooltipManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WalkthroughActivityTest extends AppTest {

    /** Down at (100, 100), up at (x, y). */
    private static void touch(ViewPager pager, float x, float y) {
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapsAdvanceAndTheLastOpensNavigation() {
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        ViewPager pager = (ViewPager) walk.findViewById(R.id.walkthru_view_pager);
        assertEquals(4, pager.getAdapter().getCount());

        // A 49-pixel horizontal move still counts as a tap and turns to page 1.
        touch(pager, 149, 100);
        assertEquals(1, pager.getCurrentItem());
        // A 50-pixel vertical move is treated as a drag, so the page stays where it is.
        touch(pager, 100, 150);
        assertEquals("a drag is no tap", 1, pager.getCurrentItem());
        assertFalse(walk.isFinishing());

        // Index 3 is the last of the four pages.
        pager.setCurrentItem(3);
        touch(pager, 100, 100);

        assertTrue(walk.getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE).getBoolean("walked_through", false));
        assertEquals("android.intent.action.NAV", shadowOf(walk).getNextStartedActivity().getAction());
        assertTrue(walk.isFinishing());

        // the tooltips the app seeded at its start outlive the walkthrough
        Generate app = (Generate) walk.getApplication();
        app.tooltipManager.seenTooltip(TooltipManager.ENTER_GALLERY);
        // A fresh TooltipManager reads the stored list back: the tooltip just marked seen is gone,
        // while EXIT_TOY remains.
        List<String> next = new TooltipManager(app).tooltips;
        assertFalse(next.contains(TooltipManager.ENTER_GALLERY));
        assertTrue(next.contains(TooltipManager.EXIT_TOY));
    }
}
