package co.lanlero.generate.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.facebook.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows no waiting screen. It restores a cached Parse user into Generate, then opens the
 * walkthrough on the first run and NAV after it, and finishes so Back never returns here.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "GENERATE_SPLASH";
	
	MixpanelAPI mixpanel;
	ParseUser currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		
		//set it full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		
		
		// app_open is tracked only when Generate.debug is false.
		if (!Generate.debug) {
			//track how many people are using the app
			trackMixpanelData();
		}
		
		// A user who logged in during an earlier session is restored here without showing the
		// login screen.
		if (ParseUser.getCurrentUser() != null) {
			//save user, off the main thread, as the saves reach the server
			new Thread(new Runnable() {
				public void run() {
					Generate.setPrivateUser(ParseUser.getCurrentUser());
				}
			}).start();
		}
		
		
		//go to the walkthrough until it has been seen, then to the nav activity
		boolean walkedThrough = getSharedPreferences("USERDETAILS", MODE_PRIVATE).getBoolean("walked_through", false);
		Intent i = new Intent(walkedThrough ? "android.intent.action.NAV" : "android.intent.action.WALKTHROUGH");
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
		
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        //track facebook app usage
        AppEventsLogger.activateApp(getBaseContext(), Generate.FACEBOOK_KEY);
    }

	
	protected void trackMixpanelData() {

		mixpanel = Generate.mixpanel;
		currentUser = Generate.getPrivateUser();
		JSONObject props = new JSONObject();
		// The status reflects whatever Generate held when this runs, before setPrivateUser below.
		try {
			if (currentUser != null) 
				props.put("user_status", "logged_in");	
			else 
				props.put("user_status", "not_logged_in");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.d(TAG, "Logging User To Mixpanel");
		mixpanel.track("app_open", props);

	}
}
