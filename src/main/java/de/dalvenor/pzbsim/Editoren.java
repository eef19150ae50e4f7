/*
 * Serves as a menu screen: every button goes through one click handler, which opens an editor
 * activity, the manager or an external forum page.
 */
package de.dalvenor.pzbsim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class Editoren extends android.support.v7.app.AppCompatActivity {

    /**
     * Click handler named from the layout. It branches on the tapped view's id and starts the
     * matching activity; an id not listed here does nothing.
     */
    public void checkstartBTN(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.LokEditorBTN:
                intent = new Intent(this, LokEditor.class);
                startActivity(intent);
                break;
            case R.id.HintergrundEditorBTN:
                intent = new Intent(this, HintergrundEditor.class);
                startActivity(intent);
                break;
            case R.id.LandschaftsEditorBTN:
                intent = new Intent(this, LandschaftsEditor.class);
                startActivity(intent);
                break;
            case R.id.GleisEditorBTN:
                intent = new Intent(this, GleisEditor.class);
                startActivity(intent);
                break;
            case R.id.ManagerBTN:
                intent = new Intent(this, Manager.class);
                startActivity(intent);
                break;
            case R.id.TutorialBTN:
                // Hands the web page to whatever installed app handles ACTION_VIEW for that URI,
                // instead of to an activity of this app.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://forum.example/viewforum.php?f=14"));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editoren);
    }
}
