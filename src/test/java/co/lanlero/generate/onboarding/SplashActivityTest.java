/*
 * Robolectric tests of where the splash screen routes. With the walked_through flag in the
 * USERDETAILS preferences it routes to navigation and the feed, and without it to the walkthrough.
 * One test points the app at a local socket that accepts connections but never replies. It shows
 * that a signed-in start neither blocks on the server nor loses the signed-in user.
 */
package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.nav.FeedFragment;
import co.lanlero.generate.nav.NavigationActivity;

import com.parse.ParseUser;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTest {

    @Test
    public void startReachesTheFeed() {
        // Marking the walkthrough as done makes the splash route to navigation instead of to
        // WalkthroughActivity, as in the last test.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE)
                .edit().putBoolean("walked_through", true).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        NavigationActivity nav = next(splash);

        assertTrue(nav.getFragmentManager().findFragmentByTag("FEED") instanceof FeedFragment);
    }

    @Test
    public void signedInStartDoesNotWaitForTheServer() throws Exception {
        ParseUser user = signIn();
        // Port 0 lets the system pick a free port. Connections are accepted into the backlog but
        // never read, so requests hang rather than fail.
        ServerSocket silent = new ServerSocket(0); // takes connections and never answers
        // Closing the socket after 8 seconds turns the hanging requests into failures, well after
        // the 5-second bound checked below.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            silent.close();
            return null;
        }, 8, TimeUnit.SECONDS);
        useServer("http://localhost:" + silent.getLocalPort() + "/parse/");

        long start = System.currentTimeMillis();
        // Runs application start-up again so it uses the silent server set just above.
        RuntimeEnvironment.getApplication().onCreate();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(next(splash) instanceof WalkthroughActivity);
        // The signed-in user is still there, even though the server never answered.
        assertEquals(user.getObjectId(), Generate.getPrivateUser().getObjectId());

        // the start's own requests fail once the server is gone
        await(silent::isClosed);
        // One more second lets the requests that fail on close be handled while this test is still
        // running.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void firstStartOpensTheWalkthrough() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(next(splash) instanceof WalkthroughActivity);
    }
}
