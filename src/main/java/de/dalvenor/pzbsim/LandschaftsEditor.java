/*
 * Adds custom landscapes to the CustomLandschaften database, each made of a name, an object count
 * and a picked image. A button listener starts the image pick. onActivityResult converts the
 * returned URI to a file path, decodes the picture, keeps it as PNG bytes and shows a preview. The
 * save handler parses the count, then checks name, image and count in that order. It inserts one
 * row only when all three pass and otherwise shows a toast for the first check that fails.
 */
package de.dalvenor.pzbsim;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class LandschaftsEditor extends android.support.v7.app.AppCompatActivity {
    private EditText NameLandschaft;
    private EditText ObjektAnzahl;
    private SQLiteDatabase db;
    /**
     * PNG bytes of the latest decoded pick. It is null until a pick succeeds and is reused by
     * every later save until another pick replaces it.
     */
    private byte[] imageByteBild;
    /**
     * Results are handled only when their request code equals this value.
     */
    static int requestCodeImage = 1;

    public void checkstartBTN(View view) {
        switch (view.getId()) {
            case R.id.landschaftSpeichern:
                int ObjektanzahlInt;
                try {
                    // The count is parsed before any other check, but a bad number still lets the
                    // name or image message show first.
                    ObjektanzahlInt = Integer.parseInt(ObjektAnzahl.getText().toString());
                } catch (NumberFormatException e) {
                    // Leere oder ungültige Eingabe gilt als fehlende Objektanzahl
                    ObjektanzahlInt = 0;
                }
                // Worked example: the name "Wald" with an image and the count "abc" parses to 0
                // and reaches the count toast; the same input with "5" inserts a row with
                // objektanzahl 5.
                if (NameLandschaft.getText().toString().length() > 1) {
                    if (imageByteBild != null) {
                        // Counts of zero or below are rejected, including failed parses, which
                        // were mapped to 0.
                        if (ObjektanzahlInt >= 1) {
                            ContentValues values = new ContentValues();
                            values.put("name", NameLandschaft.getText().toString());
                            values.put("objektanzahl", ObjektanzahlInt);
                            values.put("image", imageByteBild);
                            db.insert("landschaften", null, values);
                            Toast.makeText(getApplicationContext(), "Landschaft gespeichert!", Toast.LENGTH_LONG).show();
                            // Logs the table's row count under the tag wad; after a successful
                            // insert it is one higher than before.
                            Log.d("wad", "EINTRÄGE " + DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM landschaften", null));
                        } else {
                            Toast.makeText(getApplicationContext(), "Anzahl der Objekte eingeben!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Bitte Grafik auswählen!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Bitte Namen eingeben! (Mehr als 2 Zeichen)", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == requestCodeImage) {
            if (result == RESULT_OK) {
                if (data != null) {
                    Uri imageUri = data.getData();
                    // The media store's _data column gives the file path that decodePicked takes
                    // instead of the URI.
                    String[] filePathColumn = {"_data"};
                    // Dateipfad des gewählten Bildes ermitteln
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    // Without a cursor, or with a path that does not decode, the earlier image stays.
                    if (cursor == null) {
                        return;
                    }
                    cursor.moveToFirst();
                    String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();

                    Bitmap Bild = ImageChooseClickListener.decodePicked(picturePath);
                    if (Bild == null) {
                        return;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Stored as PNG so the blob format does not depend on the source file; quality
                    // 100 is ignored for lossless PNG.
                    Bild.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imageByteBild = stream.toByteArray();
                    ImageView bild = (ImageView) findViewById(R.id.landschaftGrafik);
                    bild.setImageBitmap(Bild);
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landschafts_editor);
        // Creating the table if missing lets the first save succeed. The columns, including
        // objektanzahl, match what Einstellungen creates for the same file.
        db = openOrCreateDatabase("CustomLandschaften.db", MODE_PRIVATE, null);
        db.execSQL("create table if not exists landschaften (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, objektanzahl INT, image blob)");

        NameLandschaft = (EditText) findViewById(R.id.editLandschaftsName);

        ObjektAnzahl = (EditText) findViewById(R.id.textObjektAnzahl);

        final Button button = (Button) findViewById(R.id.grafikAuswahlLandschaft);
        button.setOnClickListener(new LandschaftImagePickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing reopens the database once the activity is gone, so it is closed with it.
        db.close();
    }
}
