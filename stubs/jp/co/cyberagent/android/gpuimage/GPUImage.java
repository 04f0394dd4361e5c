// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): it shows its input image unrendered on its view and hands it back unrendered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class GPUImage {
    private final Context context;
    private GLSurfaceView surfaceView;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(final Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(final GLSurfaceView view) {
        surfaceView = view;
    }

    public void setFilter(final GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /** The camera's preview is the input from now on. */
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
            final boolean flipVertical) {
        camera.startPreview();
    }

    /** The bitmap is the input from now on, and is shown. */
    public void setImage(final Bitmap bitmap) {
        if (surfaceView != null) {
            surfaceView.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    public Bitmap getBitmapWithFilterApplied(final Bitmap bitmap) {
        return bitmap;
    }
}
