/*
 * Loads a picked photo as an upright bitmap as wide as the screen, and writes finished pictures
 * out as JPEGs, either to a public pictures folder or to a cache folder offered through a
 * FileProvider. getPath turns a picker's Uri into a file path. decodeBitmap reads that path in two
 * passes, bounds first and then pixels, and fills in the static size and rotation fields.
 * saveBitmap and shareBitmap both go through writeJpeg, which makes the folder and a fresh file.
 */
package com.valberex.sketch.effects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds, decodes, saves and shares the pictures of both screens. decodeBitmap leaves the scaled
 * size and the EXIF rotation in the static fields, which CartoonConverter reads right after.
 */
public class BitmapHelper {
    /**
     * Set only by a decodeBitmap call that succeeds: the width is always the screenWidth passed
     * in, and the height keeps the decoded aspect ratio. Both are measured before rotation, so for
     * a 90 or 270 degree photo the returned bitmap is imageHeight wide and imageWidth high.
     */
    static int imageWidth;
    static int imageHeight;
    /**
     * Degrees clockwise as read by readRotation: 0, 90, 180 or 270.
     */
    static float rotation;
    private final Context context;

    public BitmapHelper(Context context) {
        this.context = context;
    }

    /**
     * A file: Uri holds the path itself; a content: Uri gives the media store's DATA column. Null
     * when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        // Try-with-resources closes the cursor on every return. query gives null when no provider
        // answers the Uri, and that is handled next.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            // getColumnIndex gives -1 when the provider's cursor has no DATA column, which is also
            // treated as no path.
            int column = cursor.getColumnIndex(projection[0]);
            return column < 0 ? null : cursor.getString(column);
        }
    }

    /**
     * Decodes at the smallest power-of-two sample size that keeps the width at least screenWidth,
     * scales to screenWidth wide, then turns the picture upright by its EXIF orientation.
     */
    public Bitmap decodeBitmap(String path, int screenWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. outWidth and outHeight stay non-positive for a
        // file that isn't a decodable picture, so such a file returns null before any pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = 1;
        // Doubles the sample size while half the current sampled width still reaches screenWidth.
        // For example, a file 4000 wide on a 1080 screen tries 4000/2=2000 (keep 2), then
        // 4000/4=1000, which is below 1080, so it stops. It decodes at sample 2, about 2000 wide,
        // and the matrix scales that down to 1080. A file narrower than the screen stays at 1 and
        // is scaled up.
        while (options.outWidth / (options.inSampleSize * 2) >= screenWidth)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
            return null;

        imageWidth = screenWidth;
        // The height comes by proportion from the decoded size: 2000x1500 decoded for a 1080
        // screen gives round(1500*1080/2000)=810.
        imageHeight = Math.round((float) decoded.getHeight() * screenWidth / decoded.getWidth());
        rotation = readRotation(path);
        Matrix matrix = new Matrix();
        // Scale first and rotate after, so the rotation turns the picture once it is already
        // sized. createBitmap applies the matrix to the whole decoded bitmap with filtering.
        matrix.postScale((float) imageWidth / decoded.getWidth(), (float) imageHeight / decoded.getHeight());
        matrix.postRotate(rotation);
        Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can return the source itself when the matrix changes nothing, so the source
        // is recycled only when a new bitmap was made.
        if (upright != decoded)
            decoded.recycle();
        return upright;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Every other value, mirrored ones
     * included, and a file whose EXIF can't be read, give 0.
     */
    private static float readRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Written before returning, since the caller recycles the bitmap right after.
     */
    public void saveBitmap(Bitmap bitmap) {
        // A folder named after the app inside the shared Pictures directory; writeJpeg creates it
        // the first time.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        try {
            File file = writeJpeg(bitmap, dir);
            // Asks the media scanner to index the new file so galleries can list it; no completion
            // callback is used.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                    new String[]{"image/jpeg"}, null);
            Toast.makeText(context, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, "Image not saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file lies under the provider's "shared" cache path; the context is the application's,
     * hence the new task.
     */
    public void shareBitmap(Bitmap bitmap) {
        try {
            File file = writeJpeg(bitmap, new File(context.getCacheDir(), "shared"));
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant travels with the content Uri, so the chosen app can open the file
            // through the provider.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "Share Image");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (IOException e) {
            Toast.makeText(context, "Image not shared", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * createTempFile gives each picture a name of its own.
     */
    private static File writeJpeg(Bitmap bitmap, File dir) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = File.createTempFile("sketch_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95; try-with-resources closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
