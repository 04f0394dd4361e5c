/*
 * Keeps the list of tooltip keys the user has not yet seen and shows the matching popups. The list
 * is saved in the "USERDETAILS" preferences as a serialized ArrayList under "tooltips". On first
 * run the constructor adds seven keys and clears a flag so this never repeats, then reloads the
 * list from storage. showTooltip shows a popup only for an unseen key and only when no other
 * tooltip is on screen. When that popup is dismissed, seenTooltip removes the key and saves the
 * list again.
 */
package co.lanlero.generate.helperclasses;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.widget.PopupWindow;

import co.lanlero.generate.util.ObjectSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TooltipManager {
    public static final String SELECT_DISSOLVE = "select_dissolve";
    public static final String SELECT_MASK = "select_mask";
    public static final String ENTER_GALLERY = "enter_gallery";
    public static final String LOCK_FILTERS = "lock_filters";
    public static final String EXIT_TOY = "exit_toy";
    public static final String ENTER_TOY = "enter_toy";
    public static final String ENTER_STORE = "enter_store";
    public static final String POPULATE_TOOLTIPS = "populate_tooltips";
    public static final String TOOLTIPS = "tooltips";

    /**
     * Direction codes read by Tooltip.showPopup's switch. TOP directions place the popup below the
     * point, and BOTTOM directions place it above.
     */
    public static final int TOP_LEFT = 0;
    public static final int TOP_CENTER = 1;
    public static final int TOP_RIGHT = 2;
    public static final int BOTTOM_RIGHT = 3;
    public static final int BOTTOM_LEFT = 4;
    public static final int BOTTOM_CENTER = 5;

    /**
     * tooltips holds the unseen keys in the order they were added. tooltipViews holds the popups
     * currently open, with at most one added by showTooltip.
     */
    public List<String> tooltips;
    public List<Tooltip> tooltipViews;

    private Context context;

    public TooltipManager(Context context) {
        this.context = context;
        SharedPreferences userDetailsPreferences = context.getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install seeds the list. Committing false afterwards stops
        // the seeding from happening again.
        boolean populateTooltips = userDetailsPreferences.getBoolean(POPULATE_TOOLTIPS, true);
        if (populateTooltips) {
            // Each addTooltip call creates the list on first use and writes the whole list to
            // preferences straight away.
            addTooltip(ENTER_GALLERY);
            addTooltip(ENTER_TOY);
            addTooltip(LOCK_FILTERS);
            addTooltip(EXIT_TOY);
            addTooltip(ENTER_STORE);
            addTooltip(SELECT_DISSOLVE);
            addTooltip(SELECT_MASK);
            userDetailsPreferences.edit().putBoolean(POPULATE_TOOLTIPS, false).commit();
        }
        try {
            // Replaces the in-memory list with the saved copy. If nothing is stored, the
            // serialized empty list is used as the default and the result is empty.
            tooltips = (ArrayList<String>) ObjectSerializer.deserialize(userDetailsPreferences.getString(TOOLTIPS, ObjectSerializer.serialize(new ArrayList<String>())));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does not check for duplicates, so adding a key twice stores it twice.
     */
    public void addTooltip(String t) {
        if (tooltips == null) {
            tooltips = new ArrayList<String>();
        }
        tooltips.add(t);
        SharedPreferences.Editor userDetailsEditor;
        SharedPreferences userDetailsPreferences = context.getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE);
        userDetailsEditor = userDetailsPreferences.edit();

        try {
            userDetailsEditor.putString(TOOLTIPS, ObjectSerializer.serialize((Serializable) tooltips));
        } catch (IOException e) {
            e.printStackTrace();
        }

        userDetailsEditor.commit();
    }

    public void dismissTooltip(String t) {
        if (tooltipViews != null) {
            for (int i = 0; i < tooltipViews.size(); i++) {
                if (tooltipViews.get(i).key.equals(t)) {
                    // Dismissing fires the popup's OnDismissListener, which calls seenTooltip
                    // again. When this method is reached from seenTooltip the key is already
                    // removed, so that nested call finds nothing and returns.
                    tooltipViews.get(i).popUp.dismiss();
                    tooltipViews.remove(i);
                }
            }
        }

    }

    public void seenTooltip(String t) {
        if (tooltips != null) {
            // indexOf finds only the first copy, so a key stored twice needs two calls before it
            // is gone.
            int i = tooltips.indexOf(t);
            if (i >= 0) {
                tooltips.remove(i);
                // The key is removed before the popup is dismissed, so the re-entrant seenTooltip
                // call made by the dismiss listener does nothing.
                dismissTooltip(t);
                SharedPreferences.Editor userDetailsEditor;
                SharedPreferences userDetailsPreferences = context.getSharedPreferences("USERDETAILS", Context.MODE_PRIVATE);
                userDetailsEditor = userDetailsPreferences.edit();
                try {
                    userDetailsEditor.putString(TOOLTIPS, ObjectSerializer.serialize((Serializable) tooltips));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                userDetailsEditor.commit();
            }
        }
    }

    public void showTooltip(final String key, Point point, int direction, boolean small, Activity context) {
        // Requires the list to be loaded. Keys already seen are ignored.
        if (tooltips.contains(key)) {
            // Resource names come from the key. For "enter_gallery", the title is the string
            // "enter_gallery_title" and the description is "enter_gallery". A missing name makes
            // getIdentifier return 0, and getString then throws Resources.NotFoundException.
            String title = context.getResources().getString(context.getResources().getIdentifier(key + "_title", "string", "co.lanlero.generate"));
            String description = context.getResources().getString(context.getResources().getIdentifier(key, "string", "co.lanlero.generate"));
            if (tooltipViews == null) {
                tooltipViews = new ArrayList<Tooltip>();
            }
            // Only one tooltip is shown at a time. Calls made while another is open are dropped,
            // not queued.
            if (tooltipViews.size() <= 0) {
                tooltipViews.add(new Tooltip(context, key, point, title, description, direction, small).showPopup());
                // The listener goes on the popup just added. Any way it closes, whether the close
                // button, an outside touch or dismissTooltip, marks the key as seen.
                tooltipViews.get(tooltipViews.size() - 1).popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        seenTooltip(key);
                    }
                });
            }
        }
    }

}
