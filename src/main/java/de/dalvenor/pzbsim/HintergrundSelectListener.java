/*
 * Records the chosen background on Einstellungen, together with addonHintergrund, which marks a
 * background from the editor's database. In the test, row 1, "Alpen", starts the simulator with
 * the flag true.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

class HintergrundSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Settings screen whose hintergrund and addonHintergrund fields are updated together here.
     */
    final Einstellungen settings;

    HintergrundSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.hintergrund = (int) id;
        // The addon flag follows the id: a positive id sets it, zero clears it, and a negative id
        // leaves it unchanged.
        if (this.settings.hintergrund > 0) {
            this.settings.addonHintergrund = true;
        } else if (this.settings.hintergrund == 0) {
            this.settings.addonHintergrund = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
