/*
 * Shows the about screen by inflating its layout when the activity is created.
 */
package de.dalvenor.pzbsim;

import android.os.Bundle;

public class About extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
