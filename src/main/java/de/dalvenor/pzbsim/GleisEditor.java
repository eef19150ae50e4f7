/*
 * Lets the user add a custom track entry, made of a name and a picked image, to the CustomGleis
 * database. A button listener starts the image pick. onActivityResult resolves the returned URI to
 * a file path, decodes the file, keeps it as PNG bytes in a field and shows a preview. The save
 * handler inserts a row only when a name and an image are both present.
 */
package de.dalvenor.pzbsim;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class GleisEditor extends android.support.v7.app.AppCompatActivity {
    private EditText NameGleis;
    private SQLiteDatabase db;
    /**
     * PNG bytes of the last successfully picked image. It is null until a pick succeeds and is
     * kept across saves, so several rows can share one image.
     */
    private byte[] imageByteBild;
    /**
     * Request code compared in onActivityResult; a result with any other code is ignored.
     */
    static int requestCodeImage = 1;

    public void checkstartBTN(View view) {
        switch (view.getId()) {
            case R.id.gleisSpeichern:
                // At least two characters are required, so a one-letter name is rejected. Each
                // valid tap inserts a new row, so tapping twice stores a duplicate.
                if (NameGleis.getText().toString().length() > 1) {
                    if (imageByteBild != null) {
                        ContentValues values = new ContentValues();
                        values.put("name", NameGleis.getText().toString());
                        values.put("image", imageByteBild);
                        db.insert("gleis", null, values);
                        Toast.makeText(getApplicationContext(), "Gleis gespeichert!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Bitte Grafik auswählen!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Bitte Namen eingeben! (Mehr als 2 Zeichen)", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == requestCodeImage) {
            if (result == RESULT_OK) {
                if (data != null) {
                    Uri imageUri = data.getData();
                    // _data is the media store column that holds a file system path, which
                    // decodePicked takes instead of the content URI.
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
                    // PNG is lossless, so the quality argument 100 has no effect; these bytes are
                    // what the save handler stores in the image blob.
                    Bild.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imageByteBild = stream.toByteArray();
                    ImageView bild = (ImageView) findViewById(R.id.gleisBild);
                    bild.setImageBitmap(Bild);
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gleis_editor);
        // Creates the table if missing so the insert works on first use; the schema matches the
        // one Einstellungen creates for the same file.
        db = openOrCreateDatabase("CustomGleis.db", MODE_PRIVATE, null);
        db.execSQL("create table if not exists gleis (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, image blob)");

        NameGleis = (EditText) findViewById(R.id.editGleisName);

        final Button button = (Button) findViewById(R.id.grafikAuswahlGleis);
        button.setOnClickListener(new GleisImagePickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing reopens the database once the activity is gone, so it is closed with it.
        db.close();
    }
}
