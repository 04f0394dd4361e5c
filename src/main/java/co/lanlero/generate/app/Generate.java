/*
 * Sets up the app process. On create it chooses dev or production keys by the debug flag,
 * initializes Parse with Twitter and Facebook login, subscribes to push, registers Mixpanel super
 * properties and loads three typefaces. The current user is kept in static fields shared across
 * the app. setPrivateUser saves and fetches the private user, then follows its publicUser pointer
 * into setPublicUser, which saves that object and recomputes isPro from its purchases. These Parse
 * calls are synchronous, so for a signed-in user onCreate runs them on a background thread and
 * then registers the pro status with Mixpanel again.
 */
package co.lanlero.generate.app;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import co.lanlero.generate.helperclasses.TooltipManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Generate extends Application {
    /**
     * Assigned in onCreate from the debug branch, before Mixpanel is created with it.
     */
    public String MIXPANEL_TOKEN;
    public TooltipManager tooltipManager;
    /**
     * Null until setRecordState is first called.
     */
    private RECORD_STATE recordState;
    private String PARSE_APP_KEY, PARSE_CLIENT_KEY, TWITTER_KEY = "YOUR_TWITTER_KEY", TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";
    public static int OS;
    public static boolean debug = false; // selects the dev keys when true
    public static String FACEBOOK_KEY = "YOUR_FACEBOOK_APP_ID";
    public static String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
    public static MixpanelAPI mixpanel;
    public static Typeface din, bariol, bariol_bold;
    /**
     * Cached private user, written only through setPrivateUser or onCreate and read by
     * getPrivateUser.
     */
    public static ParseUser privateUser = null;
    public static ParseObject publicUser = null;
    /**
     * Last result of getIsPro, false until a pro purchase is found.
     */
    public static boolean isPro = false;
    public static String GOOGLE_CLOUD_ID = "YOUR_GCM_SENDER_ID";

    public RECORD_STATE getRecordState() {
        return recordState;
    }

    public void setRecordState(RECORD_STATE recordState) {
        this.recordState = recordState;
    }

    public enum RECORD_STATE {
        RECORD_STATE_IS_STILL, RECORD_STATE_IS_VIDEO
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OS = Build.VERSION.SDK_INT;
        //EXTERNAL sdk setup
        /*parse*/
        if(debug) {
            // dev keys
            PARSE_APP_KEY = "YOUR_DEV_PARSE_APP_KEY";
            PARSE_CLIENT_KEY = "YOUR_DEV_PARSE_CLIENT_KEY";
            MIXPANEL_TOKEN = "YOUR_DEV_MIXPANEL_TOKEN";
        }else{
            // production keys
            PARSE_APP_KEY = "YOUR_PARSE_APP_KEY";
            PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
            MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
        }
        // Parse must be initialized before the login utilities and the ParseUser and
        // ParseInstallation calls below.
        Parse.initialize(this, PARSE_APP_KEY, PARSE_CLIENT_KEY);
        ParseTwitterUtils.initialize(TWITTER_KEY, TWITTER_SECRET_KEY);
        ParseFacebookUtils.initialize(FACEBOOK_KEY);

        /*push notifications*/
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
        ParseInstallation.getCurrentInstallation().saveInBackground();

        //user check: signed out, nothing reaches the server; a signed-in user's saves and fetches
        //do, so they run at the end, off the main thread
        final ParseUser user = ParseUser.getCurrentUser();
        // When signed out, setPrivateUser(null) only clears both users without a network call.
        // getIsPro then has no public user, so isPro stays false.
        if (user == null) {
            setPrivateUser(user);
            getIsPro();
        } else {
            privateUser = user;
        }

        /* Mixpanel init */
        mixpanel = MixpanelAPI.getInstance(getBaseContext().getApplicationContext(), MIXPANEL_TOKEN);
        JSONObject props = new JSONObject();
        try {
            props.put("pro_user_status", isPro);
            props.put("platform","android");
            if(user != null){
                props.put("user_status", "logged_in");
            }else{
                props.put("user_status", "not_logged_in");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.registerSuperProperties(props);
        /* Setup Tooltips */
        tooltipManager = new TooltipManager(getApplicationContext());
        din = Typeface.createFromAsset(getAssets(), "fonts/din.otf");
        bariol = Typeface.createFromAsset(getAssets(), "fonts/bariol.otf");
        bariol_bold = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        // A signed-in user's saves and fetches, off the main thread; the pro status they find
        // then goes to Mixpanel.
        if (user != null) {
            // Keeps the synchronous save and fetch calls in setPrivateUser off the main thread.
            // Its getIsPro result replaces only the pro_user_status property.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setPrivateUser(user);
                    try {
                        mixpanel.registerSuperProperties(new JSONObject().put("pro_user_status", getIsPro()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * *********************************************************************************************
     * USER management
     */

    public static ParseObject getPublicUser() {
        // fetchIfNeeded blocks only while the object has no data yet. On failure the error is
        // printed and the cached object is still returned.
        if(publicUser!=null){
            try {
                publicUser.fetchIfNeeded();

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return publicUser;
        }
        return null;
    }

    /**
     * If save throws, getIsPro is skipped and isPro keeps its old value.
     */
    private static void setPublicUser(ParseObject pubUser) {
        publicUser = pubUser;
        if(publicUser!=null) {
            try {
                publicUser.save();
                getIsPro();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the substring in the array's JSON text, so ["bundle_pro"] gives true and
     * ["bundle_basic"] gives false. With no public user or no purchases array, the exception is
     * caught and isPro keeps its previous value.
     */
    public static boolean getIsPro() {
        try {
            ParseObject publicUser = getPublicUser();
            JSONArray purchases = publicUser.getJSONArray("purchases");
            boolean hasProPurchase = purchases.toString().contains("bundle_pro");
            if(hasProPurchase){
                isPro = true;
            }else{
                isPro = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPro;
    }

    /**
     * Changes only the cached flag. The next getIsPro call recomputes and overwrites it.
     */
    public static void setIsPro(boolean isPro) {
        Generate.isPro = isPro;
    }

    public static ParseUser getPrivateUser() {
        if(privateUser!=null) {
            try {
                privateUser.fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return privateUser;
        }
        return null;
    }

    /**
     * Each save or fetch failure is printed and does not stop the steps after it. privateUser is
     * assigned only after both attempts, and then its publicUser pointer is passed on. If that
     * pointer is null, setPublicUser clears the public user.
     */
    public static void setPrivateUser(ParseUser priUser) {
        if (priUser != null) {
            try {
                priUser.save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                priUser.fetchIfNeeded();
                priUser.save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            privateUser = priUser;
            ParseObject pub = privateUser.getParseObject("publicUser");
            setPublicUser(pub);
        } else {
            // The public user is cleared first, so no stale public object outlives a sign-out.
            setPublicUser(null);
            privateUser = null;
        }
    }
}
