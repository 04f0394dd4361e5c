/*
 * Lists "Product" objects from Parse that are marked active for "android", and shows login and
 * signup buttons plus a welcome panel that is hidden when a public user exists. A first-run
 * tooltip is placed near the screen's bottom-right corner. CustomListAdapter draws each product
 * row and drives its buy button. A signed-out user gets a "Please Login" toast. For a signed-in
 * user, a free product's id is appended to the public user's "purchases" array, and then the
 * private user is saved. The publicUser field is read once when the view is created and is shared
 * by every row for these checks.
 */
package co.lanlero.generate.nav;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.TooltipManager;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class StoreFragment extends Fragment {

	private ImageButton loginButton;
	private ImageButton signupButton;
	private View rootView;
	private ListView postsView;
	/**
	 * Read once in onCreateView, so later changes to the app's public user are not seen until the
	 * view is recreated.
	 */
	ParseObject publicUser;

	private ParseQueryAdapter<ParseObject> posts;
	private ParseQueryAdapter.QueryFactory<ParseObject> factory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.store_fragment, container, false);

		postsView = (ListView) rootView.findViewById(R.id.feed_posts_view);
		LinearLayout emptyLayout = (LinearLayout) rootView
				.findViewById(android.R.id.empty);
		postsView.setEmptyView(emptyLayout);

		publicUser = Generate.getPublicUser();
		refreshFeedWithFilter(true);

		// The screen size in pixels places the tooltip 20 px left of and 100 px above the
		// bottom-right corner; on a 1080x1920 screen that is (1060, 1820).
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
		signupButton = (ImageButton) rootView.findViewById(R.id.signup_btn);
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent i = new Intent("android.intent.action.SIGNUP");
				startActivity(i);
			}
		});
		
		loginButton = (ImageButton) rootView.findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent i = new Intent("android.intent.action.LOGIN");
				startActivity(i);
			}
		});
		
		if (publicUser != null) {
			rootView.findViewById(R.id.store_welcome).setVisibility(View.GONE);
		}

		((Generate) getActivity().getApplication()).tooltipManager
				.showTooltip("enter_store", new Point(width - 20, height - 100)
						, TooltipManager.BOTTOM_RIGHT, true,
						getActivity());
		return rootView;
	}

	/**
	 * Same pattern as the profile feed: a new adapter and factory on each full reload, with
	 * NETWORK_ONLY queries because fullReload is true inside the branch.
	 */
	private void refreshFeedWithFilter(boolean fullReload) {
		if (fullReload) {
			factory = new ParseQueryAdapter.QueryFactory<ParseObject>() {
				public ParseQuery<ParseObject> create() {
					ParseQuery<ParseObject> query = prepareQueryDatabase();
					if (fullReload) {
						query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
					} else {
						query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
					}
					return query;
				}
			};
			posts = new CustomListAdapter(getActivity().getApplicationContext(),
					factory);
			postsView.setAdapter(posts);

			posts.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {

				// This parameter shadows the adapter field of the same name.
				public void onLoaded(List<ParseObject> posts, Exception e) {
					if (e != null)
						((TextView) rootView
								.findViewById(R.id.empty_list_text))
								.setText("Connection Error");
				}

				public void onLoading() {
				}
			});
		}
	}

	private ParseQuery<ParseObject> prepareQueryDatabase() {
		// Highest priority first; only rows whose "active" value equals "android" are returned,
		// and no explicit limit is set.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Product");
		query.orderByDescending("priority");
		query.selectKeys(Arrays.asList("product_id", "category", "thumbnail",
				"title", "description", "price", "active"));
		query.whereEqualTo("active", "android");
		return query;
	}

	private class CustomListAdapter extends ParseQueryAdapter<ParseObject> {
		private ParseQueryAdapter<ParseObject> posts;
		private ParseQueryAdapter.QueryFactory<ParseObject> factory;
		/**
		 * Holds the button of whichever row getItemView bound most recently; addProductToPurchases
		 * relabels this button.
		 */
		Button buyBtn;

		public CustomListAdapter(Context context, QueryFactory<ParseObject> queryFactory) {
			super(context, queryFactory);
		}

		@Override
		public View getItemView(final ParseObject post, View view,
				ViewGroup parent) {
			// Recycled rows are reused as they are, so every field below is set again on each
			// call.
			if (view == null) {
				view = View.inflate(getContext(), R.layout.product, null);
			}

			TextView title = (TextView) view
					.findViewById(R.id.product_title);
			title.setTypeface(Generate.bariol);
			title.setText(post.getString("title"));

			TextView category = (TextView) view
					.findViewById(R.id.product_category);
			category.setTypeface(Generate.bariol);
			category.setText(post.getString("category"));

			TextView description = (TextView) view
					.findViewById(R.id.product_description);
			description.setTypeface(Generate.bariol);
			String descrptionText = post.getString("description");
			description.setText(descrptionText);

			buyBtn = (Button) view.findViewById(R.id.buy);
			buyBtn.setTypeface(Generate.bariol);
			// A signed-out user always sees the free label, and a tap only shows a toast.
			if (Generate.getPrivateUser() == null) {
				buyBtn.setText(getResources().getString(R.string.store_free));
				buyBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						Toast.makeText(getActivity(), "Please Login",
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				if (publicUser != null) {
					// Ownership is a substring test of product_id against the array's JSON text;
					// an owned product gets the bought label and a disabled button.
					if (publicUser.getJSONArray("purchases") != null
							&& publicUser.getJSONArray("purchases").toString()
									.contains(post.getString("product_id"))) {
						buyBtn.setText(getResources().getString(
								R.string.store_bought));
						buyBtn.setEnabled(false);
					} else {
						// Only a price of exactly "free" gets a label and click handler here.
						if (post.getString("price").equals("free")) {
							buyBtn.setText(getResources().getString(
									R.string.store_free));
							buyBtn.setOnClickListener(new View.OnClickListener() {

								public void onClick(View view) {
									addProductToPurchases(post
											.getString("product_id"));
								}
							});
						}
					}
				} else {
					Log.d("GENERATE-STORE", "No User ?!?!");
				}
			}

			ImageView image = (ImageView) view
					.findViewById(R.id.product_image);
			// The thumbnail is optional; when present, Picasso loads its URL into the row image.
			ParseFile photo = post.getParseFile("thumbnail");
			if (photo != null)
				Picasso.with(getActivity()).load(photo.getUrl()).into(image);

			return view;
		}

		/**
		 * Does nothing without a Parse session. An already-owned id only triggers a toast, but the
		 * save below still runs. ParseObject.save blocks the calling thread until it finishes. On
		 * success the adapter is told to redraw, so every row re-checks its purchases; a
		 * ParseException shows an error toast instead.
		 */
		private void addProductToPurchases(String productKey) {
			if (ParseUser.getCurrentUser() != null) {
				if (publicUser.getJSONArray("purchases") != null
						&& publicUser.getJSONArray("purchases").toString()
								.contains(productKey)) {
					Toast.makeText(getActivity(),
							"YOU ALREADY OWN THIS ITEM", Toast.LENGTH_SHORT)
							.show();
				} else {
					publicUser.add("purchases", productKey);
				}
				try {
					Generate.getPrivateUser().save();
					Toast.makeText(getActivity(), "FILTER ACTIVATED",
							Toast.LENGTH_SHORT).show();
					buyBtn.setText(getResources().getString(
							R.string.store_bought));
					this.notifyDataSetChanged();
				} catch (ParseException e) {
					Toast.makeText(getActivity(), "PURCHASE ERROR",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}
	
}
