/*
 * Drives the Einstellungen settings screen under Robolectric: it chooses spinner rows, presses
 * start and checks the extras on the intent it sends. SimRun then starts the simulator with that
 * intent, to confirm each choice arrives as the expected locomotive, train, scene and display
 * state. The custom-entry test writes rows straight into the editors' databases and rebuilds the
 * screen, so that its spinners list the new entries.
 */
package de.dalvenor.pzbsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EinstellungenTest {

    @Test
    public void startHandsTheChoicesToSimActivity() {
        // Each select both checks the spinner label and runs the listener, so the Einstellungen
        // fields hold the derived values before start is pressed.
        Einstellungen settings = Robolectric.buildActivity(Einstellungen.class).setup().get();
        select(settings, R.id.spinnerLok, 2, "Taurus");
        select(settings, R.id.SpinnerZug, 6, "1500t");
        select(settings, R.id.SpinnerHunderstel, 7, "100%");
        select(settings, R.id.SpinnerGeschw, 8, "120km/h");
        select(settings, R.id.SpinnerBremst, 0, "P");
        select(settings, R.id.spinnerSignalsystem, 2, "Ks - Signale");
        select(settings, R.id.spinnerTageszeit, 1, "Nacht");
        select(settings, R.id.spinnerUeberwachungsgeschwindigkeit, 1, "Anzeigen");

        Intent started = start(settings);
        // Lok, signalsystem, tageszeit and ueberwachungsgeschwindigkeit pass as row indices, while
        // zug, bremshundertstel and geschwindigkeitMax pass as the derived values 1500, 100 and
        // 120.
        assertEquals(2, started.getIntExtra("Lok", -1));
        assertEquals(1500, started.getIntExtra("zug", -1));
        assertEquals(100, started.getIntExtra("bremshundertstel", -1));
        assertEquals(120, started.getIntExtra("geschwindigkeitMax", -1));
        assertEquals(0, started.getIntExtra("bremsstellung", -1));
        assertEquals(2, started.getIntExtra("signalsystem", -1));
        assertEquals(1, started.getIntExtra("tageszeit", -1));
        assertEquals(1, started.getIntExtra("ueberwachungsgeschwindigkeit", -1));
        // The default false values must not come from missing extras, so the defaults asked for
        // are true.
        assertEquals(false, started.getBooleanExtra("addonLok", true));
        assertEquals(false, started.getBooleanExtra("addonGleis", true));

        SimActivity sim = SimRun.start(started);
        View night = ((ViewGroup) sim.findViewById(android.R.id.content)).getChildAt(0);
        // Tageszeit 1 must colour the root view with this night background.
        assertEquals(0xFF8A9BB0, ((ColorDrawable) night.getBackground()).getColor());
        assertEquals(65, sim.locomotive.traction);
        assertEquals(1500, sim.locomotive.trainWeight);
        assertEquals(100, sim.locomotive.brakePercentage);
        // The locomotive takes its values from the Lok, zug and bremshundertstel extras.
        assertEquals(1, sim.locomotive.sampler.presetLevel);
        // With the 120 km/h choice, the simulator is expected to target 125 and to show 125 in its
        // bottom text after one tick.
        assertEquals(125f, sim.train.targetSpeed, 0f);
        SimRun.tick(sim, 1);
        assertEquals("PZB Vmax: 125.0 km/h", sim.scene.bottomText);
        // The train starts at rest, so the speed display reads zero.
        assertEquals("0.0 km/h", ((TextView) sim.findViewById(R.id.geschwAnzeiger)).getText().toString());
    }

    @Test
    public void tooFewBremshundertstelForTheTopSpeedStartNothing() {
        Einstellungen settings = Robolectric.buildActivity(Einstellungen.class).setup().get();
        // The error line must name the refusal in red, and no activity may start.
        TextView error = settings.findViewById(R.id.textErrorEinstellung);
        int[][] refused = {{3, 7}, {7, 9}};  // 60 % with 110 km/h, 100 % with 130 km/h
        for (int[] choice : refused) {
            select(settings, R.id.SpinnerHunderstel, choice[0], null);
            select(settings, R.id.SpinnerGeschw, choice[1], null);
            settings.findViewById(R.id.startPZBsim).performClick();
            assertEquals("Bremshundertstel zu niedrig!", error.getText().toString());
            assertEquals(Color.RED, error.getCurrentTextColor());
            // Null means no simulator was started for this pair.
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        // 130% with 160 km/h is enough, so start goes through and carries 130.
        select(settings, R.id.SpinnerHunderstel, 10, "130%");
        select(settings, R.id.SpinnerGeschw, 12, "160km/h");
        assertEquals(130, start(settings).getIntExtra("bremshundertstel", -1));
    }

    @Test
    public void customEntriesFlowFromTheEditorsDatabasesIntoTheSimulator() {
        // Building the screen once must leave the custom tables in place, or the inserts below
        // would fail.
        Robolectric.buildActivity(Einstellungen.class).setup();
        SQLiteDatabase loks = db("CustomLoks.db");
        ContentValues lok = named("Eigenbau", png(60, 40));
        // zugkraft 77 must replace the built-in traction in the simulator.
        lok.put("zugkraft", 77);
        loks.insert("loks", null, lok);
        ContentValues landschaft = named("Wald", png(80, 20));
        // objektanzahl 4 is later checked as frame width 80 / 4 = 20.
        landschaft.put("objektanzahl", 4);
        db("CustomLandschaften.db").insert("landschaften", null, landschaft);
        db("CustomHintergrund.db").insert("hintergrund", null, named("Alpen", png(300, 90)));
        db("CustomGleis.db").insert("gleis", null, named("Schotter", png(200, 20)));

        // A second build makes the spinners read the rows just inserted; custom locomotives follow
        // the built-in ones, starting at row 6.
        Einstellungen settings = Robolectric.buildActivity(Einstellungen.class).setup().get();
        select(settings, R.id.spinnerLok, 6, "Eigenbau");
        select(settings, R.id.spinnerLandschaft, 1, "Wald");
        select(settings, R.id.spinnerHintergrund, 1, "Alpen");
        select(settings, R.id.spinnerGleis, 1, "Schotter");
        Intent started = start(settings);
        assertEquals(6, started.getIntExtra("Lok", -1));
        assertTrue(started.getBooleanExtra("addonLok", false));
        assertTrue(started.getBooleanExtra("addonLandschaft", false));
        assertTrue(started.getBooleanExtra("addonHintergrund", false));
        assertTrue(started.getBooleanExtra("addonGleis", false));
        // For a custom track the index passed is the spinner row, 1.
        assertEquals(1, started.getIntExtra("gleis", -1));

        SimActivity sim = SimRun.start(started);
        // With a custom background the root view is expected to be a LinearLayout.
        assertTrue(((ViewGroup) sim.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
        assertEquals(77, sim.locomotive.traction);
        // The locomotive image keeps its stored width of 60.
        assertEquals(60, sim.locoImage.getWidth());
        // The background, stored 90 high, is expected at 30; the plant, stored 20 high, at 10; the
        // track keeps its 200 width.
        assertEquals(30, sim.scene.backgroundBitmap.getHeight());
        assertEquals(200, sim.scene.trackBitmap.getWidth());
        assertEquals(10, sim.scene.plantBitmap.getHeight());
        // The landscape sheet is split into objektanzahl frames: 80 pixels across 4 objects gives
        // 20.
        assertEquals(80 / 4, SimRun.field(SimRun.field(sim.scene, "treeModelA"), "frameWidth"));
    }

    static void select(Einstellungen settings, int spinnerId, int position, String shown) {
        Spinner spinner = settings.findViewById(spinnerId);
        // A null label skips the check for rows whose label is not under test.
        if (shown != null) {
            assertEquals(shown, spinner.getItemAtPosition(position));
        }
        spinner.setSelection(position);
        // Idling the main looper delivers the spinner's selection callback, so the listener has
        // run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent start(Einstellungen settings) {
        // Pressing start must launch SimActivity; the intent is returned so its extras can be
        // checked.
        settings.findViewById(R.id.startPZBsim).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SimActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static SQLiteDatabase db(String name) {
        // Uses the application context, so it opens the same private database files as the
        // activities.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /**
     * Builds the name and image columns that all four editor tables share.
     */
    static ContentValues named(String name, byte[] image) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("image", image);
        return values;
    }

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill keeps the image valid; only its size matters to the tests.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 gives bytes that BitmapFactory decodes back to the same width and
        // height.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
