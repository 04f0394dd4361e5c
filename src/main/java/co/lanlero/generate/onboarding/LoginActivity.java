/*
 * Signs in an existing account with Parse, then sends the user on to the action named by the
 * "backto" extra with any media from "picture", or to NAV when no media was given. onCreate reads
 * the extras and wires three buttons. The login button checks that both fields are non-empty,
 * lowercases the username and calls login(), which starts the Parse call and does all follow-up in
 * its callback. The signup and forgot-password buttons forward the media path. username and
 * password are static, so login() and its retry read the values the click stored.
 */
package co.lanlero.generate.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.FileHelper;
import co.lanlero.generate.helperclasses.LetterSpacingTextView;

import com.facebook.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private static final String TAG = "GENERATE_LOGIN";
	
	/**
	 * Application context, used for the bitmap save after a successful login.
	 */
	Context context;

	/**
	 * Static, so shared by every instance of this activity; set on each login click and possibly
	 * lowered by the retry in login().
	 */
	private static String username = "", password = "";
	EditText username_field, password_field;
	ImageButton signupBtn, loginButton, forgotPasswordBtn;

	MixpanelAPI mixpanel;
	ParseUser user;
	
	/**
	 * Media path from the "picture" extra and the intent action to open afterwards from "backto";
	 * both stay null without extras, and then a successful login goes to NAV.
	 */
	String imageToSave, backTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		// Replaces the default title bar with the custom abs_layout view; setTitle below looks up
		// R.id.title inside that view, so it must run after this.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.abs_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("LOG IN");


		context = getApplicationContext();
		mixpanel = Generate.mixpanel;
		
		//if you've been passed an image check for that
		if (getIntent().getExtras() != null) {
			imageToSave = getIntent().getExtras().getString("picture");
			backTo = getIntent().getExtras().getString("backto");
		}

		username_field = (EditText) this.findViewById(R.id.login_username_field);
		username_field.setTypeface(Generate.bariol);

		password_field = (EditText) this.findViewById(R.id.login_password_field);
		password_field.setTypeface(Generate.bariol);


		loginButton = (ImageButton) this.findViewById(R.id.login_login_btn);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					//check if textfields are valid
					if (areTextFieldsValid()) {
						
						//assign variables
						username = username_field.getText().toString().toLowerCase();
						// Only the username is lowercased; the password is kept as typed, and
						// login() may retry it in lower case.
						password = password_field.getText().toString();
						
						//check on the credential
						if (queryAuthentication()) {
							Log.d(TAG, "User Exists - Attempting To Log In");
							login();
						} else {
							Log.d(TAG, "User Doesnt Exist");
						}
					} 
					
					else {
						Log.d(TAG, "Textfields Seem To Be Empty..."); 
					}
			}
		});

		
		signupBtn = (ImageButton) this.findViewById(R.id.login_tosignup_btn);
		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//start signup, passing along any media and the activity to return to
				Intent i = new Intent("android.intent.action.SIGNUP");
				
				//throw the image in there
				if (imageToSave != null) {
					i.putExtra("picture", imageToSave);
					i.putExtra("backto", backTo);
				}
				startActivity(i);
				overridePendingTransition(0, 0);
				// Finishing here means the login and signup screens replace each other instead of
				// stacking.
				finish();
			}
		});
		
		forgotPasswordBtn = (ImageButton) this.findViewById(R.id.forgot_password_btn);
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the picture is forwarded here, not backto, and this activity is not
				// finished, so Back returns to login.
				Intent i = new Intent("android.intent.action.FORGOT");
				
				//bring over any image you may have been sent
				if (imageToSave != null) 
					i.putExtra("picture", imageToSave);
				startActivity(i);
				overridePendingTransition(0, 0); //clean the animations
				}
		});
	}

	
	/**
	 * True when both fields hold at least one character; whitespace-only input passes.
	 */
	private boolean areTextFieldsValid() {
		if (username_field.getText().toString().length() > 0 && password_field.getText().toString().length() > 0) 
			return true;
		else 
			return false;
	}

	private boolean queryAuthentication() {
		return true;
	}

	/**
	 * Shows a progress dialog and signs in off the main thread; every outcome is handled in the
	 * callback, and each branch dismisses the dialog before doing anything else visible.
	 */
	private void login() {

		final ProgressDialog progress = new ProgressDialog(this);
		
		progress.setTitle("Logging in");
        progress.show();
        
		ParseUser.logInInBackground(username, password, new LogInCallback() {
			public void done(ParseUser user, ParseException e) {

				// Accounts made while passwords were lower-cased hold the lower-cased password, so
				// a refused password is tried once more in lower case.
				if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND && !password.equals(password.toLowerCase())) {
					// Worked case: "Secret1" is refused with OBJECT_NOT_FOUND, so the dialog
					// closes and login() runs again with "secret1". On that pass the password
					// equals its lowercase, the condition fails, and a second refusal falls
					// through to the error dialog, so at most one retry happens.
					progress.dismiss();
					password = password.toLowerCase();
					login();
					return;
				}

				if (e == null && user != null) {
					Log.d(TAG, "LOGIN SUCCESSFUL");
					progress.dismiss();
					
					//register identifier for user
					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					// Stores the lowercased username on this device's Parse installation record,
					// saved without waiting for the result.
					installation.put("username", username);
					installation.saveInBackground();
					
					
					Generate.setPrivateUser(user);

					JSONObject superprops = new JSONObject();
					try {
						superprops.put("pro_user_status", Generate.isPro);
						mixpanel.registerSuperProperties(superprops);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					try {						
						// Ties People updates to the same distinct id used for events; a failure
						// is only logged, so navigation still happens.
						mixpanel.getPeople().identify(mixpanel.getDistinctId());
												
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.d(TAG, "Unable To Associate Parse User with MixPanel Id");
					}
					//shift over to the journey if there is one, otherwise go to the feed
					if (imageToSave != null) {
						
						// getFileExtensionFromUrl takes the suffix after the last dot, so
						// ".../clip.mp4" gives "mp4"; a video path is passed on unchanged while
						// any other file is treated as an image.
						if (MimeTypeMap.getFileExtensionFromUrl(imageToSave).equals("mp4")) {
							Intent i = new Intent(backTo);
							i.putExtra("picture", imageToSave);
							startActivity(i);
							overridePendingTransition(0, 0);
							finish();
							
						} else {
							// The image is decoded and re-saved through FileHelper; the next
							// screen gets the new filename, and the original file is deleted
							// inside the save callback, after the next activity has been started.
							Bitmap passedImage = BitmapFactory.decodeFile(imageToSave);
							FileHelper.saveBitmapPublic(context, passedImage, new FileHelper.OnBitmapSavedListener() {
			
								@Override
								public void onBitmapSaved(String filename, Uri uri) {
									Intent i = new Intent(backTo);
									i.putExtra("picture", filename);
									startActivity(i);
									overridePendingTransition(0, 0);
									
									//delete the old file
									File file = new File(imageToSave);
									file.delete();
									finish();
								}
								
							});
						}
					}
					
					else {
						//shift over to the landing page
						Intent i = new Intent("android.intent.action.NAV");
						startActivity(i);
						overridePendingTransition(0, 0);
						finish();
					}
				} 
				
				else {
					// Reached for any result other than a successful login or the one lower-case
					// retry.
					Log.d(TAG, "LOGIN NOT SUCCESSFUL");
					Log.d(TAG, "ERROR CODE: " + e.getCode());
					Log.d(TAG, "ERROR MSG: " + e.getMessage());
					
					progress.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle("Hold Up: ");
					
					// A failed connection gets a fixed message. Every other code shows the
					// SDK's own text.
					if (e.getCode() == ParseException.CONNECTION_FAILED) 
						builder.setMessage("no internet connection");					
					else					
						builder.setMessage(e.getMessage());
					
					
					// The ok button only closes the dialog, leaving the user on this screen with
					// the fields intact to try again.
					builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                   
			               }
			           });
					AlertDialog dialog = builder.create();
					dialog.show();
				}		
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
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
         // Any menu item, including the up arrow enabled in onCreate, just closes this screen.
         finish();
         return true;
	 }
	
	@Override
	public void setTitle(CharSequence text) {
		 // Looks up the title inside the custom action bar view, so it works only after
		 // setCustomView has run in onCreate.
		 LetterSpacingTextView titleTextView = (LetterSpacingTextView) findViewById(R.id.title);
		        titleTextView.setLetterSpacing(3.0f);
		        
		 titleTextView.setTypeface(Generate.bariol);	        
	     titleTextView.setText(text);
	}
}
