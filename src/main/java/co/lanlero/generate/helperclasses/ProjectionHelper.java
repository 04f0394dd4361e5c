/*
 * Holds only a private ArrayAdapter of Display objects whose rows use the given TextView resource.
 * Its updateContents method empties the list and adds nothing back.
 */
package co.lanlero.generate.helperclasses;

import android.content.Context;
import android.view.Display;
import android.widget.ArrayAdapter;

public class ProjectionHelper {

    private static final String TAG = "GENERATE_PROJECTION";
    
	private final class DisplayListAdapter extends ArrayAdapter<Display> {
		final Context mContext;

		public DisplayListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
		}

		/**
		 * Only clears the adapter, and clear notifies attached views by default, so any list bound
		 * to it shows no rows afterwards.
		 */
		public void updateContents() {
			clear();
		}
	}

}
