/*
 * Tests the store tab against a catalogue emptied before each test. Products are stored through
 * rest, the tab is opened, and rows are looked up by product_id. Signed out, the store lists only
 * android products, higher priority first, and asks to log in on buy. Signed in, a free product
 * becomes owned on the server, and bundle_pro makes the user pro.
 */
package co.lanlero.generate.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.lanlero.generate.AppTest;
import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StoreFragmentTest extends AppTest {

    /** The store lists one page of products: each test starts from an empty catalogue. */
    @Before
    public void emptyCatalogue() throws Exception {
        // keys=objectId fetches only the ids the deletion needs, up to the 1000 the limit allows.
        JSONArray products = rest("GET", "/classes/Product?keys=objectId&limit=1000", null).getJSONArray("results");
        for (int i = 0; i < products.length(); i++) {
            rest("DELETE", "/classes/Product/" + products.getJSONObject(i).getString("objectId"), null);
        }
    }

    private static String putProduct(String id, String active, int priority) throws Exception {
        // Every product here is free and in FILTERS; active picks the platform that the store
        // filters on.
        rest("POST", "/classes/Product", new JSONObject().put("product_id", id).put("title", "Title " + id)
                .put("category", "FILTERS").put("description", "about " + id).put("price", "free")
                .put("active", active).put("priority", priority));
        return id;
    }

    private static ListView store(NavigationActivity nav) {
        select(nav, R.id.action_store);
        // The store shows its products in the list that has the feed's id.
        ListView list = (ListView) nav.findViewById(R.id.feed_posts_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Searching by product_id rather than by position keeps these tests independent of ordering; a
     * missing product fails with its id in the message.
     */
    private static View row(ListView list, String productId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (productId.equals(((ParseObject) list.getAdapter().getItem(i)).getString("product_id"))) {
                // A null convertView builds a fresh row, so its state comes from the item and not
                // from an earlier view.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(productId + " is not listed");
    }

    @Test
    public void androidProductsByPrioritySignedOutAsksToLogIn() throws Exception {
        String low = putProduct(unique("low"), "android", 1);
        String high = putProduct(unique("high"), "android", 1000000);
        String ios = putProduct(unique("ios"), "ios", 500);

        NavigationActivity nav = NavigationActivityTest.nav();
        ListView list = store(nav);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ParseObject) list.getAdapter().getItem(i)).getString("product_id"));
        }
        // indexOf gives -1 for a missing id, which would also be below low's index, so high must
        // be found as well; priority 1000000 must then come before priority 1.
        assertTrue(ids.indexOf(high) >= 0 && ids.indexOf(high) < ids.indexOf(low));
        assertFalse(ids.contains(ios));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.store_welcome).getVisibility());

        View row = row(list, low);
        assertEquals("Title " + low, ((TextView) row.findViewById(R.id.product_title)).getText().toString());
        assertEquals("about " + low, ((TextView) row.findViewById(R.id.product_description)).getText().toString());
        row.findViewById(R.id.buy).performClick();
        assertEquals("Please Login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeProductIsActivatedOnceAndProBundleMakesAPro() throws Exception {
        String filter = putProduct(unique("filter"), "android", 2);
        // bundle_pro keeps a fixed id because the pro purchase is recognised by that id; the
        // deletion before each test keeps it from being stored twice.
        putProduct("bundle_pro", "android", 3);
        signIn();

        NavigationActivity nav = NavigationActivityTest.nav();
        ListView list = store(nav);
        assertEquals(View.GONE, nav.findViewById(R.id.store_welcome).getVisibility());

        Button buy = (Button) row(list, filter).findViewById(R.id.buy);
        assertEquals("FREE", buy.getText().toString());
        buy.performClick();
        assertEquals("FILTER ACTIVATED", ShadowToast.getTextOfLatestToast());
        assertEquals("BOUGHT", buy.getText().toString());

        // The row is built again, so BOUGHT and the disabled button must come from stored state
        // and not from the clicked view.
        Button owned = (Button) row(list, filter).findViewById(R.id.buy);
        assertEquals("BOUGHT", owned.getText().toString());
        assertFalse(owned.isEnabled());
        JSONObject saved = rest("GET", "/classes/PublicUser/" + Generate.getPublicUser().getObjectId(), null);
        assertEquals(filter, saved.getJSONArray("purchases").getString(0));
        // One free filter does not make a pro; only the later bundle_pro buy does.
        assertFalse(Generate.getIsPro());

        row(list, "bundle_pro").findViewById(R.id.buy).performClick();
        assertTrue(Generate.getIsPro());
    }
}
