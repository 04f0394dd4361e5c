/*
 * Previews a photo or video whose path arrives in the "picture" extra, then shares it to each
 * network whose toggle is checked. onClick raises sharingProcessCounter once for each Parse,
 * Facebook and Twitter upload it starts. Each asynchronous result appends to successfulNetworks or
 * failedNetworks and calls sharingProcessCallback. On the last pending result, that callback sends
 * both lists to Mixpanel, dismisses the progress dialog and finishes. Instagram is only handed the
 * file through an intent and is not counted. A single GPS fix is requested in onResume and
 * released in onPause, and the Parse post carries whatever location the helper holds.
 */
package co.lanlero.generate.toy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.LetterSpacingTextView;
import co.lanlero.generate.helperclasses.LocationHelper;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.InputStreamBody;
import com.parse.entity.mime.content.StringBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingActivity extends Activity implements View.OnClickListener
{

    MixpanelAPI mixpanel;
    private static final String TAG = "GENERATE_SHARING";
    /**
     * The publish permission that checkFacebookPermissions tests for and requestPermissions asks
     * for.
     */
    private static final List<String> PERMISSIONS = Arrays
            .asList("publish_actions");

    private Bitmap passedImage;
    private String passedFilePath;
    private ToggleButton shareFacebookToggle, shareParseToggle, shareTwitterToggle, shareInstagramToggle;
    private ImageButton shareButton, backButton;
    private EditText shareCaption;
    private ProgressDialog progress;
    /**
     * Network names ("generate", "facebook", "twitter") collected from each upload outcome and
     * reported together to Mixpanel when the share ends.
     */
    private List<String> successfulNetworks = new ArrayList<String>(), failedNetworks = new ArrayList<String>();
    /**
     * Number of counted uploads still pending. sharingProcessCallback counts it down and ends the
     * activity when it reaches the last one.
     */
    private int sharingProcessCounter = 0;
    private String version;
    private boolean isImage = true, textSelectedBefore = false, isVideo = false;
    LocationManager locationManager;
    LocationHelper locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_layout);

        //Set Up Action Bar
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.abs_layout);
        setTitle("SHARE");

        //Initialize Mixpanel
        mixpanel = Generate.mixpanel;

        locationListener = new LocationHelper(this);

        ImageView image = (ImageView) findViewById(R.id.share_imageView);
        VideoView video = (VideoView) findViewById(R.id.share_videoView);

        //Get the File from the Intent
        passedFilePath = this.getIntent().getExtras()
                .getString("picture");

        //Check whether the Media is Video or Image
        if(MimeTypeMap.getFileExtensionFromUrl(passedFilePath).equals("mp4")){
            image.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(passedFilePath);
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(final MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            video.start();
            this.isVideo = true;
        }else{
            // The decoded bitmap is kept because the Parse, Facebook and Twitter uploads all work
            // from passedImage rather than the file.
            passedImage = BitmapFactory.decodeFile(passedFilePath);
            image.setImageBitmap(passedImage);
            this.isVideo = false;
        }

        // Init Progress Dialog
        progress = new ProgressDialog(this);

        // Add References of Outlets
        shareCaption = (EditText) findViewById(R.id.share_caption);
        shareCaption.setTypeface(Generate.bariol);
        // The first tap prefills the hashtag and puts the cursor at position 0, so typed text goes
        // before it. Later taps leave the caption alone.
        shareCaption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(!textSelectedBefore){
                    shareCaption.setText("#generateapp");
                    shareCaption.setSelection(0);
                    textSelectedBefore = true;
                }
            }
        });
        shareParseToggle = (ToggleButton) findViewById(R.id.share_btn_parse);
        shareFacebookToggle = (ToggleButton) findViewById(R.id.share_btn_facebook);
        shareTwitterToggle = (ToggleButton) findViewById(R.id.share_btn_twitter);
        shareInstagramToggle = (ToggleButton) findViewById(R.id.share_btn_instagram);

        //Check Generate by Default
        shareParseToggle.setChecked(true);

        // Add Button listeners
        shareButton = (ImageButton) findViewById(R.id.nav_share_btn);
        shareButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.share_close_btn);
        backButton.setOnClickListener(this);


        // Get Version Number
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // For video only the Parse toggle stays usable. The Facebook and Twitter uploads send
        // passedImage, which is only decoded for images.
        if(isVideo){
            shareInstagramToggle.setEnabled(false);
            shareFacebookToggle.setEnabled(false);
            shareTwitterToggle.setEnabled(false);
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded to ParseFacebookUtils to complete a login started by
        // link(). The Instagram result (request 1) is not handled.
        if (requestCode == 32665) {
            ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null && ParseFacebookUtils.isLinked(currentUser)){
            try {
                // Stores the current Facebook session on the linked Parse user. A failure is only
                // logged, so pausing never fails.
                ParseFacebookUtils.saveLatestSessionData(ParseUser.getCurrentUser());
            }
            catch(Exception e){
                Log.d(TAG, "Couldnt Save Facebook Session");
                e.printStackTrace();
            }
        }
        // Pairs with onResume, which creates a new manager and registers the listener each time
        // the activity returns.
        locationManager.removeUpdates(locationListener);
        locationManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this.getBaseContext(), Generate.FACEBOOK_KEY);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Asks for one GPS fix, delivered to locationListener on the main thread.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, getMainLooper());
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.share_close_btn:
                this.finish();
                break;

            case R.id.nav_share_btn:
                // Communicate to the user
                progress.setTitle("SHARING");
                progress.show();

                //Process Each Sharing
                if(shareParseToggle.isChecked()){
                    // Each counted upload raises the counter just before it starts, so the counter
                    // covers the uploads started so far.
                    sharingProcessCounter++;
                    uploadPictureToParse();
                }
                if(shareFacebookToggle.isChecked()){
                    sharingProcessCounter++;
                    uploadMediaToFacebook();
                }
                if(shareTwitterToggle.isChecked()){
                    sharingProcessCounter++;
                    uploadMediaToTwitter();
                }
                if(shareInstagramToggle.isChecked()){
                    uploadMediaToInstagram();
                }
                break;

        }
    }

    /**
     * Example: with Parse, Facebook and Twitter checked the counter is 3. The first two results
     * lower it to 2 and then 1. The third sees 1, tracks Mixpanel, resets to 0, dismisses the
     * dialog and finishes. Only the last result's success flag decides whether the completion
     * toast appears.
     */
    private void sharingProcessCallback(boolean success){
        //Check if it is the last sharing process
        if(sharingProcessCounter > 1){
            sharingProcessCounter--;
        }else{
            //Track Mixpanel Data
            trackMixpanelData();
            //End the process
            sharingProcessCounter = 0;
            //Remove Progress Dialog
            progress.dismiss();
            if(success){
                Toast.makeText(getApplicationContext(), R.string.sharing_complete, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    protected void trackMixpanelData(){
        JSONObject props = new JSONObject();
        try {
            props.put("successful_networks", successfulNetworks);
            props.put("failed_networks", failedNetworks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("share", props);
        // Adds one to the user's "shares" count each time a share completes, whatever the
        // per-network outcome.
        mixpanel.getPeople().increment("shares", 1);
    }

    /**
     * Builds a "Post" readable by everyone and owned by the private user. Video needs its bytes
     * and a thumbnail; an image needs only its PNG bytes. Any read failure records "generate" as
     * failed, reports it and returns without saving.
     */
    private void uploadPictureToParse()
    {
        // Add the Post to Parse
        ParseObject post = new ParseObject("Post");

        //Set ACL
        ParseACL postACL = new ParseACL(Generate.getPrivateUser());
        postACL.setPublicReadAccess(true);
        post.setACL(postACL);

        ParseFile file = null;
        ParseFile thumbFile = null;

        if(isVideo){
            RandomAccessFile raf = null;
            try {
                //Open the video file
                raf = new RandomAccessFile(passedFilePath, "r");

                // Check file size in megabytes
                if((raf.length()/1024/1024) > 9)
                {
                    Toast.makeText(this, "YOUR FILE IS TOO LARGE TO SHARE TO GENERATE. WE ARE WORKING ON THIS ISSUE.", Toast.LENGTH_SHORT).show();
                    sharingProcessCallback(false);
                    return;
                }

                //Declare Byte Array to Store File
                byte[] videoBytes = new byte[(int) raf.length()];

                //Read Video to Byte Array
                raf.read(videoBytes);

                //Create Video File for Parse
                file = new ParseFile("AWESOME_VIDEO.mp4", videoBytes);

                //Create Thumbnail
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(passedFilePath,
                        MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                // A video with no frame to decode fails like an unreadable file.
                if (thumbnail == null) throw new IOException("No frame for the thumbnail");

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value of 0.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();

                //Create Video Thumbnail File for Parse
                thumbFile = new ParseFile("VIDEO_THUMB.png",
                        bitmapdata);

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                failedNetworks.add("generate");
                sharingProcessCallback(false);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
                failedNetworks.add("generate");
                sharingProcessCallback(false);
                return;
            } finally {
                // Runs on every path, including the early returns, so the file handle is closed.
                try {
                    if (raf != null) raf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }else{
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // As with the thumbnail, PNG ignores the quality value, here 80.
            passedImage.compress(Bitmap.CompressFormat.PNG, 80, stream);
            byte[] image = stream.toByteArray();

            // Create the ParseFile
            file = new ParseFile("AWESOME_IMAGE.png", image);
        }

        //Get the lat, long of the Location.
        float lat = locationListener.getCurrentLatitude();
        float lon = locationListener.getCurrentLongitude();

        ParseGeoPoint point = new ParseGeoPoint(lat, lon);

        // Create object on Parse
        post.put("imageFile", file);
        // An image post reuses its full image file as the thumbnail, while a video uses the
        // generated PNG frame.
        post.put("thumbnail", isVideo ? thumbFile : file);
        post.put("extension", isVideo ? "MP4" : "PNG");
        post.put("imageCaption", shareCaption.getText().toString());
        post.put("publicUser", Generate.getPublicUser());
        post.put("version", version);
        post.put("platform", "android");
        post.put("location",point);

        post.saveInBackground(new SaveCallback()
        {
            public void done(ParseException e)
            {
                // Runs after the background save, and records the outcome for Parse in either
                // case.
                if (e == null)
                {
                    successfulNetworks.add("generate");
                    sharingProcessCallback(true);
                }
                else
                {
                    Log.d(TAG, "Parse Sharing Error: " + e.getCode() + "  /  "
                            + e.getMessage());
                    Toast.makeText(getApplicationContext(), R.string.sharing_parse_error,
                            Toast.LENGTH_SHORT).show();
                    failedNetworks.add("generate");
                    sharingProcessCallback(false);
                }
            }
        });
    }

    /**
     * If there is no user or no Facebook link, it first links with read permissions and posts only
     * after the link succeeds. The login result comes back through onActivityResult.
     */
    private void uploadMediaToFacebook(){
        final ParseUser currentUser = ParseUser.getCurrentUser();

        //Check whether the user is already linked to facebook
        if(currentUser == null || !ParseFacebookUtils.isLinked(currentUser)){
            List<String> permissions = Arrays.asList("user_about_me",
                    "email",
                    "user_likes");
            ParseFacebookUtils.link(currentUser, permissions, this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        if(ParseFacebookUtils.isLinked(currentUser)) {
                            postImageToFacebook();
                        }else{
                            Log.d(TAG, "Facebook Linking Failed");
                            failedNetworks.add("facebook");
                            sharingProcessCallback(false);
                        }
                    } else {
                        ex.printStackTrace();
                        failedNetworks.add("facebook");
                        Log.d(TAG, "Facebook Error: " + ex.getCode() + " : " + ex.getMessage());
                        sharingProcessCallback(false);
                        Toast.makeText(getApplicationContext(), R.string.sharing_facebook_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            postImageToFacebook();
        }
    }


    public void postImageToFacebook(){
        // Uploads only once publish_actions is granted. Otherwise it asks for that permission
        // instead, and this share counts Facebook as failed; a later share can upload.
        if(checkFacebookPermissions()){

            // Uploads the decoded bitmap with the linked Facebook session. The callback records
            // the outcome and reports it to the share counter.
            Request uploadRequest = Request.newUploadPhotoRequest(ParseFacebookUtils.getSession(), passedImage, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        Log.d(TAG, "Facebook Error: " + response.getError().getErrorMessage());
                        failedNetworks.add("facebook");
                        sharingProcessCallback(false);
                        Toast.makeText(getApplicationContext(), R.string.sharing_facebook_error,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    successfulNetworks.add("facebook");
                    sharingProcessCallback(true);
                    Toast.makeText(SharingActivity.this, "PHOTO UPLOADED TO FACEBOOK", Toast.LENGTH_LONG).show();
                }
            });
            uploadRequest.executeAsync();
        }else{
            requestPermissions();
            failedNetworks.add("facebook");
            sharingProcessCallback(false);
        }
    }

    /**
     * Returns false when there is no session, so postImageToFacebook then asks for permission
     * instead of uploading.
     */
    public boolean checkFacebookPermissions(){
        Session s = ParseFacebookUtils.getSession();
        boolean ok = false;
        if (s != null) {
            Log.d(TAG, "Permissions are: "+s.getPermissions().toString());
            ok = s.isPermissionGranted("publish_actions");
        }
        return ok;
    }

    /**
     * Asks the current session for PERMISSIONS, and does nothing when there is no session.
     */
    public void requestPermissions() {
        Session s = ParseFacebookUtils.getSession();
        if (s != null)
            ParseFacebookUtils.getSession()
                    .requestNewPublishPermissions(
                            new Session.NewPermissionsRequest(this, PERMISSIONS));
    }

    /**
     * Same pattern as Facebook: link the current user to Twitter if needed, then start
     * TwitterUploadTask with the caption as it reads at that moment. A link failure records
     * "twitter" as failed.
     */
    private void uploadMediaToTwitter(){
        if (!ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseTwitterUtils.link(ParseUser.getCurrentUser(), this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        if(ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())){
                            new TwitterUploadTask(passedImage, shareCaption.getText().toString()).execute("");
                        }else{
                            Log.d(TAG, "Twitter Linking Failed");
                            failedNetworks.add("twitter");
                            sharingProcessCallback(false);
                        }
                    } else{
                        ex.printStackTrace();
                        Log.d(TAG, "Twitter Error: " + ex.getCode() + " : " + ex.getMessage());
                        failedNetworks.add("twitter");
                        sharingProcessCallback(false);
                        Toast.makeText(getApplicationContext(), R.string.sharing_twitter_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else{
            new TwitterUploadTask(passedImage, shareCaption.getText().toString()).execute("");
        }
    }
    /**
     * Hands the original file and caption to the Instagram app through ACTION_SEND restricted to
     * its package. Nothing is added to the lists or the counter, and a missing app only shows a
     * toast.
     */
    private void uploadMediaToInstagram(){
        if(isInstagramInstalled()){
            Intent ig = new Intent(Intent.ACTION_SEND);
            String type;
            if(isImage){
                type = "image/*";
            }else{
                type = "video/*";
            }
            ig.setType(type);
            File media = new File(passedFilePath);
            Uri uri = Uri.fromFile(media);
            ig.putExtra(Intent.EXTRA_STREAM, uri);
            ig.putExtra(android.content.Intent.EXTRA_TEXT, shareCaption.getText().toString());
            ig.setPackage("com.instagram.android");

            startActivityForResult(ig, 1);
        }else{
            Toast.makeText(this, "PLEASE INSTALL INSTAGRAM", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isInstagramInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // Throws NameNotFoundException when the package is absent, and the catch turns that
            // into false.
            pm.getApplicationInfo("com.instagram.android", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Writes into the custom action bar view instead of the system title. It therefore needs
     * setCustomView to have run first, as it does in onCreate.
     */
    public void setTitle(CharSequence title) {
        LetterSpacingTextView titleTextView = (LetterSpacingTextView) findViewById(R.id.title);
        titleTextView.setLetterSpacing(3.0f);
        titleTextView.setTypeface(Generate.bariol);
        titleTextView.setText(title);
    }

    /**
     * Posts the caption as "status" and the image as "media" to update_with_media. The image is
     * read from passedImage when the task is built. Only a 200 answer counts as uploaded.
     */
    private class TwitterUploadTask extends AsyncTask<String, Void, String> {
        private Bitmap image = passedImage;
        private String message;
        private boolean uploaded = false;

        public TwitterUploadTask(Bitmap bitmap, String text){
            message = text;
        }

        protected String doInBackground(String... params)
        {
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(
                    "https://api.twitter.com/1.1/statuses/update_with_media.json");
            //convert Bitmap to byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality value of 30, so the full bitmap is sent losslessly.
            image.compress(Bitmap.CompressFormat.PNG, 30, baos);
            byte[] myTwitterByteArray = baos.toByteArray();
            //convert byte array to InputStream
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    myTwitterByteArray);
            try
            {
                MultipartEntity entity = new MultipartEntity();
                StringBody s = new StringBody(message);
                entity.addPart("status", s);
                entity.addPart("media", new InputStreamBody(bais, "Image"));
                request.setEntity(entity);

                // Adds the OAuth signature of the linked Twitter account before the request is
                // sent.
                ParseTwitterUtils.getTwitter().signRequest(request);
                HttpResponse response = httpclient.execute(request);
                HttpEntity httpentity = response.getEntity();
                result = EntityUtils.toString(httpentity);
                // Any status other than 200, or an exception before this line, leaves uploaded
                // false.
                uploaded = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                Log.d("statuses/update_with_media", result);
            } catch (ClientProtocolException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally {
                // Releases the client's connections on every path, including exceptions.
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        /**
         * Runs on the main thread, so the network lists, the counter and the toasts are only
         * touched there.
         */
        public void onPostExecute(String result) {
            if (!uploaded) {
                failedNetworks.add("twitter");
                sharingProcessCallback(false);
                Toast.makeText(getApplicationContext(), R.string.sharing_twitter_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            successfulNetworks.add("twitter");
            sharingProcessCallback(true);
            Toast.makeText(SharingActivity.this, "PHOTO UPLOADED TO TWITTER", Toast.LENGTH_LONG).show();
        }
    }
}
