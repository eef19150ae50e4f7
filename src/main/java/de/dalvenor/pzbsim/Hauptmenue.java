/*
 * Entry screen of the app. Each of its buttons opens one further activity through an explicit
 * intent, and every button shares the same click handler.
 */
package de.dalvenor.pzbsim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: a menu that starts the settings, the editors or the about screen.
 */
public class Hauptmenue extends android.support.v7.app.AppCompatActivity {

    /**
     * Handles every menu button through its onClick attribute. IDs not listed here do nothing.
     */
    public void checkstartBTN(View view) {
        Intent intent;
        // Dispatches on the clicked view's id and builds a fresh Intent with no extras for each
        // case. The menu is not finished, so Back returns to it.
        switch (view.getId()) {
            case R.id.EinstellungenBTN:
                intent = new Intent(this, Einstellungen.class);
                startActivity(intent);
                break;
            case R.id.EditorenBTN:
                intent = new Intent(this, Editoren.class);
                startActivity(intent);
                break;
            case R.id.AboutBTN:
                intent = new Intent(this, About.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, before any button click can reach checkstartBTN.
        setContentView(R.layout.hauptmenue);
    }
}
