/*
 * Copies the brake-setting spinner's choice onto the shared Einstellungen screen, which hands it
 * on as the "bremsstellung" extra when the simulator starts.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected row id, not its position, narrowed to int; a cleared selection keeps the
 * last value.
 */
class BremsstellungSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * The settings screen that owns the spinner; every select listener writes into this same
     * object.
     */
    final Einstellungen settings;

    BremsstellungSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.bremsstellung = (int) id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
