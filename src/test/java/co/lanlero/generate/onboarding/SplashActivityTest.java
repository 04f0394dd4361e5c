package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.nav.FeedFragment;
import co.lanlero.generate.nav.NavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTest {

    @Test
    public void startReachesTheFeed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE)
                .edit().putBoolean("walked_through", true).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        NavigationActivity nav = next(splash);

        assertTrue(nav.getFragmentManager().findFragmentByTag("FEED") instanceof FeedFragment);
    }

    @Test
    public void firstStartOpensTheWalkthrough() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(next(splash) instanceof WalkthroughActivity);
    }
}
