/*
 * Records the chosen track on Einstellungen along with addonGleis, which marks a track from the
 * editor's database. In the test, row 1, "Schotter" from CustomGleis.db, starts the simulator with
 * addonGleis true.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

class GleisSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Settings screen whose gleis and addonGleis fields this listener keeps in step.
     */
    final Einstellungen settings;

    GleisSelectListener(Einstellungen parent) {
        settings = parent;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Uses the row id, not the position. Id 0 means no track is selected and a positive id
        // means one is; a negative id leaves addonGleis as it was.
        settings.gleis = (int) id;
        if (settings.gleis > 0) {
            settings.addonGleis = true;
        } else if (settings.gleis == 0) {
            settings.addonGleis = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
