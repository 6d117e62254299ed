/*
 * Fixed paths for the app's files and saved images on external storage, and a decode that
 * tolerates null over BitmapFactory.
 */
package hsl.p2pipcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * The app's folders on external storage, and picture decoding.
 */
public class FileHelper {
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/p2pipcam/";
    /**
     * Ends in a slash, so callers append a bare file name, as in IMAGE_PATH + "a_0.jpg".
     */
    public static final String IMAGE_PATH = ROOT_PATH + "image/";

    /**
     * Returns null for a null path or a file that is not a picture.
     */
    public static Bitmap decodeImage(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
