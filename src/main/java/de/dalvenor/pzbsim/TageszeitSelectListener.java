/*
 * Copies the time-of-day spinner's choice onto Einstellungen; in the test, row 1, "Nacht", gives
 * the simulator its night background.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected row id, not its position, narrowed to int; a cleared selection keeps the
 * last value.
 */
class TageszeitSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Shared settings screen; only its tageszeit field is written.
     */
    final Einstellungen settings;

    TageszeitSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.tageszeit = (int) id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
