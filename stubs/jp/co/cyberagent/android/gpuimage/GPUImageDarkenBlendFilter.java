// Stand-in for the modified GPUImage renderer (no registry serves it, and a GPU renderer does not
// run here): the filter keeps the values set on it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDarkenBlendFilter extends GPUImageTwoInputFilter {
}
