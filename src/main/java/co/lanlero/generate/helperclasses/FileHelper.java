package co.lanlero.generate.helperclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves generated media in the public Pictures folder, under Constants.GENERATES_FOLDER_NAME.
 */
public class FileHelper {
    private static final String TAG = "GENERATE_FILE_HELPER";

    public interface OnBitmapSavedListener {
        /**
         * filename is the full path of the saved PNG, and uri points at it.
         */
        void onBitmapSaved(String filename, Uri uri);
    }

    public static File getGeneratesFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Constants.GENERATES_FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the bitmap as a PNG, asks the media scanner to add it to the media store, then tells
     * the listener. Nothing is told when the file cannot be written.
     */
    public static void saveBitmapPublic(Context context, Bitmap bitmap, OnBitmapSavedListener listener) {
        File file = new File(getGeneratesFolder(), "GENERATE_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Unable To Save " + file, e);
            return;
        }

        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/png" }, null);
        listener.onBitmapSaved(file.getAbsolutePath(), Uri.fromFile(file));
    }
}
