// Stand-in for the Session-based ParseFacebookUtils, whose artifact no registry serves: a sign-in
// service is not rebuilt here, so linking answers that Facebook sign-in is not available.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

import java.util.Collection;

public final class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    public static void initialize(String appId) {
    }

    public static Session getSession() {
        return null;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /** Answers later on the main thread, as a sign-in screen would. */
    public static void link(ParseUser user, Collection<String> permissions, Activity activity, final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.done(new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available here"));
            }
        });
    }

    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    public static void saveLatestSessionData(ParseUser user) {
    }
}
