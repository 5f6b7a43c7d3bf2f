// Stand-in for the support library's android.support.v7.graphics.Palette (palette-v7 is not served): hands on to androidx.palette.graphics.Palette.
package android.support.v7.graphics;

import android.graphics.Bitmap;

public final class Palette {

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    private final androidx.palette.graphics.Palette palette;

    private Palette(androidx.palette.graphics.Palette palette) {
        this.palette = palette;
    }

    /**
     * Computes the palette of the bitmap in the background and hands it to the listener on the
     * main thread (null if it could not be computed).
     */
    public static void generateAsync(Bitmap bitmap, final PaletteAsyncListener listener) {
        // Returns nothing here, unlike the support library's generateAsync, which returns its
        // AsyncTask.
        androidx.palette.graphics.Palette.from(bitmap).generate(
                new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(androidx.palette.graphics.Palette generated) {
                        listener.onGenerated(generated != null ? new Palette(generated) : null);
                    }
                });
    }

    public int getVibrantColor(int defaultColor) {
        return palette.getVibrantColor(defaultColor);
    }

    public int getDarkVibrantColor(int defaultColor) {
        return palette.getDarkVibrantColor(defaultColor);
    }

    public int getMutedColor(int defaultColor) {
        return palette.getMutedColor(defaultColor);
    }

    public int getDarkMutedColor(int defaultColor) {
        return palette.getDarkMutedColor(defaultColor);
    }
}
