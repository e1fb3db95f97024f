/*
 * Starts the camera or the gallery through setOutputUri, then, from the host's result handling,
 * fills outputPath in the cache directory and passes a downsampled Bitmap and that path to an
 * ImagePicker.Callback. The same instance must live from launch to result, because decoding reads
 * back the width and height that setOutputUri stored.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Takes the image to upload from the camera or the gallery into one file, outputPath.
public class ImageHelper {

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;
    public static final int REQUEST_FILE = 3;
    public static final int REQUEST_QR_CODE = 4;
    public static final int OUTPUT_WIDTH = 1024;
    public static final int OUTPUT_HEIGHT = 1024;

    public String outputPath;
    private final Activity activity;
    private int width = OUTPUT_WIDTH;
    private int height = OUTPUT_HEIGHT;

    public ImageHelper(Activity activity) {
        this.activity = activity;
        outputPath = new File(activity.getCacheDir(), "upload.jpg").getPath();
    }

    // Starts the gallery, or the camera writing to uri (a FileProvider uri of outputPath).
    public void setOutputUri(Uri uri, int width, int height, int request) {
        this.width = width;
        this.height = height;
        // Any request but REQUEST_GALLERY, REQUEST_FILE included, opens the camera. The
        // write-grant flag lets the camera app write into the provider uri, and the gallery intent
        // ignores uri.
        Intent intent = request == REQUEST_GALLERY
                ? new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                : new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, request);
    }

    public void handleCameraResult(ImagePicker.Callback callback) {
        handleFileResult(callback);
    }

    public void handleGalleryResult(Intent data, ImagePicker.Callback callback) {
        // Gallery content is copied byte for byte into outputPath, replacing the previous image.
        // On any failure the error is logged and the callback is not called.
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            LogUtils.log("Error On Gallery", e);
            return;
        }
        // Decoding runs only after try-with-resources has closed the output, so the file is fully
        // written.
        handleFileResult(callback);
    }

    public void handleFileResult(ImagePicker.Callback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputPath, options);
        // For example, a 4000×3000 photo with 1024×1024 limits gives max(3, 2) = 3. An 800×600
        // image gives 0 and 0, so the floor of 1 keeps it at full size.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        callback.onImageResult(BitmapFactory.decodeFile(outputPath, options), outputPath);
    }
}
