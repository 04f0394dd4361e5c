// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

import java.util.HashMap;
import java.util.Map;

/** The plain filter: passes its input on. */
public class GPUImageFilter {
    private final Map<String, Float> values = new HashMap<String, Float>();

    protected void setValue(final String name, final float value) {
        values.put(name, value);
    }

    public Float getValue(final String name) {
        return values.get(name);
    }
}
