/*
 * Turns the top-speed spinner's choice into two values on Einstellungen: the raw row index and the
 * km/h cap derived from it. The test shows row 8, labelled "120km/h", reaching the simulator as
 * geschwindigkeitMax 120. The settings screen also checks this cap against bremshundertstel and
 * refuses to start when the brake percentage is too low for it.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

class GeschwindigkeitSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Shared settings screen; the listener holds it for as long as the spinner keeps the listener.
     */
    final Einstellungen settings;

    GeschwindigkeitSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    /**
     * Both fields are written on every call, so geschwindigkeitAuswahl and geschwindigkeitMax
     * agree only for ids 0 to 12; any other id leaves them out of step.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each branch relies on the row id matching the list order; reordering the entries changes
        // the mapped value.
        this.settings.geschwindigkeitAuswahl = (int) id;
        // Maps index 0 to 12 onto geschwindigkeitMax = 40 + 10 × index, so index 0 gives 40 and
        // index 12 gives 160. Other ids are stored but keep the previous maximum.
        if (this.settings.geschwindigkeitAuswahl == 0) {
            this.settings.geschwindigkeitMax = 40;
        } else if (this.settings.geschwindigkeitAuswahl == 1) {
            this.settings.geschwindigkeitMax = 50;
        } else if (this.settings.geschwindigkeitAuswahl == 2) {
            this.settings.geschwindigkeitMax = 60;
        } else if (this.settings.geschwindigkeitAuswahl == 3) {
            this.settings.geschwindigkeitMax = 70;
        } else if (this.settings.geschwindigkeitAuswahl == 4) {
            this.settings.geschwindigkeitMax = 80;
        } else if (this.settings.geschwindigkeitAuswahl == 5) {
            this.settings.geschwindigkeitMax = 90;
        } else if (this.settings.geschwindigkeitAuswahl == 6) {
            this.settings.geschwindigkeitMax = 100;
        } else if (this.settings.geschwindigkeitAuswahl == 7) {
            this.settings.geschwindigkeitMax = 110;
        } else if (this.settings.geschwindigkeitAuswahl == 8) {
            this.settings.geschwindigkeitMax = 120;
        } else if (this.settings.geschwindigkeitAuswahl == 9) {
            this.settings.geschwindigkeitMax = 130;
        } else if (this.settings.geschwindigkeitAuswahl == 10) {
            this.settings.geschwindigkeitMax = 140;
        } else if (this.settings.geschwindigkeitAuswahl == 11) {
            this.settings.geschwindigkeitMax = 150;
        } else if (this.settings.geschwindigkeitAuswahl == 12) {
            this.settings.geschwindigkeitMax = 160;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
