/*
 * Runs a four-page image walkthrough in a ViewPager with a circle page indicator. A tap, as
 * opposed to a swipe, advances one page. A tap on the last page calls moveToNav, which saves the
 * walked_through flag in SharedPreferences, starts the navigation activity and closes this one.
 * MyAdapter builds one ArrayFragment per position, and that fragment shows the drawable for that
 * step.
 */
package co.lanlero.generate.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.lanlero.generate.R;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class WalkthroughActivity extends FragmentActivity {

    MyAdapter adapter;
    ViewPager viewPager;
    PageIndicator mIndicator;
    private static final String TAG = "GENERATE_WALK";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_layout);
        getActionBar().hide();

        // The adapter must exist before setAdapter, and the touch listener reads its count to find
        // the last page.
        adapter = new MyAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(R.id.walkthru_view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            // Allowed drift in pixels on each axis between finger down and finger up for the
            // gesture to still count as a tap.
            private int tolerance = 50;
            private float pointX;
            private float pointY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Remember where the finger went down so ACTION_UP can measure how far it
                        // moved.
                        pointX = event.getX();
                        pointY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap (no significant movement) advances to the next page
                        boolean sameX = pointX + tolerance > event.getX() && pointX - tolerance < event.getX();
                        boolean sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();
                        // Example: down at (100,200) and up at (130,240) is within 50 on both
                        // axes, so it is a tap. Up at (160,200) is 60 off on X, so it is treated
                        // as a swipe and ignored here.
                        if(sameX && sameY){
                            // With 4 pages the last index is 3, so a tap there leaves the
                            // walkthrough.
                            if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                                moveToNav();
                            }
                            if (viewPager.getCurrentItem() < adapter.getCount()) {
                                // Advances the pager through the indicator bound to it in
                                // onCreate.
                                mIndicator.setCurrentItem(viewPager.getCurrentItem() + 1);
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the ViewPager, so swipes still page
                // normally.
                return false;
            }

        });

        // Assigned after the listener is installed. This works because the listener only runs on a
        // touch, after onCreate has returned.
        mIndicator = (CirclePageIndicator)findViewById(R.id.walkthru_indicator);
        mIndicator.setViewPager(viewPager);
    }


    /**
     * Stores walked_through and keeps the other keys in USERDETAILS, such as the tooltip list.
     * commit() writes synchronously, so the flag is stored before this activity finishes.
     */
    public void moveToNav(){
        //Update Shared Preferences
        SharedPreferences userDetails = this.getSharedPreferences("USERDETAILS", MODE_PRIVATE);
        SharedPreferences.Editor edit = userDetails.edit();
        edit.putBoolean("walked_through",true);
        edit.commit();

        //Move user to Navigation
        Intent intent = new Intent("android.intent.action.NAV");
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Serves a fixed four pages, and getCount must stay equal to the length of
     * ArrayFragment.steps.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position)
        {
            // The page position becomes the fragment's index into steps.
            return ArrayFragment.newInstance(position);
        }
    }

    public static class ArrayFragment extends Fragment
    {
        int mNum;
        /**
         * Indexed by page position: position 0 shows step_1 and position 3 shows step_4.
         */
        int[] steps = { R.drawable.step_1,
                        R.drawable.step_2,
                        R.drawable.step_3,
                        R.drawable.step_4 };


        /**
         * The position goes into the arguments Bundle so it is still available when the system
         * recreates the fragment.
         */
        static ArrayFragment newInstance(int num)
        {
            ArrayFragment f = new ArrayFragment();
            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        // Get number
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to index 1 (the second step image) when the fragment has no arguments.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.walkthrough_item, container, false);
            ImageView iv = (ImageView) v.findViewById(R.id.walkthru_imageview);
            // mNum must be 0 to 3, or the array lookup throws.
            iv.setImageResource(steps[mNum]);

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
