// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRGBFilter extends GPUImageFilter {
    public GPUImageRGBFilter(final float red, final float green, final float blue) {
        setRed(red);
        setGreen(green);
        setBlue(blue);
    }

    public void setRed(final float red) {
        setValue("red", red);
    }

    public void setGreen(final float green) {
        setValue("green", green);
    }

    public void setBlue(final float blue) {
        setValue("blue", blue);
    }
}
