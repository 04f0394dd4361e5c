// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePixelationFilter extends GPUImageFilter {
    public void setPixel(final float pixel) {
        setValue("pixel", pixel);
    }

    /** The renderer fits the pixel size to the output's aspect; there is no output here. */
    public void adjustAspectRatio() {
    }
}
