/*
 * Turns the brake-percentage spinner's choice into the row index and the bremshundertstel value
 * stored on Einstellungen. The settings screen compares that value with the chosen top speed. In
 * the test, index 3 (60) with 110 km/h and index 7 (100) with 130 km/h are refused, while index 10
 * (130) with 160 km/h starts.
 */
package de.dalvenor.pzbsim;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shared settings screen; hundertstelAuswahl and bremshundertstel are both written on it.
 */
class HundertstelSelectListener implements AdapterView.OnItemSelectedListener {
    final Einstellungen settings;

    HundertstelSelectListener(Einstellungen einstellungen) {
        this.settings = einstellungen;
    }

    /**
     * Runs on each new selection. Both fields change together only for ids 0 to 10, so a larger id
     * leaves bremshundertstel describing an earlier choice.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The index is the adapter row id, so the list entries must stay in the same order as
        // these branches.
        this.settings.hundertstelAuswahl = (int) id;
        // Maps index 0 to 10 onto bremshundertstel = 30 + 10 × index, so index 7 gives 100. An id
        // outside that range is stored but keeps the previous value.
        if (this.settings.hundertstelAuswahl == 0) {
            this.settings.bremshundertstel = 30;
        } else if (this.settings.hundertstelAuswahl == 1) {
            this.settings.bremshundertstel = 40;
        } else if (this.settings.hundertstelAuswahl == 2) {
            this.settings.bremshundertstel = 50;
        } else if (this.settings.hundertstelAuswahl == 3) {
            this.settings.bremshundertstel = 60;
        } else if (this.settings.hundertstelAuswahl == 4) {
            this.settings.bremshundertstel = 70;
        } else if (this.settings.hundertstelAuswahl == 5) {
            this.settings.bremshundertstel = 80;
        } else if (this.settings.hundertstelAuswahl == 6) {
            this.settings.bremshundertstel = 90;
        } else if (this.settings.hundertstelAuswahl == 7) {
            this.settings.bremshundertstel = 100;
        } else if (this.settings.hundertstelAuswahl == 8) {
            this.settings.bremshundertstel = 110;
        } else if (this.settings.hundertstelAuswahl == 9) {
            this.settings.bremshundertstel = 120;
        } else if (this.settings.hundertstelAuswahl == 10) {
            this.settings.bremshundertstel = 130;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
