/*
 * Binds each feed post to a row: caption, user name, relative time, a thumbnail loaded with
 * Picasso, and an inline player for video posts. The row's image, play button, spinner and
 * VideoView are reset first. The extension then decides the mode: PNG hides the play button, while
 * M4V or MP4 wires a play button whose click toggles playback. Playback works only when the post's
 * platform is android; other video posts show a short toast on click. The spinner stays up from
 * the click that starts playback until the player reports that rendering has begun. FeedFragment's
 * scroll listener works on these same child views to stop a video.
 */
package co.lanlero.generate.nav;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class FeedListAdapter extends ParseQueryAdapter<ParseObject> {

    private static String TAG = "FeedListAdapter";

    public FeedListAdapter(Context context, QueryFactory<ParseObject> queryFactory) {
        super(context, queryFactory);
    }

    /**
     * ParseQueryAdapter calls this once per post with a possibly recycled view. Texts, alphas,
     * visibilities and the thumbnail are set again on every call, because a reused row still
     * carries the previous post's state.
     */
    public View getItemView(ParseObject post, View view, ViewGroup parent) {

        if (view == null) {
            view = View.inflate(getContext(), R.layout.feed_post, null);
        }

        // Setup caption
        TextView caption = (TextView) view.findViewById(R.id.profile_post_caption);
        caption.setText(post.getString("imageCaption"));
        caption.setTypeface(Generate.bariol);

        // Setup username
        TextView username = (TextView) view.findViewById(R.id.profile_post_username);
        username.setText(post.getString("userName"));
        username.setTypeface(Generate.bariol);

        // Setup Time ago
        TextView timeago = (TextView) view.findViewById(R.id.profile_post_timeago);
        Date createdAtDate = post.getCreatedAt();
        CharSequence createdAt = DateUtils.getRelativeTimeSpanString(createdAtDate.getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        timeago.setText(createdAt);

        // Set up the post views
        final ImageView image = (ImageView) view.findViewById(R.id.profile_post_image);
        final ImageView play = (ImageView) view.findViewById(R.id.profile_post_playBtn);
        final ImageView preloader = (ImageView) view.findViewById(R.id.profile_post_preloader);
        final VideoView video = (VideoView) view.findViewById(R.id.profile_post_video);

        // Rows start without the spinner, with a full-opacity thumbnail and play button and with
        // the video surface hidden; a recycled row may come from a playing video.
        preloader.setVisibility(View.GONE);
        image.setImageAlpha(255);
        play.setImageAlpha(255);
        video.setVisibility(View.INVISIBLE);

        // Places the video surface above the window, so once it is made visible it draws over the
        // thumbnail and the other row views.
        video.setZOrderOnTop(true);



        // Setup image
        ParseFile photo = post.getParseFile("thumbnail");
        // With no thumbnail, the row shows the placeholder rather than a recycled row's image.
        if (photo != null) {

            // fit() scales the image to the ImageView's measured size, so Picasso waits until
            // layout has measured the view before loading.
            Picasso.with(getContext())
                    .load(photo.getUrl())
                    .placeholder(R.drawable.feed_placeholder)
                    .fit()
                    .into(image);
        } else {
            // Cancelling first stops an earlier request for this recycled view from replacing the
            // placeholder when it completes.
            Picasso.with(getContext()).cancelRequest(image);
            image.setImageResource(R.drawable.feed_placeholder);
        }

        // check if there is a video to play
        String extensionString = post.getString("extension");
        // equals is called directly on the extension, so every post must have that field set.
        if (extensionString.equals("PNG")) {
            play.setVisibility(View.INVISIBLE);
            video.setVisibility(View.INVISIBLE);
        }
        else if(extensionString.equals("M4V") || extensionString.equals("MP4")) {

            // Kept final so the click listener can read it. Like the extension, it must be present
            // on every video post.
            final String platform = post.getString("platform");

            // use the native MediaPlayer/VideoView to load video
            if(platform.equals("android")) {

                // load the first frame
                video.seekTo(1);
                play.setVisibility(View.VISIBLE);

                // The video streams from the URL of the post's imageFile; the thumbnail field is
                // used only for the still image.
                String parseUrl = post.getParseFile("imageFile").getUrl();
                try {

                    // Returning false marks the error as not handled, so the player's default
                    // error handling still runs after the log line.
                    video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e(TAG, "Error: " + mp + "  " + String.valueOf(what) + "  " + String.valueOf(extra));
                            return false;
                        }

                    });

                    video.setVideoPath(parseUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }




            // Of these events, only the start of rendering changes the row: it hides the spinner
            // that the play click showed.
            video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "video Info/Extra: " + what + " / " + extra);

                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                Log.d(TAG, "MEDIA_INFO_BUFFERING_START");
                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                                // video has begun to play
                                preloader.setVisibility(View.GONE);
                            break;


                    }
                    return false;

                }
            });

            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "video Loaded");
                }
            });


            // initialize the on click listener
            play.setOnClickListener(new View.OnClickListener() {


                // Each click first shows the video surface above the row, then plays or pauses
                // according to the player's current state.
                public void onClick(View v) {

                    video.setVisibility(View.VISIBLE);
                    video.setZOrderOnTop(true);

                    Log.v(TAG, "CLICK");


                   // only videos from Android can be played here
                    if(platform.equals("android")) {

                        if (video.isPlaying()) {
                            video.pause();
                            play.setImageAlpha(255);
                            // Pausing hides the spinner through its alpha only, and the thumbnail
                            // keeps the dimmed alpha set when playback started.
                            preloader.setImageAlpha(0);
                        } else {
                            video.start();
                            play.setImageAlpha(0);
                            preloader.setVisibility(View.VISIBLE);
                            preloader.setImageAlpha(255);

                            // start the preloader animations
                            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
                            preloader.startAnimation(rotation);

                            // An alpha of 50 out of 255 is about 20 percent opacity, so the
                            // thumbnail stays faintly visible behind the starting video.
                            image.setImageAlpha(50);

                        }

                    }
                    else {

                        // Video from any other platform is never given a path above, so a click
                        // only reports that it cannot play.
                        Toast.makeText(getContext(), "Unable To Play Video Codec", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }

        return view;
    }

}
