/*
 * Records the chosen locomotive on Einstellungen, together with addonLok. The test selects row 2
 * "Taurus" with addonLok false and row 6 "Eigenbau", taken from the lok editor's database, with
 * addonLok true.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

class LokSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Settings screen whose lok and addonLok fields this listener sets.
     */
    final Einstellungen settings;

    LokSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.lok = (int) id;
        // Ids above 5 set addonLok and ids below 5 clear it; an id of exactly 5 keeps the previous
        // flag.
        if (this.settings.lok > 5) {
            this.settings.addonLok = true;
        } else if (this.settings.lok < 5) {
            this.settings.addonLok = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
