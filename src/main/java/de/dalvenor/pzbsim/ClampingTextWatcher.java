/*
 * Keeps a numeric text field within 1 to 100 and mirrors its value onto the editor's traction seek
 * bar: onTextChanged moves the bar, then afterTextChanged rewrites out-of-range numbers.
 */
package de.dalvenor.pzbsim;

import android.text.Editable;
import android.text.TextWatcher;

class ClampingTextWatcher implements TextWatcher {
    final LokEditor editor;

    ClampingTextWatcher(LokEditor lokEditor) {
        this.editor = lokEditor;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Typing 250 becomes 100 and 0 becomes 1; the rewrite fires the watcher again, but the
            // new text is in range, so it stops there.
            int newTraction = Integer.parseInt(s.toString());
            if (newTraction > 100) {
                s.replace(0, s.length(), "100", 0, 3);
            } else if (newTraction < 1) {
                s.replace(0, s.length(), "1", 0, 1);
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int progress;
        try {
            progress = Integer.parseInt(s.toString());
        } catch (Exception e) {
            // Empty or non-numeric text moves the bar to 0.
            progress = 0;
        }
        this.editor.tractionBar.setProgress(progress);
    }
}
