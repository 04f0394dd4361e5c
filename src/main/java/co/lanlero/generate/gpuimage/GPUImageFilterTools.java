/*
 * Builds GPUImage filter chains from a caller's menu positions and maps a 0 to 100 slider value
 * onto each supported filter's parameters. Both chooseFilter overloads fill a FilterList with the
 * same twenty entries and resolve each position to a FilterType. createFilterForType then turns
 * that type into a filter object, handing two-input types to the blend helpers, and the results
 * are wrapped in a GPUImageFilterGroup and given to the listener. A FilterAdjuster is built
 * separately for one chosen filter; it picks a matching Adjuster by runtime type, and each later
 * adjust call converts the percentage through range into concrete parameter values.
 */
package co.lanlero.generate.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.lanlero.generate.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageChromAbbFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKaleidoscopeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMaskFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMosaicFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePolkaDotFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageXYDerivativeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageZebraFilter;

/**
 * Holds only static helpers and nested types and keeps no state between calls, so each
 * chooseFilter call rebuilds its menu list from scratch.
 */
public class GPUImageFilterTools {
    /**
     * Replaces one slot of the caller's filter list and reports the rebuilt group.
     * selectedFilterPosition indexes the FilterList built below, not FilterType order: position 5
     * is DISSOLVE, although DISSOLVE is the seventh enum constant, because XY and MOSAIC are not
     * added. set modifies the caller's list in place, so it must already hold an element at
     * selectedGroupFilterPosition.
     */
    public static void chooseFilter(final Context context, List<GPUImageFilter> filterGroup, int selectedFilterPosition, final int selectedGroupFilterPosition, final Bitmap[] bitmapSecondaryInput, final OnGpuImageFilterChosenListener listener) {
        // The order of these addFilter calls defines the position numbers callers send. Inserting
        // or reordering an entry shifts every later position, and the other overload repeats the
        // same list, so both must change together.
        final FilterList filters = new FilterList();
        filters.addFilter("CLEAR", FilterType.CLEAR);
        filters.addFilter("PRISM", FilterType.PRISM);
        filters.addFilter("HUE", FilterType.HUE);
        filters.addFilter("TINT", FilterType.TINT);
        filters.addFilter("SILO", FilterType.SILO);
        filters.addFilter("DISSOLVE", FilterType.DISSOLVE);
        filters.addFilter("MASK", FilterType.MASK);
        filters.addFilter("TOON", FilterType.TOON);
        filters.addFilter("DOT", FilterType.DOT);
        filters.addFilter("PIXEL", FilterType.PIXEL);
        filters.addFilter("POINT", FilterType.POINT);
        filters.addFilter("HATCH", FilterType.HATCH);
        filters.addFilter("DRAW", FilterType.DRAW);
        filters.addFilter("SOBEL", FilterType.SOBEL);
        filters.addFilter("PULP", FilterType.PULP);
        filters.addFilter("BULGE", FilterType.BULGE);
        filters.addFilter("SWIRL", FilterType.SWIRL);
        filters.addFilter("RGBD", FilterType.RGBD);
        filters.addFilter("CONTRAST", FilterType.CONTRAST);
        filters.addFilter("DARKEN", FilterType.DARKEN);

        // The secondary bitmap array is passed through, so DISSOLVE, MASK and DARKEN blend with
        // the caller's first bitmap; with a null array they fall back to the launcher icon.
        filterGroup.set(selectedGroupFilterPosition, createFilterForType(context, filters.filters.get(selectedFilterPosition), bitmapSecondaryInput));
        // The group is built from the whole updated list, so every other slot keeps the filter it
        // already had.
        GPUImageFilterGroup filterGrp = new GPUImageFilterGroup(filterGroup);
        // The third argument is true when the new filter is a GPUImageTwoInputFilter subclass,
        // such as DISSOLVE, MASK or DARKEN, and false for single-input filters such as HUE.
        listener.onGpuImageFilterChosenListener(filterGrp, filterGrp.getFilters().get(selectedGroupFilterPosition), GPUImageTwoInputFilter.class.isAssignableFrom(filterGrp.getFilters().get(selectedGroupFilterPosition).getClass()));
    }

    /**
     * Builds a fresh group from a sequence of menu positions, creating one new filter per entry in
     * array order; duplicate positions give separate filter objects of the same kind.
     * selectedFilters must be non-empty, because the last filter is fetched with size() - 1.
     */
    public static void chooseFilter(final Context context, int[] selectedFilters, final OnGpuImageFilterChosenListener listener) {
        final FilterList filters = new FilterList();
        filters.addFilter("CLEAR", FilterType.CLEAR);
        filters.addFilter("PRISM", FilterType.PRISM);
        filters.addFilter("HUE", FilterType.HUE);
        filters.addFilter("TINT", FilterType.TINT);
        filters.addFilter("SILO", FilterType.SILO);
        filters.addFilter("DISSOLVE", FilterType.DISSOLVE);
        filters.addFilter("MASK", FilterType.MASK);
        filters.addFilter("TOON", FilterType.TOON);
        filters.addFilter("DOT", FilterType.DOT);
        filters.addFilter("PIXEL", FilterType.PIXEL);
        filters.addFilter("POINT", FilterType.POINT);
        filters.addFilter("HATCH", FilterType.HATCH);
        filters.addFilter("DRAW", FilterType.DRAW);
        filters.addFilter("SOBEL", FilterType.SOBEL);
        filters.addFilter("PULP", FilterType.PULP);
        filters.addFilter("BULGE", FilterType.BULGE);
        filters.addFilter("SWIRL", FilterType.SWIRL);
        filters.addFilter("RGBD", FilterType.RGBD);
        filters.addFilter("CONTRAST", FilterType.CONTRAST);
        filters.addFilter("DARKEN", FilterType.DARKEN);

        List<GPUImageFilter> filtersList = new ArrayList<>();
        for (int i = 0; i < selectedFilters.length; i++) {
            // A null secondary input means any blend or mask filter created here uses the launcher
            // icon as its second image.
            filtersList.add(createFilterForType(context, filters.filters.get(selectedFilters[i]), null));
        }

        GPUImageFilterGroup filterGrp = new GPUImageFilterGroup(filtersList);
        // The filter reported for adjustment is always the last one in the group, and the
        // secondary-input flag is always false here, even when that filter takes two inputs.
        listener.onGpuImageFilterChosenListener(filterGrp, filterGrp.getFilters().get(filterGrp.getFilters().size() - 1), false);
    }

    /**
     * Maps one FilterType to a new filter with default settings and logs the type name under the
     * GENERATE tag. Two-input types go through the helpers below, which return null if reflective
     * construction fails. Every other case returns a library constructor's result directly.
     */
    private static GPUImageFilter createFilterForType(final Context context, final FilterType type, final Bitmap[] bitmapSecondaryInput) {
        switch (type) {

            case CLEAR:
                Log.d("GENERATE", "CLEAR");
                return new GPUImageFilter();
            case PRISM:
                Log.d("GENERATE", "PRISM");
                return new GPUImageChromAbbFilter();
            case HUE:
                Log.d("GENERATE", "HUE");
                return new GPUImageHueFilter();
            case TINT:
                Log.d("GENERATE", "TINT");
                // Starts with all three channel values at 1.0 until TintAdjuster overwrites them.
                return new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
            case SILO:
                Log.d("GENERATE", "SILO");
                return new GPUImageZebraFilter();
            case XY:
                Log.d("GENERATE", "XY");
                return new GPUImageXYDerivativeFilter();
            case DISSOLVE:
                Log.d("GENERATE", "DISSOLVE");
                return createBlendFilter(context, GPUImageDissolveBlendFilter.class, bitmapSecondaryInput);
            case MASK:
                Log.d("GENERATE", "MASK");
                return createTwoInputFilter(context, GPUImageMaskFilter.class, bitmapSecondaryInput);
            case TOON:
                Log.d("GENERATE", "TOON");
                return new GPUImageSmoothToonFilter();
            case DOT:
                Log.d("GENERATE", "DOT");
                return new GPUImagePolkaDotFilter();
            case PIXEL:
                Log.d("GENERATE", "PIXEL");
                return new GPUImagePixelationFilter();
            case MOSAIC:
                Log.d("GENERATE", "MOSAIC");
                // MOSAIC goes through createTwoInputFilter, which gives it its own tile image
                // instead of the secondary bitmap.
                return createTwoInputFilter(context, GPUImageMosaicFilter.class, bitmapSecondaryInput);
            case POINT:
                Log.d("GENERATE", "POINT");
                return new GPUImageHalftoneFilter();
            case HATCH:
                Log.d("GENERATE", "HATCH");
                return new GPUImageCrosshatchFilter();
            case DRAW:
                Log.d("GENERATE", "DRAW");
                return new GPUImageSketchFilter();
            case SOBEL:
                Log.d("GENERATE", "SOBEL");
                return new GPUImageSobelEdgeDetectionFilter();
            case PULP:
                Log.d("GENERATE", "PULP");
                return new GPUImageLuminanceThresholdFilter();
            case BULGE:
                Log.d("GENERATE", "BULGE");
                return new GPUImageBulgeDistortionFilter();
            case SWIRL:
                Log.d("GENERATE", "SWIRL");
                return new GPUImageSwirlFilter();
            case RGBD:
                Log.d("GENERATE", "RGBD");
                return new GPUImageRGBDilationFilter();
            case CONTRAST:
                Log.d("GENERATE", "CONTRAST");
                return new GPUImageContrastFilter();
            case DARKEN:
                Log.d("GENERATE", "DARKEN");
                return createBlendFilter(context, GPUImageDarkenBlendFilter.class, bitmapSecondaryInput);
            // This branch runs only if a constant is added to FilterType without a matching case,
            // because every current constant has one.
            default:
                throw new IllegalStateException("No filter of that type!");
        }

    }

    /**
     * Creates a two-input blend filter through its no-argument constructor and attaches the second
     * image. Only element 0 of a non-null array is read; a null array makes it decode the launcher
     * icon from resources instead.
     */
    private static GPUImageFilter createBlendFilter(final Context context, final Class<? extends GPUImageTwoInputFilter> filterClass, final Bitmap[] bitmapSecondaryInput) {
        Bitmap bitmap;
        if (bitmapSecondaryInput != null)
            bitmap = bitmapSecondaryInput[0];
        else
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        GPUImageTwoInputFilter filter;
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure here or
            // in setBitmap is printed and turned into a null return, which createFilterForType
            // passes back as it is.
            filter = filterClass.newInstance();
            filter.setBitmap(bitmap);

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return filter;
    }

    /**
     * Works like createBlendFilter, except that a GPUImageMosaicFilter always receives the squares
     * drawable as its second texture, whatever bitmap the caller supplied.
     */
    private static GPUImageFilter createTwoInputFilter(final Context context, final Class<? extends GPUImageTwoInputFilter> filterClass, final Bitmap[] bitmapSecondaryInput) {
        Bitmap bitmap;
        if (bitmapSecondaryInput != null)
            bitmap = bitmapSecondaryInput[0];
        else
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        GPUImageTwoInputFilter filter;
        try {
            filter = filterClass.newInstance();
            // The test runs on the newly created object, so a subclass of GPUImageMosaicFilter
            // passed as filterClass would also get the squares image.
            if (filter instanceof GPUImageMosaicFilter)
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.squares));
            else
                filter.setBitmap(bitmap);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return filter;
    }

    /**
     * Pairs one filter with the Adjuster that knows its parameters and remembers the last
     * percentage applied. The Adjuster stores the reference it was given, so adjustments act on
     * that same filter object, including when it already sits in a group.
     */
    public static class FilterAdjuster {
        /**
         * Null when the filter's type has no adjuster, for example the plain GPUImageFilter
         * created for CLEAR.
         */
        public final Adjuster<? extends GPUImageFilter> adjuster;
        /**
         * Holds the last value passed to adjust, updated even when adjuster is null; it is 0
         * before the first call.
         */
        public int adjustment;

        public FilterAdjuster(final GPUImageFilter filter) {
            // The first matching instanceof wins, so if one of these filter classes extends
            // another, the subclass test must come before its parent's.
            if (filter instanceof GPUImageZebraFilter) {
                this.adjuster = new SiloAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHueFilter) {
                this.adjuster = new HueAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePolkaDotFilter) {
                this.adjuster = new DotAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePixelationFilter) {
                this.adjuster = new PixelAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHalftoneFilter) {
                this.adjuster = new PointAdjuster().filter(filter);
            } else if (filter instanceof GPUImageCrosshatchFilter) {
                this.adjuster = new HatchAdjuster().filter(filter);
            } else if (filter instanceof GPUImageMosaicFilter) {
                this.adjuster = new MosaicAdjuster().filter(filter);
            } else if (filter instanceof GPUImageChromAbbFilter) {
                this.adjuster = new PrismAdjuster().filter(filter);
            } else if (filter instanceof GPUImageRGBFilter) {
                this.adjuster = new TintAdjuster().filter(filter);
            } else if (filter instanceof GPUImageKaleidoscopeFilter) {
                this.adjuster = new KaleidoAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSmoothToonFilter) {
                this.adjuster = new ToonAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSketchFilter) {
                this.adjuster = new SketchAdjuster().filter(filter);
            } else if (filter instanceof GPUImageXYDerivativeFilter) {
                this.adjuster = new XYAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSobelEdgeDetectionFilter) {
                this.adjuster = new SobelAdjuster().filter(filter);
            } else if (filter instanceof GPUImageLuminanceThresholdFilter) {
                this.adjuster = new PulpAdjuster().filter(filter);
            } else if (filter instanceof GPUImageDissolveBlendFilter) {
                this.adjuster = new DissolveAdjuster().filter(filter);
            } else if (filter instanceof GPUImageMaskFilter) {
                this.adjuster = new MaskAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBulgeDistortionFilter){
                this.adjuster = new BulgeAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSwirlFilter){
                this.adjuster = new SwirlAdjuster().filter(filter);
            } else if (filter instanceof GPUImageRGBDilationFilter){
                this.adjuster = new RGBDAdjuster().filter(filter);
            } else if (filter instanceof GPUImageContrastFilter){
                this.adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof GPUImageDarkenBlendFilter){
                this.adjuster = new DarkenAdjuster().filter(filter);
            } else {
                this.adjuster = null;
            }
        }

        /**
         * Records the percentage, then forwards it; with no adjuster, the call only updates
         * adjustment.
         */
        public void adjust(final int percentage) {
            this.adjustment = percentage;
            if (this.adjuster != null) {
                this.adjuster.adjust(percentage);
            }
        }

        /**
         * Leaves the darken blend unchanged, because its adjust ignores the percentage.
         */
        private class DarkenAdjuster extends Adjuster<GPUImageDarkenBlendFilter> {
            @Override
            public void adjust(int percentage) {
            }
        }

        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
            @Override
            public void adjust(int percentage) {
                // Contrast runs from 1.0 at 0% to 10.0 at 100%; 50% gives 5.5.
                getFilter().setContrast(range(percentage, 1.0f, 10.0f));
            }
        }

        private class RGBDAdjuster extends Adjuster<GPUImageRGBDilationFilter> {
            @Override
            public void adjust(int percentage) {
                // Both spacings get the same value from 0 to 10, so dilation stays equal
                // horizontally and vertically; 30% gives 3.0 for each.
                getFilter().setVerticalTexelSpacing(range(percentage, 0.f, 10.f));
                getFilter().setHorizontalTexelSpacing(range(percentage, 0.f, 10.f));
            }
        }

        private class SwirlAdjuster extends Adjuster<GPUImageSwirlFilter> {
            @Override
            public void adjust(int percentage) {
                // The angle runs from 0 to 1; 25% gives 0.25.
                getFilter().setAngle(range(percentage, 0.0f, 1.f));
            }
        }

        private class BulgeAdjuster extends Adjuster<GPUImageBulgeDistortionFilter> {
            @Override
            public void adjust(int percentage) {
                // One slider drives two parameters: scale from -1 to 1 and radius from 0 to 1. At
                // 50% the scale is 0.0 and the radius 0.5; at 0% the scale is -1 and the radius 0.
                getFilter().setScale(range(percentage, -1.f, 1.f));
                getFilter().setRadius(range(percentage, 0.0f, 1.f));
            }
        }

        private class MaskAdjuster extends Adjuster<GPUImageMaskFilter> {
            @Override
            public void adjust(int percentage) {
                // The threshold rises linearly from 0 to 1 with the percentage.
                getFilter().setThreshold(range(percentage, 0.f, 1.f));
            }
        }

        private class DissolveAdjuster extends Adjuster<GPUImageDissolveBlendFilter> {
            @Override
            public void adjust(final int percentage) {
                // Mix is 0 at 0% and 1 at 100%; 40% gives 0.4.
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class PulpAdjuster extends Adjuster<GPUImageLuminanceThresholdFilter> {
            @Override
            public void adjust(final int percentage) {
                // The threshold runs from 0 to 1; 75% gives 0.75.
                getFilter().setThreshold(range(percentage, 0.0f, 1.0f));
            }
        }

        private class SobelAdjuster extends Adjuster<GPUImageSobelEdgeDetectionFilter> {
            @Override
            public void adjust(final int percentage) {
                // Line size runs from 1 to 15; 50% gives 8.0.
                getFilter().setLineSize(range(percentage, 1.0f, 15.0f));
            }
        }

        private class XYAdjuster extends Adjuster<GPUImageXYDerivativeFilter> {
            @Override
            public void adjust(final int percentage) {
                // The same percentage sets line size from 1 to 15 and edge strength from 0 to 2;
                // at 50% these are 8.0 and 1.0.
                getFilter().setLineSize(range(percentage, 1.0f, 15.0f));
                getFilter().setEdgeStrength(range(percentage, 0.0f, 2.0f));
            }
        }

        private class SketchAdjuster extends Adjuster<GPUImageSketchFilter> {
            @Override
            public void adjust(final int percentage) {
                // Line size runs from 1 to 15, as in SobelAdjuster; 10% gives 2.4.
                getFilter().setLineSize(range(percentage, 1.0f, 15.0f));
            }
        }

        private class ToonAdjuster extends Adjuster<GPUImageSmoothToonFilter> {
            @Override
            public void adjust(final int percentage) {
                // Blur size uses a reversed range, falling from 1.0 at 0% to 0.0 at 100%, while
                // the threshold rises from 0.1 to 1.0; at 50% they are 0.5 and 0.55.
                getFilter().setBlurSize(range(percentage, 1.0f, 0.0f));
                getFilter().setThreshold(range(percentage, 0.1f, 1.0f));
            }
        }

        private class KaleidoAdjuster extends Adjuster<GPUImageKaleidoscopeFilter> {
            @Override
            public void adjust(final int percentage) {
                // The fractional pixel width runs from 0 to 1.
                getFilter().setFractionalWidthOfAPixel(range(percentage, 0.0f, 1.0f));
            }
        }

        private class TintAdjuster extends Adjuster<GPUImageRGBFilter> {
            @Override
            public void adjust(final int percentage) {
                // Red rises from 0 to 1, green falls from 1 to 0 and blue rises from 0 to 0.5, all
                // together. So 0% gives (0, 1, 0), 50% gives (0.5, 0.5, 0.25) and 100% gives (1,
                // 0, 0.5).
                getFilter().setRed(range(percentage, 0.0f, 1.0f));
                getFilter().setGreen(range(percentage, 1.0f, 0.0f));
                getFilter().setBlue(range(percentage, 0.0f, 0.5f));
            }
        }

        private class PrismAdjuster extends Adjuster<GPUImageChromAbbFilter> {
            @Override
            public void adjust(final int percentage) {
                // Only the vertical offset is driven, from 0 to 1; 20% gives 0.2.
                getFilter().setYoffset(range(percentage, 0.0f, 1.0f));
            }
        }

        private class MosaicAdjuster extends Adjuster<GPUImageMosaicFilter> {
            @Override
            public void adjust(final int percentage) {
                // The tile size stays small, from 0 to 0.02; 50% gives 0.01.
                getFilter().setDisplayTileSize(range(percentage, 0.f, 0.02f));
            }
        }

        private class HatchAdjuster extends Adjuster<GPUImageCrosshatchFilter> {
            @Override
            public void adjust(final int percentage) {
                // The spacing runs from 0.01 to 0.1; 50% gives 0.055.
                getFilter().setCrossHatchSpacing(range(percentage, 0.01f, 0.1f));
            }
        }

        private class PointAdjuster extends Adjuster<GPUImageHalftoneFilter> {
            @Override
            public void adjust(final int percentage) {
                // Dot scaling from 0.1 to 0.5 and pixel width from 0.01 to 0.05 move together; 50%
                // gives 0.3 and 0.03.
                getFilter().setDotScaling(range(percentage, 0.1f, 0.5f));
                getFilter().setFractionalWidthOfAPixel(range(percentage, 0.01f, 0.05f));
            }
        }

        private class PixelAdjuster extends Adjuster<GPUImagePixelationFilter> {
            @Override
            public void adjust(final int percentage) {
                // Pixel size runs from 1 to 100; 50% gives 50.5.
                getFilter().setPixel(range(percentage, 1.0f, 100.0f));
                getFilter().adjustAspectRatio();
            }
        }

        private class DotAdjuster extends Adjuster<GPUImagePolkaDotFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setDotScaling(range(percentage, 0.5f, 1.0f));
                // Pixel width grows steeply: the 0.5 to 1 scaling value is raised to the sixth
                // power and divided by 6. So 0% gives 0.5^6/6 ≈ 0.0026, 50% gives 0.75^6/6 ≈ 0.030
                // and 100% gives 1/6 ≈ 0.167.
                getFilter().setFractionalWidthOfAPixel((float) Math.pow(range(percentage, 0.5f, 1.0f), 6) / 6.0f);
            }
        }

        private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
            @Override
            public void adjust(final int percentage) {
                // Degrees from 0 to 360 are wrapped with % 360 and converted to radians. 50% gives
                // 180°, which is π, while 100% wraps to 0 and matches 0%.
                getFilter().setHue(range(percentage, 0.0f, 360.0f) % 360.0f * (float) Math.PI / 180.0f);
            }
        }

        private class SiloAdjuster extends Adjuster<GPUImageZebraFilter> {
            @Override
            public void adjust(final int percentage) {
                // The fractional pixel width runs from 0 to 1.
                getFilter().setFractionalWidthOfAPixel(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Base class for the per-filter adjusters. It is a non-static inner class of
         * FilterAdjuster with a private constructor, so instances are created only inside
         * GPUImageFilterTools, and each one belongs to a FilterAdjuster instance.
         */
        public abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            private Adjuster() {
            }

            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                // The cast is unchecked, so a mismatched filter would show up only as a
                // ClassCastException when a subclass calls a setter through getFilter();
                // FilterAdjuster's instanceof chain keeps the pairs matched. Returning this lets
                // construction and binding happen in one expression.
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return this.filter;
            }

            /**
             * Receives the raw slider value; each subclass maps it to parameter values through
             * range.
             */
            public abstract void adjust(int percentage);

            /**
             * Linear interpolation: 0 gives start, 100 gives end, and start may be larger than end
             * to reverse the direction. Values outside 0 to 100 are not clamped, so 150 with start
             * 0 and end 10 gives 15.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }
        }

    }

    /**
     * Two parallel lists: a name and a type added together share one index, and that index is the
     * position callers pass to chooseFilter.
     */
    private static class FilterList {
        /**
         * Labels that match filters by index.
         */
        public List<String> names = new LinkedList<>();
        public List<FilterType> filters = new LinkedList<>();

        public void addFilter(final String name, final FilterType filter) {
            this.names.add(name);
            this.filters.add(filter);
        }
    }

    /**
     * The declaration order here is not the menu order. Positions come from FilterList, so
     * reordering these constants does not change which filter a position selects.
     */
    private enum FilterType {
        CLEAR,
        PRISM,
        HUE,
        TINT,
        SILO,
        XY,
        DISSOLVE,
        MASK,
        TOON,
        DOT,
        PIXEL,
        MOSAIC,
        POINT,
        HATCH,
        DRAW,
        SOBEL,
        PULP,
        BULGE,
        SWIRL,
        RGBD,
        CONTRAST,
        DARKEN,
    }

    /**
     * Callback that receives the whole group, the filter the caller should adjust, and whether
     * that filter takes a second image.
     */
    public interface OnGpuImageFilterChosenListener {
        void onGpuImageFilterChosenListener(GPUImageFilter filtergrp, GPUImageFilter filter, Boolean hasSecondaryInput);
    }
}
