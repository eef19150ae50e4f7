/*
 * Starts the gallery's image picker for a result on behalf of one editor activity, and offers
 * decodePicked to turn the returned file path into a bitmap of bounded size. Each editor subclass
 * passes its own request code, so the result comes back to the right activity. Only the LokEditor
 * constructor supplies that editor's code itself.
 */
package de.dalvenor.pzbsim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;

/**
 * Opens the gallery for a result. The editor's onActivityResult takes only the request code given
 * here and reads the picked image's path from the "_data" column.
 */
class ImageChooseClickListener implements View.OnClickListener {
    /**
     * Activity that starts the picker and later receives the result in its onActivityResult.
     */
    final Activity editor;
    final int requestCode;

    /**
     * LokEditor uses this class directly with its own request code, with no subclass.
     */
    ImageChooseClickListener(LokEditor lokEditor) {
        this(lokEditor, LokEditor.requestCode);
    }

    ImageChooseClickListener(Activity editor, int requestCode) {
        this.editor = editor;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result goes to the editor, not to this listener, tagged with requestCode.
        this.editor.startActivityForResult(intent, this.requestCode);
    }

    /**
     * Decodes the picked image at the smallest power-of-two fraction whose sides fit 1024 pixels:
     * the app's own sheets (at most 960 wide) are stored whole, as the scene draws them at their
     * own size, while a camera photo is reduced, so its PNG row stays small enough to read back.
     * Answers null for a path that is null or does not decode.
     */
    static Bitmap decodePicked(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A first pass reads only the dimensions, so no pixel memory is used before the scale is
        // chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Halves until the longer side fits. For 4000 x 3000: 4000 at sample 1, then 2000 at
        // sample 2, then 1000 at sample 4, so the image decodes 1000 wide.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
