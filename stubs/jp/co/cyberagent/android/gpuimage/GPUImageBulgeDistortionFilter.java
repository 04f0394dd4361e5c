// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
    public void setScale(final float scale) {
        setValue("scale", scale);
    }

    public void setRadius(final float radius) {
        setValue("radius", radius);
    }
}
