/*
 * Shared compile-time constants: Android API level numbers, a folder name, analytics event names
 * with their property keys and values, and field names for a stored "Post" record. Holding them in
 * one class keeps the strings the same wherever events are sent or records are read and written.
 */
package co.lanlero.generate.helperclasses;

public class Constants {

    /**
     * These match the platform's API level numbers, so they can be compared with
     * Build.VERSION.SDK_INT, for example KITKAT (19) against a device reporting 21.
     */
    public static final int ICECREAM_4_02 = 14;
    public static final int ICECREAM_4_03 = 15;
    public static final int JELLYBEAN_4_1 = 16;
    public static final int JELLYBEAN_4_2 = 17;
    public static final int JELLYBEAN_4_3 = 18;
    public static final int KITKAT = 19;
    public static final int KITKAT_W = 20;
    public static final int LOLLIPOP = 21;

    /**
     * Folder name as a plain string; it holds no path separators, so callers must join it to a
     * parent directory themselves.
     */
    public static final String GENERATES_FOLDER_NAME = "Generate";

    // Sign Up and People
    static public final String kMixpanelEventSignUp = "sign_up";
    /**
     * Property keys and values for the sign-up event. The "path" key takes one of the three values
     * below, which record how the user signed up.
     */
    static public final String kMixpanelSignUpKeyPath = "path";
    static public final String kMixpanelSignUpValueEmail = "email";
    static public final String kMixpanelSignUpValueFacebook = "facebook";
    static public final String kMixpanelSignUpValueTwitter = "twitter";
    /**
     * Keys for the user-profile record rather than for a single event. The name and email keys
     * keep their leading dollar sign exactly as written.
     */
    static public final String kMixpanelPeopleKeyName = "$name";
    static public final String kMixpanelPeopleKeyEmail = "$email";
    static public final String kMixpanelPeopleKeyCaptures = "captures";
    static public final String kMixpanelPeopleKeyShares = "shares";
    static public final String kMixpanelPeopleKeySignUpDate = "signup_date";
    static public final String kMixpanelProUserStatusKey = "pro_user_status";

    // App Opens
    static public final String kMixpanelEventAppOpen = "app_open";
    /**
     * The app-open event carries a platform property, always "android" here, and a user_status
     * property that takes one of three values.
     */
    static public final String kMixpanelAppOpenKeyUserPlatform = "platform";
    static public final String kMixpanelAppOpenValueAndroid = "android";
    static public final String kMixpanelAppOpenKeyUserStatus = "user_status";
    static public final String kMixpanelAppOpenValueLoggedIn = "logged_in";
    static public final String kMixpanelAppOpenValueNotLoggedIn = "not_logged_in";
    static public final String kMixpanelAppOpenValueCorrupted = "corrupted";

    // Captures
    static public final String kMixpanelEventCapture = "capture";
    /**
     * These hold the same strings as the app-open user status key and values, so both events
     * report user status in the same form.
     */
    static public final String kMixpanelCaptureKeyUserStatus = "user_status";
    static public final String kMixpanelCaptureValueLoggedIn = "logged_in";
    static public final String kMixpanelCaptureValueNotLoggedIn = "not_logged_in";

    /**
     * The media_state values tell a live still or video capture apart from a still or video picked
     * from the library.
     */
    static public final String kMixpanelCaptureKeyMediaState = "media_state";
    static public final String kMixpanelCaptureValueStill = "still";
    static public final String kMixpanelCaptureValueVideo = "video";
    static public final String kMixpanelCaptureValueLibraryStill = "library_still";
    static public final String kMixpanelCaptureValueLibraryVideo = "library_video";

    /**
     * Values for the record_state property of a capture event.
     */
    static public final String kMixpanelCaptureKeyRecordState = "record_state";
    static public final String kMixpanelCaptureValueNormal = "normal";
    static public final String kMixpanelCaptureValueSelfie = "selfie";
    static public final String kMixpanelCaptureValueCamera = "camera";

    /**
     * Further capture properties. Their values are not fixed here and are set by whoever builds
     * the event.
     */
    static public final String kMixpanelCaptureKeyCameraPosition = "camera_position";
    static public final String kMixpanelCaptureKeyFilters = "filters";
    static public final String kMixpanelCaptureKeyAudioReactive = "audio_reactive";

    // Shares
    static public final String kMixpanelEventShare = "share";
    /**
     * A share event lists the networks that succeeded and those that failed under two separate
     * keys, using the four network names below as entries.
     */
    static public final String kMixpanelNetworkKeySuccessful = "successful_networks";
    static public final String kMixpanelNetworkKeyFailed = "failed_networks";
    static public final String kMixpanelNetworkValueFacebook = "facebook";
    static public final String kMixpanelNetworkValueTwitter = "twitter";
    static public final String kMixpanelNetworkValueInstagram = "instagram";
    static public final String kMixpanelNetworkValueGenerate = "generate";

    // PAPPhotoClass
    static public final String kPAPPhotoClassKey = "Post";
    /**
     * Field names of the "Post" record: image, thumbnail, caption, location, app version and
     * platform, open-graph ID, publicUser and extension.
     */
    static public final String kPAPPhotoPictureKey = "imageFile";
    static public final String kPAPPhotoThumbnailKey = "thumbnail";
    static public final String kPAPPhotoCaptionKey = "imageCaption";
    static public final String kPAPPhotoGeolocationKey = "location";
    static public final String kPAPPhotoAppVersionKey = "version";
    static public final String kPAPPhotoAppPlatformKey = "platform";
    static public final String kPAPPhotoOpenGraphIDKey = "fbOpenGraphID";
    static public final String kPAPPhotoPublicUserKey = "publicUser";
    static public final String kPAPPhotoExtensionKey = "extension";

}
