// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/** A chain of filters, applied in list order; it keeps its list. */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(final List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
