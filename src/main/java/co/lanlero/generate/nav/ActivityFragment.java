/*
 * Shows the signed-in user's own image posts, newest first, with a swipe-to-refresh list and
 * buttons for email contact and an external page. onCreateView wires the views and gives the list
 * a placeholder adapter of ten rows. It then reads the signed-in user into currentUser and, if
 * there is one, calls refreshFeedWithFilter(true). That call builds a QueryFactory over
 * prepareQueryDatabase and sets a new CustomListAdapter on the list, which runs the query and
 * binds each post to a row. Each swipe repeats the same user check and full reload.
 */
package co.lanlero.generate.nav;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Screen showing the signed-in user's own posts, with contact and page buttons. Signed out, the
 * ListView keeps StaticArrayAdapter; signed in, it gets posts, the Parse-backed adapter.
 */
public class ActivityFragment extends Fragment {

    private ListView activityView;
    private ImageButton contactUsBtn;
    /**
     * The Parse-backed adapter currently on the list. It is null until the first full reload, and
     * each later reload replaces it with a new one rather than reusing it.
     */
    private ParseQueryAdapter<ParseObject> posts;
    /**
     * Query factory from the latest full reload; the adapter calls its create() to build the query
     * it runs.
     */
    private ParseQueryAdapter.QueryFactory<ParseObject> factory;
    /**
     * The user whose posts are listed. prepareQueryDatabase filters on this user's name, so it
     * must be non-null before any query is built.
     */
    private ParseUser currentUser;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    private ImageButton facebookLikeBtn;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_layout, container, false);

        // initialize the swipe gesture listener
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_swipe_container);
        // A swipe reloads only if a user was set at creation. The spinner is cleared after a fixed
        // 5000 ms, whether or not the load has finished or even started.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshIfLoggedIn();
                // The Handler is created on the main thread inside the refresh callback, so the
                // delayed reset also runs there.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });
        swipeLayout.setColorSchemeResources(
                R.color.refresh_one,
                R.color.refresh_two,
                R.color.refresh_three,
                R.color.refresh_four);

        // initialize the activity feed
        activityView = (ListView) rootView.findViewById(R.id.activity_posts_view);

        // initialize the contact us button
        contactUsBtn = (ImageButton) rootView.findViewById(R.id.contact_us_btn);
        contactUsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEmail();
            }
        });

        // initialize the facebook like button
        facebookLikeBtn = (ImageButton) rootView.findViewById(R.id.fb_like_btn);
        facebookLikeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFacebook();
            }
        });

        // Ten null entries give the placeholder adapter ten rows. Its getView ignores the values
        // and inflates a blank post row for each one.
        String[] values = new String[10];
        StaticArrayAdapter adapter = new StaticArrayAdapter(getActivity().getApplicationContext(), values);

        activityView.setAdapter(adapter);

        // Read only once, here. Later swipes test this same value, so a sign-in or sign-out after
        // the view is built is not seen until the view is rebuilt.
        currentUser = Generate.getPrivateUser();
        refreshIfLoggedIn();

        return rootView;
    }

    /**
     * Guards prepareQueryDatabase, which calls currentUser.getUsername(). With no user, no query
     * runs and the placeholder adapter stays on the list.
     */
    private void refreshIfLoggedIn() {

        if (currentUser != null) {

           refreshFeedWithFilter(true);

        }

    }

    /**
     * Only a true argument does anything, and both calls here pass true. Because the factory is
     * built only in that branch, its create() always picks NETWORK_ONLY, so each reload goes to
     * the server rather than the local cache.
     */
    private void refreshFeedWithFilter(final boolean fullReload) {

        if(fullReload) {

            factory = new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery create() {

                    ParseQuery query = prepareQueryDatabase();

                    if (fullReload) {
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                    }
                    else {
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                    }
                    return query;
                }
            };

            // Each full reload replaces posts with a new adapter bound to the application context,
            // and hands it to the list.
            posts = new CustomListAdapter(getActivity().getApplicationContext(), factory);
            activityView.setAdapter(posts);

        }

    }

    /**
     * Builds the shared query: Post rows by this user with extension PNG, newest first. When
     * Generate.debug is false, only rows whose forCurated is YES are included. Example: outside
     * debug, a user's PNG post without the YES flag does not appear in this list.
     */
    private ParseQuery prepareQueryDatabase() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        query.orderByDescending("createdAt");
        query.whereEqualTo("extension", "PNG");
        if(!Generate.debug) {
            query.whereEqualTo("forCurated", "YES");
        }
        query.whereEqualTo("userName", currentUser.getUsername());
        // Only these three fields are fetched, and they are the ones CustomListAdapter reads
        // besides the creation date.
        query.selectKeys(Arrays.asList("imageFile", "userName", "imageCaption"));

        return query;
    }

    /**
     * Fetches just the newest matching post from the network and forces a full reload when its id
     * differs from the list's first row. An empty result or an empty list leaves the rows as they
     * are. Example: if the list starts with post A and the server's newest is B, the feed is
     * rebuilt.
     */
    private void refreshIfNeeded() {

        //check for new posts
        ParseQuery<ParseObject> query = prepareQueryDatabase();
        query.setLimit(1);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> lastPosts, ParseException e) {
                // The check needs posts to be non-null, so it runs only after a full reload has
                // set an adapter.
                if (lastPosts.size() > 0
                        && posts.getCount() > 0
                        && !lastPosts.get(0).getObjectId().equals(posts.getItem(0).getObjectId())) {

                    //Force a full refresh
                    refreshFeedWithFilter(true);
                    return;
                }
            }
        });
    }

    /**
     * Binds a post row: caption and user name in the app typeface, relative time and the post's
     * image, with a placeholder until it loads.
     */
    private class CustomListAdapter extends ParseQueryAdapter<ParseObject> {

        public CustomListAdapter(Context context, QueryFactory<ParseObject> queryFactory) {
            super(context, queryFactory);
        }

        /**
         * ParseQueryAdapter calls this for each post, possibly with a recycled view. Every text,
         * typeface and image is therefore set again on each call, so nothing from the previous
         * post remains.
         */
        public View getItemView(ParseObject post, View view, ViewGroup parent) {

            if (view == null) {
                view = View.inflate(getContext(), R.layout.activity_post, null);
            }

            // Setup notification text
            TextView notification = (TextView) view.findViewById(R.id.activity_notification);
            notification.setText(post.getString("imageCaption"));
            notification.setTypeface(Generate.bariol);

            // Setup username
            TextView username = (TextView) view.findViewById(R.id.activity_username);
            username.setText(post.getString("userName"));
            username.setTypeface(Generate.bariol);

            // Setup Time ago
            TextView timeago = (TextView) view.findViewById(R.id.activity_timeago);
            Date createdAtDate = post.getCreatedAt();
            // MINUTE_IN_MILLIS gives one-minute resolution, so a post 90 seconds old reads as
            // 1 min. ago in the abbreviated form.
            CharSequence createdAt = DateUtils.getRelativeTimeSpanString(createdAtDate.getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            timeago.setText(createdAt);

            // Setup user image
            ParseImageView image = (ParseImageView) view.findViewById(R.id.activity_userthumb);
            // The placeholder shows in the thumbnail until loadInBackground has fetched and
            // decoded the post's imageFile.
            image.setPlaceholder(getResources().getDrawable(R.drawable.feed_profile_active));
            image.setParseFile(post.getParseFile("imageFile"));
            image.loadInBackground();

            return view;
        }
    }

    /**
     * Opens a chooser for a send intent with the recipient and subject already filled in and an
     * empty body, so the user picks which app sends it.
     */
    private void openEmail() {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        String[] emailRecipient = {"contact@app.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailRecipient);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hey Generate Team");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Opens the page in the native app when that package is installed, otherwise in a browser.
     * getPackageInfo throws when the package is missing, and the catch then builds the web intent
     * instead.
     */
    private void openFacebook() {

        Intent fbIntent = null;
        try {
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        }
        catch(Exception e) {
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
        }

        startActivity(fbIntent);

    }

    /**
     * Placeholder adapter used while no user is signed in. Every row is an unbound post layout,
     * and the string values are never drawn.
     */
    public class StaticArrayAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final String[] values;

        public StaticArrayAdapter(Context context, String[] values) {
            super(context, R.layout.activity_layout, values);
            this.context = context;
            this.values = values;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so each call inflates a new row instead of recycling one.
            View rowView = inflater.inflate(R.layout.activity_post, parent, false);
            return rowView;
        }
    }
}
