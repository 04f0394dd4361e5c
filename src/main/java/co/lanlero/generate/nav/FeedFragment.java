/*
 * Shows the public feed of posts, newest first, with swipe-to-refresh, an empty-state view and a
 * one-off gallery tooltip. onCreateView wires the views and calls refreshFeedWithFilter(true),
 * which sets a new FeedListAdapter on the list. It also sets a scroll listener that stops a video
 * once its top row has mostly left the screen. A swipe calls refreshIfNeeded, which fetches only
 * the newest post and rebuilds the adapter when that post differs from the first row shown. The
 * posts field is the state both paths share: the reload replaces it and the check compares against
 * it.
 */
package co.lanlero.generate.nav;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.TooltipManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.Arrays;
import java.util.List;

public class FeedFragment extends Fragment {

    private ListView postsView;
    /**
     * The adapter currently on the list. It is replaced on every full reload, and refreshIfNeeded
     * reads its first row to detect new posts.
     */
    private ParseQueryAdapter<ParseObject> posts;
    private ParseQueryAdapter.QueryFactory<ParseObject> factory;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.feed_layout, container, false);

        // Refresh the latest posts
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.feed_swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs only the newest-post check, and a full reload follows only when a
                // newer post exists or the feed is empty. The spinner is cleared after a fixed
                // 5000 ms either way.
                refreshIfNeeded();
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

        // Initialize the feed with posts
        postsView = (ListView) rootView.findViewById(R.id.feed_posts_view);

        LinearLayout emptyLayout = (LinearLayout) rootView.findViewById(android.R.id.empty);
        // The list shows this layout whenever the adapter has no rows. refreshIfNeeded writes its
        // connection-error text into this same layout.
        postsView.setEmptyView(emptyLayout);

        refreshFeedWithFilter(true);

        // show gallery tooltip

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        ((Generate)getActivity().getApplication()).tooltipManager.showTooltip("enter_gallery", new Point(width/2, height-100), TooltipManager.BOTTOM_CENTER, false, getActivity());
        return rootView;
    }

    private void refreshFeedWithFilter(final boolean fullReload) {
        if(fullReload) {
            // With fullReload true, the factory always chooses NETWORK_ONLY, so each rebuilt
            // adapter loads fresh rows from the server.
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

            posts = new FeedListAdapter(getActivity().getApplicationContext(), factory);

            postsView.setAdapter(posts);

            // A new listener is set with each new adapter. It acts only on the first visible row,
            // which is the row whose video it may stop.
            postsView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    int rowHeight;
                    int onScreen;

                    // For a visible position, getViewByPosition returns the live child. Height and
                    // top are therefore that row's current values, and top goes negative as the
                    // row scrolls up past the list's edge.
                    rowHeight = getViewByPosition(firstVisibleItem, postsView).getHeight();
                    onScreen = getViewByPosition(firstVisibleItem, postsView).getTop();

                    // stop the video once its row has mostly scrolled out of view
                    if ((onScreen < -rowHeight / 2) || (onScreen > rowHeight)) {

                            // Example: for a 600 px row, this block runs once its top is above
                            // -300, that is, with more than half the row hidden above the list.
                            View container = getViewByPosition(firstVisibleItem, postsView);
                            VideoView video = (VideoView) container.findViewById(R.id.profile_post_video);
                            ImageView preloader = (ImageView) container.findViewById(R.id.profile_post_preloader);

                            // The spinner is hidden each time this block runs, even when no video
                            // was showing.
                            preloader.setImageAlpha(0);

                            // Once the video is GONE, later scroll events for the same row skip
                            // the stop and the alpha restore, so these happen once per played
                            // video.
                            if(video.getVisibility() != View.GONE) {

                                video.setVisibility(View.GONE);
                                video.stopPlayback();

                                ImageView image = (ImageView) container.findViewById(R.id.profile_post_image);
                                ImageView play = (ImageView) container.findViewById(R.id.profile_post_playBtn);

                                image.setImageAlpha(255);
                                play.setImageAlpha(255);
                            }
                        }
                    }
            });

        }
    }

    /**
     * Maps an adapter position to a view. A visible position returns the live child at pos minus
     * the first visible position; for example, position 7 with 5 first visible gives child 2. Any
     * other position asks the adapter to build a new, detached row.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * All Post rows, newest first, limited to curated ones unless Generate.debug is set. The keys
     * selected are those FeedListAdapter reads, including extension and platform, which decide
     * whether a row offers video.
     */
    private ParseQuery prepareQueryDatabase() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        query.orderByDescending("createdAt");
        if(!Generate.debug) {
            query.whereEqualTo("forCurated", "YES");
        }

        query.selectKeys(Arrays.asList("imageFile", "thumbnail", "userName", "imageCaption", "extension", "platform"));

        return query;
    }

    /**
     * Fetches one post with the same filters from the network only, so its id is the newest on the
     * server. That id is compared with the first row. Example: the rows start with post A and the
     * server returns B, so the feed is reloaded; an empty feed is reloaded as soon as any post
     * exists.
     */
    private void refreshIfNeeded() {

        //check for new posts
        ParseQuery<ParseObject> query = prepareQueryDatabase();
        query.setLimit(1);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> lastPosts, ParseException e) {
                // On a query error only the empty_list_text changes; the current rows stay. A
                // fragment that has left the screen by then has no activity to reload with.
                if (e != null) {
                    TextView emptyText = (TextView) rootView.findViewById(R.id.empty_list_text);
                    emptyText.setText("Connection Error");
                }
                else if (isAdded() && lastPosts.size() > 0
                        && (posts.getCount() == 0
                        || !lastPosts.get(0).getObjectId().equals(posts.getItem(0).getObjectId()))) {

                    //Force a full refresh
                    refreshFeedWithFilter(true);
                    return;
                }
            }
        });
    }

}
