/*
 * Checks that the manifest's launch intent opens Hauptmenue, that each of its three buttons shows
 * its word and starts its own screen, and that the About screen shows the about text. Each click
 * is checked by assertClickStarts, which reads the started intent back from the activity's shadow
 * right after that click.
 */
package de.dalvenor.pzbsim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HauptmenueTest {

    @Test
    public void launcherMenuStartsEachScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is resolved from the manifest, so this fails if any other activity
        // becomes the MAIN/LAUNCHER entry.
        assertEquals(Hauptmenue.class.getName(), launch.getComponent().getClassName());
        Hauptmenue menu = Robolectric.buildActivity(Hauptmenue.class, launch).setup().get();

        assertClickStarts(menu, R.id.EinstellungenBTN, "Einstellungen", Einstellungen.class);
        assertClickStarts(menu, R.id.EditorenBTN, "Editoren", Editoren.class);
        Intent about = assertClickStarts(menu, R.id.AboutBTN, "Über", About.class);

        // The About activity is built from the very intent the button started, so whatever that
        // intent carries reaches the screen.
        ViewGroup content = Robolectric.buildActivity(About.class, about).setup().get()
                .findViewById(android.R.id.content);
        // The about text is expected as the first child of the content frame, so the cast needs a
        // TextView there.
        TextView text = (TextView) content.getChildAt(0);
        assertEquals(menu.getString(R.string.about_text), text.getText().toString());
    }

    /**
     * Clicks the button with the given word and returns the intent it started, which must name screen.
     */
    static Intent assertClickStarts(Activity activity, int buttonId, String word, Class<?> screen) {
        Button button = activity.findViewById(buttonId);
        assertEquals(word, button.getText().toString());
        button.performClick();
        // The shadow hands out started intents in order, one per call, so each call sees the
        // intent of its own click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
