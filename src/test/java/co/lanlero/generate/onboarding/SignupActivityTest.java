/*
 * Drives SignupActivity against the server. A valid form creates the user and a PublicUser with no
 * purchases, starts NAV and keeps the password's case. Bad fields show their toasts in a fixed
 * order without any alert, and a taken name or email shows its resource message in an alert.
 * Picture and backto extras carry through to SHARING.
 */
package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends AppTest {

    /**
     * Fills the four fields and clicks sign up on the given screen, returning it so that one
     * screen can take several attempts.
     */
    private static SignupActivity signUp(SignupActivity signup, String name, String email, String password, String again) {
        ((EditText) signup.findViewById(R.id.signup_username_field)).setText(name);
        ((EditText) signup.findViewById(R.id.signup_email_field)).setText(email);
        ((EditText) signup.findViewById(R.id.signup_password_field)).setText(password);
        ((EditText) signup.findViewById(R.id.signup_reenter_password_field)).setText(again);
        signup.findViewById(R.id.signup_signup_btn).performClick();
        return signup;
    }

    private static SignupActivity screen(Intent intent) {
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signUpCreatesTheUserWithItsPublicUserAndOpensNavigation() throws Exception {
        String name = unique("s");

        SignupActivity signup = signUp(screen(new Intent()), name, name + "@app.example", "Secret1", "Secret1");

        assertEquals("android.intent.action.NAV", awaitStarted(signup).getAction());
        assertEquals(name, Generate.getPrivateUser().getUsername());
        ParseObject publicUser = Generate.getPublicUser();
        assertEquals("PublicUser", publicUser.getClassName());
        assertEquals(0, publicUser.getJSONArray("purchases").length());
        // rest throws checked exceptions that this lambda cannot throw, so they are rethrown as
        // AssertionError; the wait ends once the server marks the user isAuthorized YES.
        await(() -> {
            try {
                JSONObject user = rest("GET", "/users/" + Generate.getPrivateUser().getObjectId(), null);
                return "YES".equals(user.optString("isAuthorized"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the password keeps its case
        assertTrue(rest("GET", "/login?username=" + name + "&password=Secret1", null).has("sessionToken"));
    }

    @Test
    public void fieldRulesShowTheirToastsInOrder() {
        SignupActivity signup = screen(new Intent());
        // Each row is username, email, password, repeat and expected toast. Where a row breaks two
        // rules, the first rule checked wins: the fourth row has a 5-character password that also
        // differs from its repeat, and it expects the length message. The second row's name has 13
        // characters.
        String[][] cases = {
                { "", "", "", "", string(R.string.error_username_empty) },
                { "thirteenchars", "a@b.c", "secret1", "secret1", string(R.string.error_username_length) },
                { "name", "", "secret1", "secret1", string(R.string.error_email_empty) },
                { "name", "a@b.c", "short", "differs", string(R.string.error_password_length) },
                { "name", "a@b.c", "secret1", "secret2", string(R.string.error_password_mismatch) },
        };
        for (String[] c : cases) {
            signUp(signup, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // None of the cases reached the alerts that carry server answers in the next test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void takenNameAndEmailShowTheirMessages() throws Exception {
        String taken = createUser();

        // The email is unique, so only the taken name can fail.
        SignupActivity signup = signUp(screen(new Intent()), taken, unique("e") + "@app.example", "secret1", "secret1");
        assertEquals(string(R.string.error_parse_username_taken), awaitAlert());

        // reset clears the recorded dialog, so the next awaitAlert reads the new message and not
        // the first one.
        ShadowAlertDialog.reset();
        // The taken name with this domain is the address the created user holds, as the
        // forgot-password test also relies on, so only the email clashes.
        signUp(signup, unique("s"), taken + "@app.example", "secret1", "secret1");
        assertEquals(string(R.string.error_parse_email_taken), awaitAlert());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void pendingVideoGoesOnUnchanged() {
        String name = unique("s");
        // No action is set; the backto extra alone decides where the screen goes next.
        Intent intent = new Intent().putExtra("picture", "/sdcard/clip.mp4").putExtra("backto", "android.intent.action.SHARING");

        SignupActivity signup = signUp(screen(intent), name, name + "@app.example", "secret1", "secret1");

        Intent next = awaitStarted(signup);
        assertEquals("android.intent.action.SHARING", next.getAction());
        assertEquals("/sdcard/clip.mp4", next.getStringExtra("picture"));
    }
}
