// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRGBDilationFilter extends GPUImageFilter {
    public void setVerticalTexelSpacing(final float verticalTexelSpacing) {
        setValue("verticalTexelSpacing", verticalTexelSpacing);
    }

    public void setHorizontalTexelSpacing(final float horizontalTexelSpacing) {
        setValue("horizontalTexelSpacing", horizontalTexelSpacing);
    }
}
