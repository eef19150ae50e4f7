/*
 * Gives the gallery picker GleisEditor's own request code, so GleisEditor can recognise the
 * answer.
 */
package de.dalvenor.pzbsim;

/**
 * The "Grafik auswählen" button of GleisEditor.
 */
class GleisImagePickListener extends ImageChooseClickListener {

    GleisImagePickListener(GleisEditor editor) {
        super(editor, GleisEditor.requestCodeImage);
    }
}
