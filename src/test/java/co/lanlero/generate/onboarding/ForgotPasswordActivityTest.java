/*
 * Checks the password reset. With the address empty, the send button shows no dialog. With the
 * created user's address filled in, it shows the confirmation alert and leaves one mail for that
 * address in the server's mail folder, whose text contains request_password_reset.
 */
package co.lanlero.generate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForgotPasswordActivityTest extends AppTest {

    @Test
    public void resetMailIsSentOnlyForAnAddress() throws Exception {
        String name = createUser();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        forgot.findViewById(R.id.forgot_send_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) forgot.findViewById(R.id.forgot_email_field)).setText(name + "@app.example");
        forgot.findViewById(R.id.forgot_send_btn).performClick();

        assertEquals("An email to reset your password is on its way", awaitAlert());
        // Mail files are matched by a name containing the address; the unique user name keeps
        // other tests' mails out, so exactly one must match.
        File[] mails = new File("server/data/mail").listFiles((dir, file) -> file.contains(name + "@app.example"));
        assertEquals(1, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[0].toPath())).contains("request_password_reset"));
    }
}
