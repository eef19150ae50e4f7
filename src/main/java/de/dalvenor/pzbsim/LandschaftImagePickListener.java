/*
 * Gives the gallery picker LandschaftsEditor's request code, so that editor recognises the picked
 * result.
 */
package de.dalvenor.pzbsim;

/**
 * The "Grafik auswählen" button of LandschaftsEditor.
 */
class LandschaftImagePickListener extends ImageChooseClickListener {

    LandschaftImagePickListener(LandschaftsEditor editor) {
        super(editor, LandschaftsEditor.requestCodeImage);
    }
}
