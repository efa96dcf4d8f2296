package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Bitmap files kept in the app's private files directory, in an SDK folder.
 */
public class DiskStorage {

    private static final String FOLDER = "abbi_assets";

    private static File getFile(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * Null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        File file = getFile(context, fileName);
        if (!file.exists()) {
            return null;
        }
        // A stream rather than decodeFile: the same on a device, and readable by every graphics mode
        // of the tests.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.error("Failed loading bitmap " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG; a null bitmap writes nothing.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getFile(context, fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.error("Failed saving bitmap " + fileName + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static void deleteBitmap(Context context, String fileName) {
        File file = getFile(context, fileName);
        if (file.exists() && !file.delete()) {
            Logger.error("Failed deleting bitmap " + fileName);
        }
    }
}
