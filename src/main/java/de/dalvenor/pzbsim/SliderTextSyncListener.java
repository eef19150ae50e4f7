/*
 * Copies the traction seek bar's position into the editor's traction text field once the user lets
 * go.
 */
package de.dalvenor.pzbsim;

import android.widget.SeekBar;

class SliderTextSyncListener implements SeekBar.OnSeekBarChangeListener {
    final LokEditor editor;
    int progress;

    SliderTextSyncListener(LokEditor lokEditor) {
        this.editor = lokEditor;
        this.progress = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only remembered here, so dragging does not rewrite the text on every step.
        this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.editor.tractionText.setText(String.valueOf(this.progress));
    }
}
