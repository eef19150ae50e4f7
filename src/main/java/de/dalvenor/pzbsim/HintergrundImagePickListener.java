/*
 * Gives the gallery picker HintergrundEditor's request code, so that editor recognises the picked
 * result.
 */
package de.dalvenor.pzbsim;

/**
 * The "Grafik auswählen" button of HintergrundEditor.
 */
class HintergrundImagePickListener extends ImageChooseClickListener {

    HintergrundImagePickListener(HintergrundEditor editor) {
        super(editor, HintergrundEditor.requestCodeImage);
    }
}
