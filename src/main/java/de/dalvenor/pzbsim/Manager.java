/*
 * An activity that wipes all custom content of four kinds (locomotives, backgrounds, landscapes,
 * tracks), each kept in its own private SQLite file. onCreate opens every database and creates its
 * table if missing, so each button has an open handle. checkstartBTN picks the table by the
 * clicked view's id and drops it whole instead of deleting rows. The table returns empty the next
 * time a create-if-not-exists runs: Manager's own onCreate, or LokEditor's for loks. All four
 * handles close in onDestroy.
 */
package de.dalvenor.pzbsim;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class Manager extends android.support.v7.app.AppCompatActivity {
		
	private SQLiteDatabase lokDatabase;
	private SQLiteDatabase landschaftDatabase;
	private SQLiteDatabase hintergrundDatabase;
	private SQLiteDatabase gleisDatabase;
	
	
	/**
	 * Views with any other id fall through the switch and nothing happens.
	 */
	public void checkstartBTN(View view)
	{
	   switch( view.getId() )
	   {
	   case R.id.LokLoeschenBTN:
		    // IF EXISTS makes a second press harmless; the toast is shown whether or not a table
		    // was there.
		    lokDatabase.execSQL("DROP TABLE IF EXISTS loks");
			Toast lokToast = Toast.makeText(getApplicationContext(), "Loks gelöscht!", Toast.LENGTH_LONG);
			lokToast.show();
	      break;
	   case R.id.HintergrundLoeschenBTN:
		   hintergrundDatabase.execSQL("DROP TABLE IF EXISTS hintergrund");
	       Toast hintergrundToast = Toast.makeText(getApplicationContext(), "Hintergründe gelöscht!", Toast.LENGTH_LONG);
	       hintergrundToast.show();
	      break;
	   case R.id.LandschaftsLoeschenBTN:
		   landschaftDatabase.execSQL("DROP TABLE IF EXISTS landschaften");
	       Toast landschaftsToast = Toast.makeText(getApplicationContext(), "Landschaften gelöscht!", Toast.LENGTH_LONG);
	       landschaftsToast.show();
	      break;
	   case R.id.GleisLoeschenBTN:
		   gleisDatabase.execSQL("DROP TABLE IF EXISTS gleis");
	       Toast gleisToast = Toast.makeText(getApplicationContext(), "Gleise gelöscht!", Toast.LENGTH_LONG);
	       gleisToast.show();
	   break;
	   
	   }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager);
        
    	// The schema matches LokEditor's exactly, so whichever activity runs first creates the
    	// same table.
    	lokDatabase = this.openOrCreateDatabase("CustomLoks.db", MODE_PRIVATE, null);
    	
    	lokDatabase.execSQL("create table if not exists loks (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, zugkraft INT, image blob)");	
    	
    	landschaftDatabase = this.openOrCreateDatabase("CustomLandschaften.db", MODE_PRIVATE, null);
    	
    	// Only landschaften has the extra objektanzahl column; the other content tables hold just
    	// a name and an image.
    	landschaftDatabase.execSQL("create table if not exists landschaften (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, objektanzahl INT, image blob)");    	
    	
    	hintergrundDatabase = this.openOrCreateDatabase("CustomHintergrund.db", MODE_PRIVATE, null);
    	
    	hintergrundDatabase.execSQL("create table if not exists hintergrund (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");	
    	
    	gleisDatabase = this.openOrCreateDatabase("CustomGleis.db", MODE_PRIVATE, null);
    	
    	gleisDatabase.execSQL("create table if not exists gleis (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");	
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
