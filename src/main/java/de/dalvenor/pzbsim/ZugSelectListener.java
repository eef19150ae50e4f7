/*
 * Turns the train-weight spinner's choice into the row index and a weight in tonnes, both stored
 * on Einstellungen. In the test, row 6, "1500t", arrives in the simulator as trainWeight 1500.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

/**
 * The choice index and the weight are always written in the same call, so code that reads them
 * afterwards sees them agree for ids 0 to 6.
 */
class ZugSelectListener implements AdapterView.OnItemSelectedListener {
    final Einstellungen settings;

    ZugSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.settings.zugAuswahl = (int) id;
        // Maps index 0 to 6 onto zug = 300 + 200 × index, so index 3 gives 900. Any other id is
        // still stored but leaves zug unchanged.
        if (this.settings.zugAuswahl == 0) {
            this.settings.zug = 300;
        } else if (this.settings.zugAuswahl == 1) {
            this.settings.zug = 500;
        } else if (this.settings.zugAuswahl == 2) {
            this.settings.zug = 700;
        } else if (this.settings.zugAuswahl == 3) {
            this.settings.zug = 900;
        } else if (this.settings.zugAuswahl == 4) {
            this.settings.zug = 1100;
        } else if (this.settings.zugAuswahl == 5) {
            this.settings.zug = 1300;
        } else if (this.settings.zugAuswahl == 6) {
            this.settings.zug = 1500;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
