/*
 * Hosts the app's main screens under a custom action bar. onCreate sets the layout and title bar
 * and identifies the analytics people profile with the current distinct id; onDestroy flushes
 * queued events. Once the menu exists, onOptionsItemSelected is called for the feed item, so the
 * feed is the first screen shown. Each later item swaps a new fragment into fragment_container,
 * except the toy item, which starts a separate activity. enableItem works by menu position, so the
 * item order in actionbar_actions must match the indexes used here.
 */
package co.lanlero.generate.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.helperclasses.LetterSpacingTextView;
import co.lanlero.generate.toy.ToyActivity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Hosts the main screens and switches between their fragments from the action bar.
 */
public class NavigationActivity extends Activity {
    private static final String TAG = "GENERATE_NAVIGATION";
    /**
     * Saved in onCreateOptionsMenu. enableItem reads it, so no item that highlights may be handled
     * before the menu has been created.
     */
    private Menu menu;
    MixpanelAPI mixpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_layout);

        // Setup the action bar display
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.abs_layout);

        // initialize the mixpanel instance
        mixpanel = Generate.mixpanel;

        // set up mixpanel people
        MixpanelAPI.People mixpanelPeople = mixpanel.getPeople();
        // Ties people-profile updates to the same distinct id that the tracked events use.
        mixpanelPeople.identify(mixpanel.getDistinctId());
    }

    @Override
    protected void onDestroy() {
        // Sends any queued analytics events before the activity is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_actions, menu);
        this.menu = menu;

        if (Generate.isPro) {
            Log.d("GENERATE", "PUT A PRO ICON HERE!!");
        }
        MenuItem feed = menu.findItem(R.id.action_feed);
        // Selecting the feed item by hand shows the feed on first launch. It runs after menu is
        // stored, which enableItem needs.
        onOptionsItemSelected(feed);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Description: show the screen for the selected action bar item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Fragment fragment;

        switch (item.getItemId()) {

            case R.id.action_feed:
                fragment = new FeedFragment();
                Log.d(TAG, "ACTION - FEED");
                this.setTitle(item.getTitle());
                // The indexes passed to enableItem are menu positions: 0, 1, 3 and 4 for feed,
                // activity, profile and store. Position 2 is never dimmed by enableItem.
                enableItem(0);
                break;

            case R.id.action_activity:
                Log.d(TAG, "ACTION - ACTIVITY");
                this.setTitle(item.getTitle());
                fragment = new ActivityFragment();
                enableItem(1);
                break;

            case R.id.action_toy:
                Log.d(TAG, "ACTION - TOY");

                Intent toyIntent = new Intent(this, ToyActivity.class);
                this.startActivity(toyIntent);
                // The toy screen is a separate activity, so no fragment is swapped and the current
                // title and highlight stay as they are.
                return true;

            case R.id.action_profile:
                Log.d(TAG, "ACTION - PROFILE");
                this.setTitle(item.getTitle());
                fragment = new ProfileFragment();
                enableItem(3);
                break;

            case R.id.action_store:
                Log.d(TAG, "ACTION - STORE");
                enableItem(4);
                this.setTitle(item.getTitle());
                fragment = new StoreFragment();
                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        // Insert the fragment by replacing any existing fragment
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment is in the container, and the item title becomes the
        // new fragment's tag. The transaction is not added to the back stack, so Back does not
        // return to the previous screen.
        ft.replace(R.id.fragment_container, fragment, item.getTitle().toString());
        ft.commit();

        return true;
    }

    // dims every menu icon except the toy item, then highlights the selected one
    private void enableItem(int item) {

        // Example: with five items and position 3 selected, positions 0, 1, 3 and 4 drop to alpha
        // 100 and 3 is then raised to 255. Position 2 keeps whatever alpha it already had.
        for (int i = 0; i < menu.size(); i++) {

            if (i != 2) {
                menu.getItem(i).getIcon().setAlpha(100);
            }
        }

        menu.getItem(item).getIcon().setAlpha(255);
    }

    /**
     * Description: Set the title of the action bar.
     */
    public void setTitle(CharSequence title) {

        // Overrides the activity's setTitle, so every title change, including the calls in
        // onOptionsItemSelected, goes to the custom bar's text view. abs_layout must already be
        // set as the custom view, or findViewById finds no title.
        LetterSpacingTextView titleTextView = (LetterSpacingTextView) findViewById(R.id.title);
        titleTextView.setLetterSpacing(3.0f);
        titleTextView.setTypeface(Generate.bariol);
        titleTextView.setText(title);
    }

}
