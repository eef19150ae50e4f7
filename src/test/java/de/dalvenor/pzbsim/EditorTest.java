/*
 * Drives the four image editors, the Editoren menu and the Manager under Robolectric with native
 * graphics, so bitmaps really encode to PNG and decode again. Before each test a fake gallery
 * provider is registered under the "media" authority, and it answers every pick with the path of a
 * PNG written to a temporary folder. saveFlow and pick walk each editor through its refusals, a
 * pick and a save, and rows reads back what landed in that editor's database. Gallery.path is
 * static state shared by every test, which is why setUpGallery resets it each time.
 */
package de.dalvenor.pzbsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The editors as a user runs them: pick an image from the gallery, name it, save it into the
 * database that Einstellungen reads, and the refusals on the way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Toast text expected when the name has fewer than two characters.
     */
    static final String NAME_REFUSED = "Bitte Namen eingeben! (Mehr als 2 Zeichen)";
    /**
     * Toast text expected when no usable image has been picked.
     */
    static final String IMAGE_REFUSED = "Bitte Grafik auswählen!";

    /**
     * Holds the picked image file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUpGallery() throws Exception {
        // Registering under "media" makes queries on MediaStore's external image URI reach Gallery
        // instead of a real media store.
        Robolectric.setupContentProvider(Gallery.class, "media");
        File file = folder.newFile("picked.png");
        // The default image is 24 x 12 pixels, the size that saveFlow checks after saving.
        Files.write(file.toPath(), EinstellungenTest.png(24, 12));
        Gallery.path = file.getPath();
    }

    @Test
    public void editorenButtonsStartEachEditorAndTheTutorial() {
        // setup() runs the activity up to resumed, so its layout and click handlers exist.
        Editoren editoren = Robolectric.buildActivity(Editoren.class).setup().get();
        HauptmenueTest.assertClickStarts(editoren, R.id.LokEditorBTN, "Lok-Editor", LokEditor.class);
        HauptmenueTest.assertClickStarts(editoren, R.id.HintergrundEditorBTN, "Hintergrund-Editor", HintergrundEditor.class);
        HauptmenueTest.assertClickStarts(editoren, R.id.LandschaftsEditorBTN, "Landschafts-Editor", LandschaftsEditor.class);
        HauptmenueTest.assertClickStarts(editoren, R.id.GleisEditorBTN, "Gleis-Editor", GleisEditor.class);
        HauptmenueTest.assertClickStarts(editoren, R.id.ManagerBTN, "Manager", Manager.class);

        // The tutorial button is checked separately because it opens a web page through
        // ACTION_VIEW and not an app activity.
        editoren.findViewById(R.id.TutorialBTN).performClick();
        Intent tutorial = shadowOf(editoren).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals("http://forum.example/viewforum.php?f=14", tutorial.getDataString());
    }

    @Test
    public void lokEditorSavesNameTractionAndImage() throws Exception {
        // A fresh activity starts with an empty gallery pick and nothing saved yet.
        LokEditor editor = Robolectric.buildActivity(LokEditor.class).setup().get();
        SeekBar bar = editor.findViewById(R.id.beschleunigungsBar);
        EditText text = editor.findViewById(R.id.TextBesch);

        // A real touch sets the progress, and the text field must then echo it.
        drag(bar);
        assertEquals(String.valueOf(bar.getProgress()), text.getText().toString());
        // Typed values are clamped to 1 through 100, and the bar follows the clamped text: 250
        // becomes 100, 0 becomes 1, and 64 is kept as it is.
        text.setText("250");
        assertEquals("100", text.getText().toString());
        assertEquals(100, bar.getProgress());
        text.setText("0");
        assertEquals("1", text.getText().toString());
        assertEquals(1, bar.getProgress());
        text.setText("64");
        assertEquals(64, bar.getProgress());

        // Saving stores the bar's last value, 64, as zugkraft next to the name and the image.
        saveFlow(editor, R.id.editLokName, R.id.grafikAuswahl, LokEditor.requestCode, R.id.lokGrafik,
                R.id.lokSpeichern, "Lok gespeichert!", "CustomLoks.db", "loks");
        Cursor row = rows(editor, "CustomLoks.db", "loks");
        row.moveToFirst();
        assertEquals(64, row.getInt(row.getColumnIndex("zugkraft")));

        // A camera photo is taken at the power-of-two fraction that fits 1024 pixels.
        Files.write(new File(Gallery.path).toPath(), EinstellungenTest.png(4000, 3000));
        // A 4000 x 3000 file is decoded at a quarter, giving 1000 x 750, so the preview is 1000
        // pixels wide.
        pick(editor, R.id.grafikAuswahl, LokEditor.requestCode);
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.lokGrafik)).getDrawable()).getBitmap();
        assertEquals(1000, shown.getWidth());
    }

    @Test
    public void hintergrundEditorSavesNameAndImage() throws Exception {
        // Same flow as the other editors, then a second save with a wider image.
        HintergrundEditor editor = Robolectric.buildActivity(HintergrundEditor.class).setup().get();
        saveFlow(editor, R.id.editHintergrundName, R.id.grafikAuswahlHintergrund, HintergrundEditor.requestCodeImage,
                R.id.hintergrundBild, R.id.hintergrundSpeichern, "Hintergrund gespeichert!", "CustomHintergrund.db", "hintergrund");

        // A sheet the size of backgroundnew is stored whole, wider than the 320 x 470 screen.
        Files.write(new File(Gallery.path).toPath(), EinstellungenTest.png(960, 450));
        // A 960-pixel side already fits 1024, so decodePicked keeps sample size 1 and the full
        // width.
        pick(editor, R.id.grafikAuswahlHintergrund, HintergrundEditor.requestCodeImage);
        editor.findViewById(R.id.hintergrundSpeichern).performClick();
        Cursor row = rows(editor, "CustomHintergrund.db", "hintergrund");
        // moveToLast picks the second save's row; the first row still holds the 24-pixel image.
        row.moveToLast();
        byte[] blob = row.getBlob(row.getColumnIndex("image"));
        assertEquals(960, BitmapFactory.decodeByteArray(blob, 0, blob.length).getWidth());
    }

    @Test
    public void gleisEditorSavesNameAndImage() {
        // Only the common flow applies; the track editor has no extra fields.
        GleisEditor editor = Robolectric.buildActivity(GleisEditor.class).setup().get();
        saveFlow(editor, R.id.editGleisName, R.id.grafikAuswahlGleis, GleisEditor.requestCodeImage,
                R.id.gleisBild, R.id.gleisSpeichern, "Gleis gespeichert!", "CustomGleis.db", "gleis");
    }

    @Test
    public void landschaftsEditorSavesTheObjectCountAndRefusesOneBelowOne() {
        LandschaftsEditor editor = Robolectric.buildActivity(LandschaftsEditor.class).setup().get();
        EditText count = editor.findViewById(R.id.textObjektAnzahl);
        // The count must be set before saveFlow, because saving reads it together with the name
        // and image.
        count.setText("3");
        saveFlow(editor, R.id.editLandschaftsName, R.id.grafikAuswahlLandschaft, LandschaftsEditor.requestCodeImage,
                R.id.landschaftGrafik, R.id.landschaftSpeichern, "Landschaft gespeichert!", "CustomLandschaften.db", "landschaften");
        Cursor row = rows(editor, "CustomLandschaften.db", "landschaften");
        row.moveToFirst();
        assertEquals(3, row.getInt(row.getColumnIndex("objektanzahl")));

        // Empty, non-numeric and zero counts are each refused with the same toast.
        for (String refused : new String[]{"", "viele", "0"}) {
            count.setText(refused);
            editor.findViewById(R.id.landschaftSpeichern).performClick();
            assertEquals("Anzahl der Objekte eingeben!", ShadowToast.getTextOfLatestToast());
        }
        // Still one row, the one from saveFlow, so none of the refused saves wrote anything.
        assertEquals(1, rows(editor, "CustomLandschaften.db", "landschaften").getCount());
    }

    @Test
    public void managerDropsEachTableAndTheEditorsBringThemBack() {
        // The Manager is checked against every database, each with its delete button, toast, table
        // and editor.
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        Object[][] kinds = {
                {R.id.LokLoeschenBTN, "Loks gelöscht!", "CustomLoks.db", "loks", LokEditor.class},
                {R.id.HintergrundLoeschenBTN, "Hintergründe gelöscht!", "CustomHintergrund.db", "hintergrund", HintergrundEditor.class},
                {R.id.LandschaftsLoeschenBTN, "Landschaften gelöscht!", "CustomLandschaften.db", "landschaften", LandschaftsEditor.class},
                {R.id.GleisLoeschenBTN, "Gleise gelöscht!", "CustomGleis.db", "gleis", GleisEditor.class},
        };
        for (Object[] kind : kinds) {
            // The Manager's own context opens the same private database file the editor writes.
            SQLiteDatabase db = manager.openOrCreateDatabase((String) kind[2], Activity.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("name", "alt");
            // Inserting a row ensures the table exists and is not empty before the delete button
            // is pressed.
            db.insert((String) kind[3], null, values);

            // Pressing the button drops the whole table, not just its rows.
            manager.findViewById((Integer) kind[0]).performClick();
            assertEquals(kind[1], ShadowToast.getTextOfLatestToast());
            assertFalse(hasTable(db, (String) kind[3]));
            // A second press with the table already gone must not throw.
            manager.findViewById((Integer) kind[0]).performClick();

            // Building the editor must create the table again, empty, so later saves still have
            // somewhere to go.
            Robolectric.buildActivity((Class<? extends Activity>) kind[4]).setup();
            assertEquals(0, db.rawQuery("SELECT * FROM " + kind[3], null).getCount());
        }
    }

    /**
     * Refuses a short name and then a missing image, picks the gallery image and saves it, which
     * must show savedToast and leave one row whose blob is the picked image as PNG.
     */
    static void saveFlow(Activity editor, int nameId, int pickId, int requestCode, int imageId, int saveId,
                         String savedToast, String database, String table) {
        // name, pick and save run in this order, so each refusal is tested with every earlier
        // requirement already met.
        EditText name = editor.findViewById(nameId);
        // One character is too short, so the save must be refused before the image is checked.
        name.setText("A");
        editor.findViewById(saveId).performClick();
        assertEquals(NAME_REFUSED, ShadowToast.getTextOfLatestToast());
        name.setText("Ab");
        // Kept so the real image path can be restored after the two failing picks.
        String image = Gallery.path;
        for (String path : new String[]{"", null}) {  // an empty "_data", then no cursor at all
            Gallery.path = path;
            pick(editor, pickId, requestCode);
            editor.findViewById(saveId).performClick();
            assertEquals(IMAGE_REFUSED, ShadowToast.getTextOfLatestToast());
        }
        // Restores the path to the 24 x 12 PNG that setUpGallery wrote, for the successful pick
        // below.
        Gallery.path = image;
        // Neither refusal may have written a row.
        assertEquals(0, rows(editor, database, table).getCount());

        pick(editor, pickId, requestCode);
        // The preview must show the decoded picked image at full size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(imageId)).getDrawable()).getBitmap();
        assertEquals(24, shown.getWidth());

        editor.findViewById(saveId).performClick();
        assertEquals(savedToast, ShadowToast.getTextOfLatestToast());
        Cursor row = rows(editor, database, table);
        // Exactly one row: the refused attempts left nothing behind.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Ab", row.getString(row.getColumnIndex("name")));
        byte[] blob = row.getBlob(row.getColumnIndex("image"));
        // The blob starts with the PNG signature, so it must be stored as PNG and not as the raw
        // file.
        assertEquals((byte) 0x89, blob[0]);
        assertEquals('P', blob[1]);
        // Decoding the blob back must give the picked image's 24 x 12 size.
        Bitmap stored = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        assertEquals(24, stored.getWidth());
        assertEquals(12, stored.getHeight());
    }

    /**
     * Clicks "Grafik auswählen", checks the gallery request and answers it with the test's image.
     */
    static void pick(Activity editor, int pickId, int requestCode) {
        // The click must start an activity for a result with the gallery action, URI and this
        // editor's request code; receiveResult then delivers a content URI for item 7 to the
        // editor's onActivityResult. The editor resolves that URI through Gallery.
        editor.findViewById(pickId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        assertEquals(requestCode, request.requestCode);
        // The item number does not matter: Gallery answers every URI with the same path.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static Cursor rows(Activity activity, String database, String table) {
        // The caller moves the cursor; opening the database also creates the file if it is
        // missing.
        return activity.openOrCreateDatabase(database, Activity.MODE_PRIVATE, null)
                .rawQuery("SELECT * FROM " + table, null);
    }

    static boolean hasTable(SQLiteDatabase db, String table) {
        // Looks up the name in SQLite's schema table, so a dropped table gives zero rows.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        return c.getCount() > 0;
    }

    /** Presses the bar in its middle and lets go, as a finger does. */
    static void drag(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        // Presses at the centre of the bar as laid out, so the progress lands near the middle of
        // the range.
        float x = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Any progress above zero shows the touch reached the bar.
        assertTrue(bar.getProgress() > 0);
    }

    /** The gallery's content provider: answers "_data" with the path of the test's image. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests steer it through
         * this field. A null path makes query return no cursor at all.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (path == null) {
                return null;
            }
            // Builds the cursor from the caller's projection and adds a single value, so it fits a
            // query for the "_data" column alone.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by the editors under test; the other methods return fixed values.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
