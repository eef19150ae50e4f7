/*
 * Collects the settings for a simulator run and launches SimActivity with them. onCreate opens
 * four SQLite databases of user-made locomotives, landscapes, backgrounds and tracks. It fills
 * each spinner with built-in entries followed by the stored names and attaches a select listener
 * per spinner, each given this activity. The chosen values live in package-visible fields. When
 * the start button is tapped, checkstartBTN checks the brake percentage against the top speed and
 * then either shows an error or passes the fields to SimActivity as Intent extras. The databases
 * stay open for the activity's lifetime and are closed in onDestroy.
 */
package de.dalvenor.pzbsim;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Einstellungen extends android.support.v7.app.AppCompatActivity {

    /**
     * Handles to the four per-category databases. They are opened in onCreate, used by the name
     * lookups and closed in onDestroy, so the lookups only work between those two calls.
     */
    private SQLiteDatabase lokDatabase;
    private SQLiteDatabase landschaftDatabase;
    private SQLiteDatabase hintergrundDatabase;
    private SQLiteDatabase gleisDatabase;
    /**
     * Receives the message when the brake check blocks the start; onCreate colours it red.
     */
    private TextView errorText;
    private Spinner lokSpinner, zugSpinner, hundertstelSpinner, geschwindigkeitSpinner, bremsstellungSpinner;
    private Spinner signalsystemSpinner, tageszeitSpinner, ueberwachungSpinner;
    private Spinner landschaftSpinner;
    private Spinner hintergrundSpinner;
    private Spinner gleisSpinner;
    /**
     * Selection state is left package-private so classes in the same package can set it.
     * checkstartBTN reads these values and forwards them unchanged to SimActivity.
     */
    int lokAuswahl = 0;
    int zugAuswahl = 0;
    int zug = 0;
    int bremshundertstel = 0;
    int lok = 0;
    int hundertstelAuswahl = 0;
    int geschwindigkeitAuswahl = 0;
    int geschwindigkeitMax = 0;
    int bremsstellung = 0;
    private int zugkraft = 0;
    int tageszeit = 0;
    int signalsystem = 0;
    int ueberwachungsgeschwindigkeit = 0;
    int landschaft = 0;
    int hintergrund = 0;
    int gleis = 0;
    /**
     * Forwarded to SimActivity as they are, alongside the matching selection fields; this class
     * only reads them.
     */
    boolean addonLok = false;
    boolean addonLandschaft = false;
    boolean addonHintergrund = false;
    boolean addonGleis = false;
    /**
     * Fixed spinner entries. A spinner position is an index into its array, so reordering or
     * inserting entries changes what each position means.
     */
    private static final String[] ZUG_GEWICHTE = {"300t", "500t", "700t", "900t", "1100t", "1300t", "1500t"};
    private static final String[] BREMSHUNDERTSTEL = {"30%", "40%", "50%", "60%",
            "70%", "80%", "90%", "100%", "110%", "120%", "130%"};
    private static final String[] GESCHWINDIGKEITEN = {"40km/h", "50km/h", "60km/h", "70km/h", "80km/h", "90km/h", "100km/h", "110km/h", "120km/h", "130km/h", "140km/h", "150km/h", "160km/h"};
    private static final String[] BREMSSTELLUNGEN = {"P", "G"};
    private static final String[] SIGNALSYSTEME = {"H/V - Lichtsignale", "H/V - Formsignale", "Ks - Signale"};
    private static final String[] TAGESZEITEN = {"Tag", "Nacht", "Morgen"};
    private static final String[] UEBERWACHUNG_ANZEIGE = {"Nicht Anzeigen", "Anzeigen"};
    private static final String[] REGEN = {"Kein Regen", "Regen"};

    /**
     * Returns the name column of the loks row with this ID, or null when no row has that ID. In
     * both cases the cursor is closed before returning.
     */
    public String getLokName(int id) {
        String name = null;
        String selectQuery = "SELECT * FROM loks WHERE ID='" + id + "'";
        Cursor c = lokDatabase.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
        }
        c.close();
        return name;
    }

    /**
     * Same lookup as getLokName, against the landschaften table: the first matching row's name, or
     * null if the ID is absent.
     */
    public String getLandschaftName(int id) {
        String name = null;

        String selectQuery = "SELECT * FROM landschaften WHERE ID='" + id + "'";
        Cursor c = landschaftDatabase.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
        }
        c.close();

        return name;
    }

    /**
     * Name lookup in the hintergrund table; null stands for an ID with no row.
     */
    public String getHintergrundName(int id) {
        String name = null;

        String selectQuery = "SELECT * FROM hintergrund WHERE ID='" + id + "'";

        Cursor c = hintergrundDatabase.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
        }

        c.close();

        return name;
    }

    /**
     * Start button handler. It checks the brake percentage against the top speed and starts
     * SimActivity with the current selections only if none of the rules trips.
     */
    public void checkstartBTN(View view) {
        switch (view.getId()) {
            // Example: 60 brake percent with a 110 km/h maximum trips the first rule (60 < 65, 110
            // > 105), and 100 percent with 130 km/h trips the second. 120 percent with 160 km/h
            // passes all three, since 160 is not above 165, and starts the simulation.
            case R.id.startPZBsim:
                // Zu wenige Bremshundertstel für die gewählte Höchstgeschwindigkeit verhindern den Start
                if (bremshundertstel < 65 && geschwindigkeitMax > 105) {
                    errorText.setText("Bremshundertstel zu niedrig!");
                } else if (bremshundertstel > 66 && bremshundertstel < 111 && geschwindigkeitMax > 125) {
                    errorText.setText("Bremshundertstel zu niedrig!");
                } else if (bremshundertstel > 110 && geschwindigkeitMax > 165) {
                    errorText.setText("Bremshundertstel zu niedrig!");
                } else {
                    // The extra keys, including the capitalised Lok, are the names under which
                    // SimActivity can fetch the values, so a key changed here must change there
                    // too.
                    Intent i = new Intent(this, SimActivity.class);
                    i.putExtra("Lok", lok);
                    i.putExtra("zug", zug);
                    i.putExtra("landschaft", landschaft);
                    i.putExtra("hintergrund", hintergrund);
                    i.putExtra("addonLandschaft", addonLandschaft);
                    i.putExtra("addonHintergrund", addonHintergrund);
                    i.putExtra("addonLok", addonLok);
                    i.putExtra("addonGleis", addonGleis);
                    i.putExtra("gleis", gleis);
                    i.putExtra("bremshundertstel", bremshundertstel);
                    i.putExtra("geschwindigkeitMax", geschwindigkeitMax);
                    i.putExtra("bremsstellung", bremsstellung);
                    i.putExtra("zugkraft", zugkraft);
                    i.putExtra("signalsystem", signalsystem);
                    i.putExtra("tageszeit", tageszeit);
                    i.putExtra("ueberwachungsgeschwindigkeit", ueberwachungsgeschwindigkeit);
                    startActivity(i);
                }
        }
    }

    /**
     * Name lookup in the gleis table; returns null when the ID has no row.
     */
    public String getGleisName(int id) {

        String name = null;

        String selectQuery = "SELECT * FROM gleis WHERE ID='" + id + "'";

        Cursor c = gleisDatabase.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
        }

        c.close();

        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.einstellungen);
        //Datenbank öffnen für Loks
        lokDatabase = openOrCreateDatabase("CustomLoks.db", MODE_PRIVATE, null);
        // The table is created if missing, so the COUNT query and the name lookups below never run
        // against an absent table.
        lokDatabase.execSQL("create table if not exists loks (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, zugkraft INT, image blob)");
        //Datenbank öffnen für Landschaften
        landschaftDatabase = openOrCreateDatabase("CustomLandschaften.db", MODE_PRIVATE, null);
        // The columns must match what LandschaftsEditor creates for the same file, since either
        // activity may create the table first.
        landschaftDatabase.execSQL("create table if not exists landschaften (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, objektanzahl INT, image blob)");
        //Datenbank öffnen für Hintergrund
        hintergrundDatabase = openOrCreateDatabase("CustomHintergrund.db", MODE_PRIVATE, null);
        hintergrundDatabase.execSQL("create table if not exists hintergrund (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");
        //Datenbank öffnen für Gleis
        gleisDatabase = openOrCreateDatabase("CustomGleis.db", MODE_PRIVATE, null);
        gleisDatabase.execSQL("create table if not exists gleis (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");
        errorText = (TextView) findViewById(R.id.textErrorEinstellung);
        errorText.setTextColor(Color.RED);
        //Für Gleis Spinner
        gleisSpinner = (Spinner) findViewById(R.id.spinnerGleis);
        // Position 0 is the built-in track. Positions 1 to n hold the names of IDs 1 to n, looked
        // up one at a time, where n is the row count.
        List<String> list = new ArrayList<>();
        list.add("Standard Gleis");
        int anzahlGleis = (int) DatabaseUtils.longForQuery(gleisDatabase, "SELECT COUNT(*) FROM gleis", null);
        // For example, with three stored tracks the loop asks for IDs 1, 2 and 3; an ID without a
        // row adds a null entry to the list.
        for (int id = 1; id < anzahlGleis + 1; id++) {
            list.add(getGleisName(id));
        }
        ArrayAdapter<String> gleisAdapter;
        gleisAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        gleisSpinner.setAdapter(gleisAdapter);
        gleisSpinner.setOnItemSelectedListener(new GleisSelectListener(this));
        //Für Landschaft Spinner
        landschaftSpinner = (Spinner) findViewById(R.id.spinnerLandschaft);
        // Built the same way as the track list: the default landscape first, then one name per ID
        // from 1 to the row count.
        List<String> listLandschaft = new ArrayList<>();
        listLandschaft.add("Standard Landschaft");
        int anzahlLandschaften = (int) DatabaseUtils.longForQuery(landschaftDatabase, "SELECT COUNT(*) FROM landschaften", null);
        for (int id = 1; id < anzahlLandschaften + 1; id++) {
            listLandschaft.add(getLandschaftName(id));
        }
        ArrayAdapter<String> Adapter;
        Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listLandschaft);
        landschaftSpinner.setAdapter(Adapter);
        landschaftSpinner.setOnItemSelectedListener(new LandschaftSelectListener(this));
        //Für Hintergrund Spinner
        hintergrundSpinner = (Spinner) findViewById(R.id.spinnerHintergrund);
        // Background list, built the same way: default entry first, then the names for IDs 1
        // through the row count.
        List<String> list1 = new ArrayList<>();
        list1.add("Standard Hintergrund");
        int anzahlHintergrund = (int) DatabaseUtils.longForQuery(hintergrundDatabase, "SELECT COUNT(*) FROM hintergrund", null);
        for (int id = 1; id < anzahlHintergrund + 1; id++) {
            list1.add(getHintergrundName(id));
        }
        ArrayAdapter<String> HintergrundAdapter;
        HintergrundAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list1);
        hintergrundSpinner.setAdapter(HintergrundAdapter);
        hintergrundSpinner.setOnItemSelectedListener(new HintergrundSelectListener(this));
        //Für Lok Spinner
        lokSpinner = (Spinner) findViewById(R.id.spinnerLok);
        // The six built-in locomotives take positions 0 to 5, so a stored locomotive with ID k
        // lands at position 5 + k.
        List<String> list2 = new ArrayList<>();
        list2.add("E 50");
        list2.add("V100 Ost");
        list2.add("Taurus");
        list2.add("Vossloh G80");
        list2.add("Class 66");
        list2.add("BR 215");
        //Liest die Anzahl der Loks in der Datanbank
        int anzahlLoks = (int) DatabaseUtils.longForQuery(lokDatabase, "SELECT COUNT(*) FROM loks", null);
        for (int id = 1; id < anzahlLoks + 1; id++) {
            list2.add(getLokName(id));
        }
        //ADAPTER
        ArrayAdapter<String> LokAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);
        // The listener is registered on the lok spinner here, but its adapter is attached only
        // further down, after the other spinners are set up.
        lokSpinner.setOnItemSelectedListener(new LokSelectListener(this));
        zugSpinner = (Spinner) findViewById(R.id.SpinnerZug);
        // Each fixed-list spinner gets a plain item layout for the closed view and the dropdown
        // layout for the open list.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ZUG_GEWICHTE);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        zugSpinner.setAdapter(aa);
        zugSpinner.setOnItemSelectedListener(new ZugSelectListener(this));
        hundertstelSpinner = (Spinner) findViewById(R.id.SpinnerHunderstel);
        ArrayAdapter<String> bb = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, BREMSHUNDERTSTEL);
        bb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hundertstelSpinner.setAdapter(bb);
        hundertstelSpinner.setOnItemSelectedListener(new HundertstelSelectListener(this));
        geschwindigkeitSpinner = (Spinner) findViewById(R.id.SpinnerGeschw);
        ArrayAdapter<String> cc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, GESCHWINDIGKEITEN);
        cc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        geschwindigkeitSpinner.setAdapter(cc);
        geschwindigkeitSpinner.setOnItemSelectedListener(new GeschwindigkeitSelectListener(this));
        bremsstellungSpinner = (Spinner) findViewById(R.id.SpinnerBremst);
        ArrayAdapter<String> dd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, BREMSSTELLUNGEN);
        dd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bremsstellungSpinner.setAdapter(dd);
        bremsstellungSpinner.setOnItemSelectedListener(new BremsstellungSelectListener(this));
        //Endgültig
        LokAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Only this call gives the lok spinner its built-in and stored names; before it the
        // spinner has no entries.
        lokSpinner.setAdapter(LokAdapter);
        //Für Signalsystem
        signalsystemSpinner = (Spinner) findViewById(R.id.spinnerSignalsystem);
        ArrayAdapter<String> ee = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SIGNALSYSTEME);
        ee.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        signalsystemSpinner.setAdapter(ee);
        // Positions follow the SIGNALSYSTEME order: 0 for H/V light signals, 1 for H/V semaphore
        // signals, 2 for Ks signals.
        signalsystemSpinner.setOnItemSelectedListener(new SignalsystemSelectListener(this));
        //Für Tageszeit
        tageszeitSpinner = (Spinner) findViewById(R.id.spinnerTageszeit);
        ArrayAdapter<String> ff = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TAGESZEITEN);
        ff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tageszeitSpinner.setAdapter(ff);
        tageszeitSpinner.setOnItemSelectedListener(new TageszeitSelectListener(this));
        //Für ÜberwachungsGeschw
        ueberwachungSpinner = (Spinner) findViewById(R.id.spinnerUeberwachungsgeschwindigkeit);
        ArrayAdapter<String> gg = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UEBERWACHUNG_ANZEIGE);
        gg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ueberwachungSpinner.setAdapter(gg);
        ueberwachungSpinner.setOnItemSelectedListener(new UeberwachungSelectListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing reopens the databases once the activity is gone, so they are closed with it.
        lokDatabase.close();
        landschaftDatabase.close();
        hintergrundDatabase.close();
        gleisDatabase.close();
    }
}
