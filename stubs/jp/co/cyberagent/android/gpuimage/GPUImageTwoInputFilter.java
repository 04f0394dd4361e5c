// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** A filter with a second input image, which it keeps. */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
