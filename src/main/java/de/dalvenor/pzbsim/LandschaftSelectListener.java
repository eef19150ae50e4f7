/*
 * Records the chosen landscape on Einstellungen, together with addonLandschaft, which marks a
 * landscape from the editor's database. In the test, row 1, "Wald", starts the simulator with the
 * flag true.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

class LandschaftSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Settings screen whose landschaft and addonLandschaft fields are updated together here.
     */
    final Einstellungen settings;

    LandschaftSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.landschaft = (int) id;
        // The addon flag follows the id: a positive id sets it, zero clears it, and a negative id
        // leaves it unchanged.
        if (this.settings.landschaft > 0) {
            this.settings.addonLandschaft = true;
        } else if (this.settings.landschaft == 0) {
            this.settings.addonLandschaft = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
