package de.dalvenor.pzbsim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Opens the gallery for a result. The editor's onActivityResult takes only the request code given
 * here and reads the picked image's path from the "_data" column.
 */
class ImageChooseClickListener implements View.OnClickListener {
    final Activity editor;
    final int requestCode;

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
        this.editor.startActivityForResult(intent, this.requestCode);
    }

    /**
     * Decodes the picked image at the smallest power-of-two fraction whose sides fit the screen's
     * longer side, so a camera photo is neither decoded nor stored at its full size. Answers null
     * for a path that is null or does not decode.
     */
    static Bitmap decodePicked(Activity editor, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics screen = editor.getResources().getDisplayMetrics();
        int longest = Math.max(screen.widthPixels, screen.heightPixels);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > longest) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
