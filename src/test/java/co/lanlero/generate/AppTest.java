package co.lanlero.generate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import co.lanlero.generate.app.Generate;

import com.parse.Parse;
import com.parse.ParseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the local Parse server (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SERVER = "http://localhost:1337/parse";
    private static final Random RANDOM = new Random();
    /** The colour of every picture that png() makes. */
    protected static final int PICTURE = 0xFF2A9D8F;

    /** Parse keeps its state in statics, which outlive each test's application. */
    @After
    public void resetParse() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Class<?> core = Class.forName("com.parse.ParseCorePlugins");
        Method reset = core.getDeclaredMethod("reset");
        reset.setAccessible(true);
        Method instance = core.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        reset.invoke(instance.invoke(null));
        Method plugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        plugins.setAccessible(true);
        plugins.invoke(null);
    }

    /** Points Parse at a port where no server answers, as when the device has no connection. */
    protected void offline() throws Exception {
        useServer("http://localhost:9/parse/");
    }

    /** Points Parse at the given server, as a new start of the app would, retrying at once. */
    protected void useServer(String url) throws Exception {
        resetParse();
        Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 1L);
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("YOUR_PARSE_APP_KEY").clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(url).build());
    }

    /** Runs the main looper, its clock going on, until the condition holds, for at most 20 seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing answers " + intent, info);
        try {
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the given one started last, started in turn. */
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return launch(intent);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent awaitStarted(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for an alert other than a progress dialog, and returns its message. */
    protected static String awaitAlert() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36) + RANDOM.nextInt(100);
    }

    /** A new user on the server, not signed in here; its password is "secret1". */
    protected static String createUser() throws Exception {
        String name = unique("u");
        rest("POST", "/users", new JSONObject().put("username", name).put("password", "secret1")
                .put("email", name + "@app.example"));
        return name;
    }

    /** Signs a new user in and makes it the app's user. */
    protected static ParseUser signIn() throws Exception {
        ParseUser.logIn(createUser(), "secret1");
        Generate.setPrivateUser(ParseUser.getCurrentUser());
        return ParseUser.getCurrentUser();
    }

    /** Picks an item of the activity's action bar menu, as a tap does. */
    protected static void select(Activity activity, int itemId) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        activity.getFragmentManager().executePendingTransactions();
    }

    /** A curated Post put on the server by its admins, with a PNG thumbnail. */
    protected static JSONObject putPost(String userName, String caption, String extension, String platform) throws Exception {
        JSONObject file = upload("thumb.png", "image/png", png());
        JSONObject post = new JSONObject().put("userName", userName).put("imageCaption", caption)
                .put("extension", extension).put("platform", platform).put("forCurated", "YES")
                .put("thumbnail", file).put("imageFile", file);
        return post.put("objectId", rest("POST", "/classes/Post", post).getString("objectId"));
    }

    protected static byte[] png() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE);
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    protected static JSONObject upload(String name, String type, byte[] data) throws Exception {
        JSONObject file = request("POST", "/files/" + name, type, data);
        return file.put("__type", "File");
    }

    /** A request with the master key, for what only the server or its admins write. */
    protected static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        return request(method, path, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject request(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_KEY");
        connection.setRequestProperty("X-Parse-Master-Key",
                System.getenv().getOrDefault("PARSE_MASTER_KEY", "generate-local-master-key"));
        connection.setRequestProperty("Content-Type", type);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
