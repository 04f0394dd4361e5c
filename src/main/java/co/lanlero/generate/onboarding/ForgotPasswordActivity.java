/*
 * Shows an email field and a send button that ask Parse to mail a password reset to the lowercased
 * address, then reports the outcome in a dialog. The action bar carries a custom title view, which
 * setTitle fills with letter-spaced text in the app's typeface, and any menu item closes the
 * screen.
 */
package co.lanlero.generate.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.LetterSpacingTextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Asks the server to mail a password reset link to the given address.
 */
public class ForgotPasswordActivity extends Activity {
	EditText email_field;
	ImageButton sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_layout);

		// Both layouts are set before setTitle below, since it finds R.id.title with findViewById.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.abs_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("FORGOT PASSWORD");

		email_field = (EditText) this.findViewById(R.id.forgot_email_field);
		email_field.setTypeface(Generate.bariol);

		sendButton = (ImageButton) this.findViewById(R.id.forgot_send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is lowercased before it is sent; an empty field sends nothing and
				// shows no dialog.
				String email = email_field.getText().toString().toLowerCase();
				if (email.length() > 0) {
					ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
						// Runs when the server answers: a null exception means the request was
						// accepted, otherwise the exception's own message is shown as it is.
						public void done(ParseException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
							builder.setTitle("Hold Up: ");
							if (e == null)
								builder.setMessage("An email to reset your password is on its way");
							else
								builder.setMessage(e.getMessage());
							builder.setPositiveButton("ok", null);
							builder.create().show();
						}
					});
				}
			}
		});
	}

	/**
	 * Any menu item, including the up arrow, simply closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	@Override
	public void setTitle(CharSequence text) {
		LetterSpacingTextView titleTextView = (LetterSpacingTextView) findViewById(R.id.title);
		// Spacing can be set before the text because the view rebuilds from its stored text on
		// either call.
		titleTextView.setLetterSpacing(3.0f);
		titleTextView.setTypeface(Generate.bariol);
		titleTextView.setText(text);
	}
}
