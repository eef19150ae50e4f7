package de.dalvenor.pzbsim;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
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
}
