/*
 * Shows the signed-in user's profile: a login/signup panel when there is no user, or else the
 * username, a post count and a list of that user's "Post" objects loaded from Parse. refreshUI
 * does the central work and runs when the view is created, on every resume, on pull-to-refresh and
 * after logout. It copies the app-wide private user from Generate into currentUser, which
 * prepareQueryDatabase then reads to filter posts by username. The list uses a FeedListAdapter
 * whose query factory builds a new query for each load, and a scroll listener stops a row's video
 * once the top visible row has moved far enough from the list's top edge.
 */
package co.lanlero.generate.nav;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

public class ProfileFragment extends Fragment {

	private static final String TAG = "GENERATE_PROFILE";
	private ImageButton loginButton;
	private ImageButton signupButton;
	private ImageButton settingsButton;
	private TextView usernameLabel;
	private TextView statsNumber;
	private TextView statsLabel;
	private SwipeRefreshLayout swipeLayout;
	private View rootView;
	private ListView postsView;
	/**
	 * Null while nobody is signed in; prepareQueryDatabase dereferences it, so it must only be
	 * called after refreshUI has found a user.
	 */
	private ParseUser currentUser = null;
	/**
	 * Both the adapter and its factory are replaced on every full reload, so a reference to an
	 * older adapter stops reflecting the list.
	 */
	private ParseQueryAdapter<ParseObject> posts;
	private ParseQueryAdapter.QueryFactory<ParseObject> factory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.profile_layout, container, false);
		// refreshUI overwrites currentUser again before anything reads it, so this early read does
		// not decide what is shown.
		if (ParseUser.getCurrentUser() != null) {
			currentUser = Generate.getPrivateUser();
		}

		signupButton = (ImageButton) rootView.findViewById(R.id.signup_btn);
		signupButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.SIGNUP");
				startActivity(i);
			}
		});

		loginButton = (ImageButton) rootView.findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.LOGIN");
				startActivity(i);
			}
		});

		settingsButton = (ImageButton) rootView
				.findViewById(R.id.profile_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmLogout();
			}
		});

		usernameLabel = (TextView) rootView.findViewById(R.id.profile_username);
		usernameLabel.setTypeface(Generate.bariol);

		statsNumber = (TextView) rootView
				.findViewById(R.id.profile_stats_number);
		statsNumber.setTypeface(Generate.bariol_bold);

		statsLabel = (TextView) rootView.findViewById(R.id.profile_stats_label);
		statsLabel.setTypeface(Generate.bariol);

		swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.profile_swipe_container);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					public void onRefresh() {
						refreshUI();
						// The spinner is cleared after a fixed 5000 ms, not when the queries
						// finish, so it shows for five seconds whether loading is faster or
						// slower.
						new Handler().postDelayed(new Runnable() {

							public void run() {
								swipeLayout.setRefreshing(false);
							}
						}, 5000);
					}

				});
		swipeLayout.setColorSchemeResources(R.color.refresh_one,
				R.color.refresh_two, R.color.refresh_three,
				R.color.refresh_four);

		postsView = (ListView) rootView.findViewById(R.id.profile_posts_view);
		LinearLayout emptyLayout = (LinearLayout) rootView
				.findViewById(android.R.id.empty);
		// ListView shows this layout whenever the adapter reports zero items.
		postsView.setEmptyView(emptyLayout);

		// Runs only after every view field above is bound, because refreshUI writes to
		// usernameLabel, statsNumber and postsView.
		refreshUI();

		return rootView;
	}

	/**
	 * On-screen positions come from the list's existing children, and others get a freshly built
	 * view from the adapter with no view to recycle. Example: first visible 10 with 4 children
	 * covers 10 to 13, so pos 12 gives child index 2 and pos 15 goes to the adapter.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the user each time the fragment returns, so coming back from the login or
		// signup activity shows the new state.
		refreshUI();
	}

	public void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setTitle("LOGOUT ?").setItems(new String[] { "LOGOUT",
				"CANCEL" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is the "LOGOUT" item; "CANCEL" (1) or dismissing the dialog does
				// nothing.
				if (which == 0)
					logoutUser();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void logoutUser() {
		Toast.makeText(getActivity(), "Logged Out", Toast.LENGTH_SHORT).show();
		ParseUser.getCurrentUser();
		ParseUser.logOut();
		// Stores whatever Parse reports as current after logout into the shared private user, so
		// refreshUI reads the post-logout state from Generate.
		Generate.setPrivateUser(ParseUser.getCurrentUser());
		this.currentUser = Generate.getPrivateUser();
		refreshUI();

	}

	private void refreshUI() {
		// Read fresh each time because the shared user may have been changed by other screens
		// since the last refresh.
		currentUser = Generate.getPrivateUser();
		if (currentUser != null) {
			rootView.findViewById(R.id.profile_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.profile_login).setVisibility(View.GONE);
			refreshFeedWithFilter(true);
			usernameLabel.setText(currentUser.getUsername());
			prepareQueryDatabase().countInBackground(new CountCallback() {

				public void done(int count, ParseException e) {
					if (e == null) {
						// The count is shown only when the query succeeds; on error the previous
						// number stays on screen.
						statsNumber.setText(Integer.toString(count));
					}
				}
			});
		} else {
			rootView.findViewById(R.id.profile_info).setVisibility(View.GONE);
			// The empty view is hidden too, so a signed-out user sees only the login panel.
			rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
			rootView.findViewById(R.id.profile_login).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only a true argument does anything; false leaves the current adapter in place.
	 */
	private void refreshFeedWithFilter(boolean fullReload) {
		if (fullReload) {

			// The adapter calls create for every load. Inside this branch fullReload is true, so
			// every query built here uses NETWORK_ONLY.
			factory = new ParseQueryAdapter.QueryFactory<ParseObject>() {
				public ParseQuery create() {
					ParseQuery query = prepareQueryDatabase();
					if (fullReload) {
						query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
					} else {
						query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
						// Here we could set a maxAge for the cache
					}
					return query;
				}
			};
			posts = new FeedListAdapter(getActivity().getApplicationContext(),
					factory);
			postsView.setAdapter(posts);

			posts.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
				public void onLoading() {
				}

				// A failed load replaces the empty-list text and hides the login panel; a
				// successful load changes nothing here.
				public void onLoaded(List<ParseObject> objects, Exception e) {
					if (e != null) {
						((TextView) rootView
								.findViewById(R.id.empty_list_text))
								.setText("Connection Error");
						rootView.findViewById(R.id.profile_login)
								.setVisibility(View.GONE);
					}
				}
			});

			// Stop a playing video once its row has mostly scrolled off screen
			postsView
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						public void onScrollStateChanged(AbsListView view,
								int scrollState) {

						}

						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							int rowHeight = getViewByPosition(firstVisibleItem,
									postsView).getHeight();
							int topY = getViewByPosition(firstVisibleItem,
									postsView).getTop();
							// The first row counts as gone when more than half of it is above the
							// list top or its top lies below one row height. Example: rowHeight
							// 400 and topY -250 gives -250 < -200, so playback stops.
							if (topY < -(rowHeight / 2) || topY > rowHeight) {
								View container = getViewByPosition(
										firstVisibleItem, postsView);
								((ImageView) container
										.findViewById(R.id.profile_post_preloader))
										.setImageAlpha(0);
								// Acts only while the video view is not already GONE, so later
								// scroll events on the same row skip the stop and the alpha
								// resets.
								if (container.findViewById(R.id.profile_post_video)
										.getVisibility() != View.GONE) {
									container.findViewById(R.id.profile_post_video)
											.setVisibility(View.GONE);
									((VideoView) container
											.findViewById(R.id.profile_post_video))
											.stopPlayback();
									((ImageView) container
											.findViewById(R.id.profile_post_image))
											.setImageAlpha(255);
									((ImageView) container
											.findViewById(R.id.profile_post_playBtn))
											.setImageAlpha(255);
								}
							}
						}
					});
		}
	}

	private ParseQuery prepareQueryDatabase() {
		// Newest "Post" objects first, at most 1000, only the signed-in user's, and only the
		// listed keys are fetched.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
		query.orderByDescending("createdAt");
		query.setLimit(1000);
		query.whereEqualTo("userName", currentUser.getUsername());
		query.selectKeys(Arrays.asList("imageFile", "thumbnail", "userName",
				"imageCaption", "extension", "platform"));
		return query;
	}

	/**
	 * Fetches the single newest post from the network and rebuilds the feed only when its objectId
	 * differs from the adapter's first item. Both lists must be non-empty before the comparison
	 * happens.
	 */
	private void refreshIfNeeded() {
		ParseQuery<ParseObject> query = prepareQueryDatabase();
		query.setLimit(1);
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> lastPosts, ParseException e) {
				if (lastPosts.size() > 0 && posts.getCount() > 0) {
					if (!lastPosts.get(0).getObjectId().equals(posts
							.getItem(0).getObjectId())) {
						// Refresh the UI
						refreshFeedWithFilter(true);
					}
				}
			}
		});
	}
}
