/*
 * An activity that builds one custom locomotive record from a typed name, a traction value on a
 * seek bar and a picked picture, and stores it as a row of the loks table in a private SQLite
 * database. onCreate opens or creates that database and table, finds the views and attaches the
 * listeners. A picture result arriving in onActivityResult is decoded, re-encoded as PNG bytes
 * into imageData and shown. The save handler then checks the name and imageData before inserting,
 * so a picture has to arrive before saving succeeds.
 */
package de.dalvenor.pzbsim;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class LokEditor extends android.support.v7.app.AppCompatActivity {
		
	SeekBar tractionBar;
	EditText tractionText;
	
	/**
	 * onActivityResult ignores any result whose request code differs from this value.
	 */
	static int requestCode = 1;

	/**
	 * Stays null until a picture has been decoded, and saving is refused while it is null; it is
	 * not cleared after an insert, so one picture can be saved under several names.
	 */
	private byte[] imageData;
	
	private SQLiteDatabase lokDatabase;
	
	private EditText nameEdit;
	
	public void checkstartBTN(View view)
	{

	   switch( view.getId() )
	   {

	   case R.id.lokSpeichern:

			// Needs at least two characters: "A" is rejected, "AB" passes.
			if(nameEdit.getText().toString().length() > 1)
			{
				if(imageData != null)
				{
					ContentValues newLoks = new ContentValues();
					newLoks.put("name", nameEdit.getText().toString());
					// The stored traction comes from the seek bar's progress, not from the text
					// field.
					newLoks.put("zugkraft", tractionBar.getProgress());
					newLoks.put("image", imageData);
					
					// IDs come from AUTOINCREMENT, so saving the same name twice gives two rows.
					lokDatabase.insert("loks", null, newLoks);
					
					Toast toast = Toast.makeText(getApplicationContext(), "Lok gespeichert!", Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Bitte Grafik auswählen!", Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), "Bitte Namen eingeben! (Mehr als 2 Zeichen)", Toast.LENGTH_LONG);
				toast.show();
			}
		
	   break;
	   }
	}
	
	@Override
	protected void onActivityResult(int rC, int res, Intent intent) {
	    super.onActivityResult(rC, res, intent);

	    // A cancelled pick or a result without data leaves imageData as it was.
	    if (rC == requestCode && res == RESULT_OK && null != intent) {
	        Uri selectedImage = intent.getData();
	        // The MediaStore DATA column turns the returned content URI into a file path for
	        // decoding.
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };

	        Cursor cursor = getContentResolver().query(selectedImage,
	                filePathColumn, null, null, null);
	        // Without a cursor, or with a path that does not decode, the earlier image stays.
	        if (cursor == null) {
	            return;
	        }
	        cursor.moveToFirst();

	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        // Only the path string is needed, so the cursor is closed before the decode.
	        cursor.close();
	     	        
	        Bitmap bitmapThumbnail = ImageChooseClickListener.decodePicked(picturePath);
	        if (bitmapThumbnail == null) {
	            return;
	        }
	        
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // Re-encoding to PNG makes the stored blob one format whatever the source file was.
	        bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
	        byte[] byteArray = stream.toByteArray();
	        
	        
	        // Replaced only after a successful decode and encode, so a failed pick keeps the
	        // earlier picture.
	        imageData = byteArray;
	        
	        ImageView imageView = (ImageView) findViewById(R.id.lokGrafik);
	        imageView.setImageBitmap(bitmapThumbnail);

	        
	    }

	
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lok_editor);
              
    	// Manager opens the same file and can drop loks; the create-if-not-exists below brings the
    	// table back, empty, on the next start.
    	lokDatabase = this.openOrCreateDatabase("CustomLoks.db", MODE_PRIVATE, null);
    	
    	lokDatabase.execSQL("create table if not exists loks (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, zugkraft INT, image blob)");	
    	
    	
    	nameEdit = (EditText) findViewById(R.id.editLokName);
    	
	    tractionBar = (SeekBar)findViewById(R.id.beschleunigungsBar);
	    tractionText = (EditText)findViewById(R.id.TextBesch);
	    
    	Button grafikBrowser = (Button)findViewById(R.id.grafikAuswahl);
    	
    	grafikBrowser.setOnClickListener(new ImageChooseClickListener(this));
	    
	    

	    // The text is set before the watcher is attached, so this first value does not reach
	    // ClampingTextWatcher.
	    tractionText.setText("" + tractionBar.getProgress());
	    
	    tractionBar.setOnSeekBarChangeListener(new SliderTextSyncListener(this));
	    tractionText.addTextChangedListener(new ClampingTextWatcher(this));
        
        

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing reopens the database once the activity is gone, so it is closed with it.
        lokDatabase.close();
    }
}
