/*
 * Callback for a decoded image; ImageHelper passes its output path as data.
 */
package common;

import android.graphics.Bitmap;

public class ImagePicker {

    public interface Callback {
        void onImageResult(Bitmap result, Object data);
    }
}
