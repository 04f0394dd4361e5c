/*
 * Logs in through LoginActivity against the server and follows the intent it starts. Plain logins
 * go to the NAV action and set the private user. A login started with picture and backto extras
 * goes on to SHARING, passing a video path as it is and moving a still image to a new file.
 * Failures show an alert and keep the screen open, and the two links start the forgot-password and
 * signup screens.
 */
package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTest {
    private static final String SHARING = "android.intent.action.SHARING";

    /**
     * Fills both fields and clicks login without waiting; callers then await the alert or the
     * started intent.
     */
    private static LoginActivity logIn(Intent intent, String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username_field)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        login.findViewById(R.id.login_login_btn).performClick();
        return login;
    }

    private static Intent withMedia(String path) {
        // backto names the action to continue with after login, which the tests expect to be
        // SHARING instead of NAV.
        return new Intent("android.intent.action.LOGIN").putExtra("picture", path).putExtra("backto", SHARING);
    }

    @Test
    public void rightPasswordOpensNavigation() throws Exception {
        String name = createUser();

        LoginActivity login = logIn(new Intent(), name, "secret1");

        assertEquals("android.intent.action.NAV", awaitStarted(login).getAction());
        assertEquals(name, Generate.getPrivateUser().getUsername());
        // isFinishing shows that the login screen closed itself after starting navigation.
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordKeepsItsCaseAndOlderLowerCasedAccountsStillLogIn() throws Exception {
        String name = unique("u");
        // The user is stored directly with a mixed-case password, without going through the app.
        rest("POST", "/users", new JSONObject().put("username", name).put("password", "Secret1"));
        assertEquals("android.intent.action.NAV", awaitStarted(logIn(new Intent(), name, "Secret1")).getAction());

        // an account made while passwords were lower-cased holds "secret1"
        assertEquals("android.intent.action.NAV", awaitStarted(logIn(new Intent(), createUser(), "Secret1")).getAction());
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordShowsTheServersMessage() throws Exception {
        String name = createUser();

        // An empty password sends nothing, so no alert appears.
        LoginActivity login = logIn(new Intent(), name, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) login.findViewById(R.id.login_password_field)).setText("wrong1");
        login.findViewById(R.id.login_login_btn).performClick();

        // The alert shows the server's own error text.
        assertEquals("Invalid username/password.", awaitAlert());
        assertNull(Generate.getPrivateUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void noConnectionSaysSo() throws Exception {
        offline();

        logIn(new Intent(), "someone", "secret1");

        assertEquals("no internet connection", awaitAlert());
    }

    @Test
    public void pendingVideoGoesOnUnchanged() throws Exception {
        LoginActivity login = logIn(withMedia("/sdcard/clip.mp4"), createUser(), "secret1");

        Intent next = awaitStarted(login);
        assertEquals(SHARING, next.getAction());
        assertEquals("/sdcard/clip.mp4", next.getStringExtra("picture"));
    }

    @Test
    public void pendingStillIsSavedAgain() throws Exception {
        // An 8 by 8 PNG written to the cache folder is the pending still.
        File still = new File(RuntimeEnvironment.getApplication().getCacheDir(), "still.png");
        try (FileOutputStream out = new FileOutputStream(still)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        LoginActivity login = logIn(withMedia(still.getPath()), createUser(), "secret1");

        Intent next = awaitStarted(login);
        assertEquals(SHARING, next.getAction());
        String saved = next.getStringExtra("picture");
        // The still comes back under a new path inside a Generate folder and the original file is
        // gone, so it was written anew and its source removed.
        assertNotEquals(still.getPath(), saved);
        assertTrue(saved.contains("/Generate/") && new File(saved).isFile());
        assertFalse(still.exists());
    }

    @Test
    public void linksOpenSignUpAndForgotPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, withMedia("/sdcard/a.png")).setup().get();

        login.findViewById(R.id.forgot_password_btn).performClick();
        assertTrue(next(login) instanceof ForgotPasswordActivity);

        login.findViewById(R.id.login_tosignup_btn).performClick();
        // peekNextStartedActivity leaves the intent queued, so next(login) can still take it and
        // check which activity it starts.
        Intent signup = shadowOf(login).peekNextStartedActivity();
        assertEquals(SHARING, signup.getStringExtra("backto"));
        assertTrue(next(login) instanceof SignupActivity);
    }
}
