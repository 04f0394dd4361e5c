/*
 * Creates a new Parse account from four fields and, on success, marks the account, records the
 * sign-up in Mixpanel and routes on as the login screen does: to the "backto" action with the
 * media from "picture", or to NAV when there is none. A click copies the fields into static
 * strings, validates them and, if no request is running, sets inProcessOfSigningUp and calls
 * signup(). The flag is cleared only when sign-up fails, so one account request runs at a time; on
 * success the activity finishes. futureUser is created once in onCreate and is filled and sent by
 * signup().
 */
package co.lanlero.generate.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.FileHelper;
import co.lanlero.generate.helperclasses.LetterSpacingTextView;

import com.facebook.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
	private static final String TAG = "GENERATE_SIGNUP";

	private static String username = "";
	private static String email = "";
	private static String password = "";
	private static String password_verified = "";
	/**
	 * Blocks a second tap from starting another sign-up while the first is still waiting for
	 * Parse.
	 */
	private Boolean inProcessOfSigningUp = false;
	EditText username_field, email_field, password_field, password_verified_field;
	ImageButton signupButton, loginBtn;
	
	MixpanelAPI mixpanel;
	/**
	 * Created once per activity; a new attempt after a failure reuses it with the new field
	 * values.
	 */
	ParseUser futureUser;
	/**
	 * Media path and return action from the incoming extras; both are null when there are no
	 * extras.
	 */
	String mediaToSave;
	String backTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_layout);
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.abs_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("SIGN UP");
		
	
		//if you've been passed an image check for that
			if (getIntent().getExtras() != null) {
				mediaToSave = getIntent().getExtras().getString("picture");
				backTo = getIntent().getExtras().getString("backto");
			}
		
		futureUser = new ParseUser();
		mixpanel = Generate.mixpanel;

		username_field = (EditText) this.findViewById(R.id.signup_username_field);
		username_field.setTypeface(Generate.bariol);

		email_field = (EditText) this.findViewById(R.id.signup_email_field);
		email_field.setTypeface(Generate.bariol);

		password_field = (EditText) this.findViewById(R.id.signup_password_field);
		password_field.setTypeface(Generate.bariol);

		password_verified_field = (EditText) this.findViewById(R.id.signup_reenter_password_field);
		password_verified_field.setTypeface(Generate.bariol);

		signupButton = (ImageButton) this.findViewById(R.id.signup_signup_btn);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		
				// Username and email are lowercased before validation, so the 12-character limit
				// applies to the lowercased text; both passwords are kept as typed.
				username = username_field.getText().toString().toLowerCase();
				email = email_field.getText().toString().toLowerCase();
				password = password_field.getText().toString();
				password_verified = password_verified_field.getText().toString();

				
				if (areTextFieldsValid() && !inProcessOfSigningUp) {
					//quickly set in process of signing up to true to avoid double calling
					inProcessOfSigningUp = true;
					signup();
				}
			}
		});

		loginBtn = (ImageButton) this.findViewById(R.id.signup_tologin_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Switching to login carries the media and target along and finishes, so the two
				// screens replace each other.
				Intent i = new Intent("android.intent.action.LOGIN");		
				
				//if there is media then bring it over
				if (mediaToSave != null) {
				i.putExtra("picture", mediaToSave);
				i.putExtra("backto", backTo);
				}
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        //track facebook app usage
        AppEventsLogger.activateApp(getBaseContext(), Generate.FACEBOOK_KEY);
    }
	
	/**
	 * Logs a sign_up event with path "email"; called only after a successful sign-up, right after
	 * setMixpanelUser.
	 */
	protected void trackMixpanelData() {
		
		JSONObject props = new JSONObject();
		try {
			props.put("path", "email");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.d(TAG, "Logging SignUp To Mixpanel");
		mixpanel.track("sign_up", props);
	}

	/**
	 * Runs after sign-up succeeds, so futureUser already has a server objectId to alias to the
	 * current Mixpanel distinct id.
	 */
	protected void setMixpanelUser() {
		try {
			mixpanel.identify(mixpanel.getDistinctId());
			mixpanel.alias(futureUser.getObjectId(), mixpanel.getDistinctId());
			
			JSONObject props = new JSONObject();
			
			try {
				// $name and $email are Mixpanel's reserved People properties, filled from the
				// values set on futureUser before sign-up.
				props.put("$name", futureUser.getUsername());
				props.put("$email", futureUser.getEmail());
				
				// Stamps the local sign-up time with date, time and zone offset.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
				Date date = new Date();
				props.put("signup_date", dateFormat.format(date));
				
			} catch (JSONException e) {
					e.printStackTrace();
			}
			mixpanel.getPeople().set(props);
		
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Unable To Associate Parse User with Mixpanel Id");
		}
	}

	/**
	 * Rules are checked in order, and only the first failing one shows a toast. Example: a
	 * 13-character username fails the length check even when the email is empty, and passwords
	 * "abc12" and "abc123" fail the 6-character minimum before the mismatch check is reached.
	 */
	private boolean areTextFieldsValid() {
		boolean valid = false;
		if (username.length() < 1) {
			Toast.makeText(getApplicationContext(), R.string.error_username_empty,
					Toast.LENGTH_LONG).show();
		} else if (username.length() > 12) {
			Toast.makeText(getApplicationContext(), R.string.error_username_length,
					Toast.LENGTH_LONG).show();
		} else if (email.length() < 1) {
			Toast.makeText(getApplicationContext(), R.string.error_email_empty,
					Toast.LENGTH_LONG).show();
		} else if (password.length() < 6 || password_verified.length() < 6) {
			Toast.makeText(getApplicationContext(), R.string.error_password_length,
					Toast.LENGTH_LONG).show();
		} else if (password.compareTo(password_verified) != 0) {
			Toast.makeText(getApplicationContext(), R.string.error_password_mismatch,
					Toast.LENGTH_LONG).show();
		} else {
			valid = true;
		}
		return valid;
	}

	private void signup() {

		// The click handler sets the flag just before calling signup(), so the else branch is not
		// reached from that path.
		if (inProcessOfSigningUp) {
			futureUser.setUsername(username);
			futureUser.setEmail(email);
			futureUser.setPassword(password);
			
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle("SIGNING UP");
	        progress.setMessage("please wait while signing up...");
	        progress.show();
	        
			// Sign-up runs in the background; the callback handles both success and failure.
			futureUser.signUpInBackground(new SignUpCallback() {

				@Override
				public void done(ParseException e) {
					if (e == null) {
						Log.d(TAG, "SIGNUP SUCCESSFUL");
						// These fields are set after the account exists and go out in a separate
						// save that is not awaited.
						futureUser.put("isAuthorized", "YES");
						futureUser.put("needsTooltips", "YES");
						futureUser.put("platform", "Android");
						
						futureUser.saveInBackground();
						// The user is handed to Generate, then the Mixpanel identity and event are
						// recorded, and only then does navigation start.
						Generate.setPrivateUser(futureUser);
						setMixpanelUser();
						trackMixpanelData();
						
						progress.dismiss();

						//launch next activity
						if (mediaToSave != null && MimeTypeMap.getFileExtensionFromUrl(mediaToSave).equals("mp4")) {
							// A video path is passed on unchanged, as in login.
							Intent i = new Intent(backTo);
							i.putExtra("picture", mediaToSave);
							startActivity(i);
							overridePendingTransition(0, 0);
							finish();
						}
						else if (mediaToSave != null) {
							// Images are re-saved publicly; the old file is deleted in the save
							// callback after the next activity starts, and the activity finishes
							// there rather than here.
							Bitmap passedImage = BitmapFactory.decodeFile(mediaToSave);

							FileHelper.saveBitmapPublic(SignupActivity.this, passedImage, new FileHelper.OnBitmapSavedListener() {

									@Override
									public void onBitmapSaved(String filename, Uri uri) {
										Intent i = new Intent(backTo);
										i.putExtra("picture", filename);
										startActivity(i);
										overridePendingTransition(0, 0);
										
										//delete the old file
										File file = new File(mediaToSave);
										file.delete();
										finish();
									}});

						}
						else {
							//shift over to the landing page
							Intent i = new Intent("android.intent.action.NAV");
							startActivity(i);
							overridePendingTransition(0, 0);
							finish();
						}

					} else {

						Log.d(TAG, "SIGNUP NOT SUCCESSFUL");
						Log.d(TAG, "ERROR CODE: " + e.getCode());
						Log.d(TAG, "ERROR MSG: " + e.getMessage());
						progress.dismiss();

						// Clearing the flag lets the user correct the fields and tap sign up
						// again.
						inProcessOfSigningUp = false;

						//map Parse error codes to user-facing messages
						AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
						builder.setTitle("HOLD UP");

						// Any code not listed below falls back to the message text carried by the
						// exception.
						if (e.getCode() == ParseException.CONNECTION_FAILED) 
							builder.setMessage(R.string.error_parse_connection_failed);
						else if (e.getCode() == ParseException.COMMAND_UNAVAILABLE) 
							builder.setMessage(R.string.error_parse_connection_unavailble);
						else if (e.getCode() == ParseException.INVALID_EMAIL_ADDRESS) 
							builder.setMessage(R.string.error_parse_email_invalid);
						else if (e.getCode() == ParseException.USERNAME_MISSING) 
							builder.setMessage(R.string.error_parse_username_missing);
						else if (e.getCode() == ParseException.PASSWORD_MISSING) 
							builder.setMessage(R.string.error_parse_password_missing);
						else if (e.getCode() == ParseException.USERNAME_TAKEN) 
							builder.setMessage(R.string.error_parse_username_taken);
						else if (e.getCode() == ParseException.EMAIL_TAKEN) 
							builder.setMessage(R.string.error_parse_email_taken);
						else if (e.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) 
							builder.setMessage(R.string.error_parse_account_linked);					
						else 					
							builder.setMessage(e.getMessage());

						// The ok button only closes the dialog.
						builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}

				}
			});
			
		} else {
			Log.v(TAG, " THIS SHOULDN'T HAPPEN");
		}


	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
            // Any menu item, including up, closes the screen.
            finish();
            return true;
	 }
	 
	 @Override
		public void setTitle(CharSequence text) {
			 // The title view lives in the custom action bar layout set in onCreate, so this works
			 // only after setCustomView.
			 LetterSpacingTextView titleTextView = (LetterSpacingTextView) findViewById(R.id.title);
			        titleTextView.setLetterSpacing(3.0f);
			        
			 titleTextView.setTypeface(Generate.bariol);	        
		     titleTextView.setText(text);
		}

}
