/*
 * Tests the cab without scenarios: the dice stay at 0. Each test starts SimActivity through SimRun
 * and presses buttons with press, which sends real touch events and drains the main looper. It
 * advances time with SimRun.tick, so displays, lamps and players can be read at once. Influences
 * are simulated by setting the train's flags directly. The last test steps through the lifecycle
 * to check that the render thread, the static players and the timer follow it.
 */
package de.dalvenor.pzbsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The simulator as SimActivity runs it: each tick is the Timer's task and its SimTicker, each
 * button a click on the cab's view.
 */
@RunWith(RobolectricTestRunner.class)
public class SimActivityTest {

    @Test
    public void eachTickShowsSpeedNotchAndPipePressureAndMovesTheTrack() {
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 120));
        // At standstill and notch 0, speed and notch show one decimal and the pipe shows its full
        // 5.0 bar.
        SimRun.tick(sim, 1);
        assertEquals("0.0 km/h", text(sim, R.id.geschwAnzeiger));
        assertEquals("0.0", text(sim, R.id.fahrstufeAnzeige));
        assertEquals("5.0 bar", text(sim, R.id.hllDruck));

        press(sim, R.id.fahrstufeAufTaster, 1);
        SimRun.tick(sim, 30);
        assertEquals("1.0", text(sim, R.id.fahrstufeAnzeige));
        assertTrue(sim.speed > 0);
        assertEquals(sim.speed + " km/h", text(sim, R.id.geschwAnzeiger));
        // The track moves at the train speed times -0.15; for example, 20 km/h gives a track speed
        // of -3.0.
        assertEquals(-(sim.speed * 0.15), sim.scene.trackModel.speed, 0.001);
    }

    @Test
    public void cabControlsDriveAndBrakeTheTrain() {
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 120));
        press(sim, R.id.fahrstufeAufTaster, 3);
        // Forty ticks let the notch reach 3.0; ten more must still raise the speed.
        SimRun.tick(sim, 40);
        assertEquals("3.0", text(sim, R.id.fahrstufeAnzeige));
        float driving = sim.speed;
        SimRun.tick(sim, 10);
        assertTrue(sim.speed > driving);

        press(sim, R.id.fahrstufeAbTaster, 1);
        SimRun.tick(sim, 1);
        assertEquals("2.0", text(sim, R.id.fahrstufeAnzeige));
        // Release is pressed while no brake is applied, and applying must stay false.
        press(sim, R.id.bremseLoesenTaster, 1);
        assertFalse(sim.locomotive.applying);

        press(sim, R.id.bremseAnlegenTaster, 1);
        SimRun.tick(sim, 10);
        assertTrue(sim.pipePressure < 5.0f);
        assertEquals(sim.pipePressure + " bar", text(sim, R.id.hllDruck));
        assertEquals("0.0", text(sim, R.id.fahrstufeAnzeige));
        float braking = sim.speed;
        SimRun.tick(sim, 10);
        assertTrue(sim.speed < braking);

        // Releasing may need several presses, so the loop tries at most three and stops once the
        // pipe is back at 5.0 bar.
        for (int press = 0; press < 3 && sim.pipePressure < 5.0f; press++) {
            press(sim, R.id.bremseLoesenTaster, 1);
            SimRun.tick(sim, 5);
        }
        assertEquals("5.0 bar", text(sim, R.id.hllDruck));
    }

    @Test
    public void startProgramForcesAStopAbove45AndFreiAtStandstillReleasesIt() {
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 120));
        press(sim, R.id.fahrstufeAufTaster, 10);
        SimRun.tick(sim, 20);
        // Ten notch presses aim higher, but the start program holds targetSpeed at 45.
        assertEquals(45f, sim.train.targetSpeed, 0f);
        // The loop ends on the first tick that takes speed over 45 with no emergency so far; the
        // next tick must set it.
        while (sim.speed <= 45) {
            assertFalse(sim.train.emergency);
            SimRun.tick(sim, 1);
        }
        SimRun.tick(sim, 1);
        assertTrue(sim.train.emergency);
        assertTrue(SimActivity.pzbPlayer.isPlaying());
        // The union of images seen on the 1000 Hz and 500 Hz lamps over 14 ticks must be exactly
        // yellow and red, each both lit and dark, so both colours blink within that time.
        Set<Integer> blink = new HashSet<>();
        for (int i = 0; i < 14; i++) {
            SimRun.tick(sim, 1);
            blink.add(lamp(sim, R.id.img1000));
            blink.add(lamp(sim, R.id.img500));
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.gelban, R.drawable.gelbaus, R.drawable.rotan, R.drawable.rotaus)), blink);
        assertEquals("0.0 bar", text(sim, R.id.hllDruck));

        // While moving, Frei leaves the emergency on, and the loco stays locked until standstill
        // despite the raised notch, ending at stage 0.
        press(sim, R.id.freiTaster, 1);
        assertTrue(sim.train.emergency);
        press(sim, R.id.fahrstufeAufTaster, 1);
        while (sim.speed > 0) {
            SimRun.tick(sim, 1);
            assertTrue(sim.locomotive.locked);
        }
        assertEquals(0, sim.locomotive.stage);

        press(sim, R.id.freiTaster, 1);
        assertFalse(sim.train.emergency);
        assertFalse(sim.locomotive.locked);
        assertFalse(SimActivity.pzbPlayer.isPlaying());
        assertEquals(R.drawable.rotaus, lamp(sim, R.id.img500));
    }

    @Test
    public void freiWhileMovingEndsTheStartProgramAndLightsTheClassLamp() {
        // For example, 130 with position 1 lights the 55 lamp, the same as 60 with position 0.
        int[][] classes = {  // Bremshundertstel, Bremsstellung, lit lamp
                {60, 0, R.id.img55}, {100, 0, R.id.img70}, {130, 0, R.id.img85}, {130, 1, R.id.img55}};
        int[] lamps = {R.id.img55, R.id.img70, R.id.img85};
        int[] on = {R.drawable.blauan55, R.drawable.blauan70, R.drawable.blauan85};
        int[] off = {R.drawable.blauaus55, R.drawable.blauaus70, R.drawable.blauaus85};
        for (int[] choice : classes) {
            SimActivity sim = SimRun.start(SimRun.intent(choice[0], choice[1], 120));
            press(sim, R.id.fahrstufeAufTaster, 1);
            SimRun.tick(sim, 30);
            // Unlike the standstill case, Frei comes here above 5 km/h; it must still end the
            // start program, leaving brakeReady false and targetSpeed above 100.
            assertTrue(sim.speed > 5);
            assertEquals(45f, sim.train.targetSpeed, 0f);
            press(sim, R.id.freiTaster, 1);
            SimRun.tick(sim, 1);
            assertFalse(sim.brakeReady);
            assertTrue(sim.train.targetSpeed > 100);
            for (int i = 0; i < lamps.length; i++) {
                // Exactly one blue lamp is lit, and each lamp is compared with its own lit or dark
                // image.
                assertEquals(lamps[i] == choice[2] ? on[i] : off[i], lamp(sim, lamps[i]));
            }
        }
    }

    @Test
    public void wachsamAcknowledgesAnInfluenceAndWithoutItTheAlarmComesAfterAbout4s() {
        SimActivity unanswered = SimRun.start(SimRun.intent(100, 0, 120));
        influence(unanswered);
        // No alarm 58 ticks after the influence, but an alarm by tick 63, so it must fall between
        // ticks 59 and 63.
        SimRun.tick(unanswered, 58);
        assertFalse(unanswered.train.emergency);
        SimRun.tick(unanswered, 5);
        assertTrue(unanswered.train.emergency);

        SimActivity answered = SimRun.start(SimRun.intent(100, 0, 120));
        influence(answered);
        SimRun.tick(answered, 20);
        // Wachsam after 20 ticks sets cleared, and 80 more ticks, well past the unanswered alarm
        // point, bring no emergency.
        press(answered, R.id.wachsamTaster, 1);
        assertTrue(answered.train.cleared);
        SimRun.tick(answered, 80);
        assertFalse(answered.train.emergency);
    }

    @Test
    public void befehlTogglesItsOverrideAndTheBuzzer() {
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 120));
        press(sim, R.id.befehlTaster, 1);
        SimRun.tick(sim, 1);
        assertEquals(40f, sim.train.targetSpeed, 0f);
        assertTrue(SimActivity.pzbPlayer.isPlaying());

        press(sim, R.id.befehlTaster, 1);
        SimRun.tick(sim, 1);
        // After the second press the value is 125, not the 120 top speed given in the intent.
        assertEquals(125f, sim.train.targetSpeed, 0f);
        assertFalse(SimActivity.pzbPlayer.isPlaying());
    }

    @Test
    public void overTheTopSpeedTheSpeedTurnsRedAndTheHintShows() {
        // Top speed is 40 here; the loop below drives on until the speed passes 41.
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 40));
        press(sim, R.id.fahrstufeAufTaster, 10);
        SimRun.tick(sim, 10);
        press(sim, R.id.freiTaster, 1);
        while (sim.speed <= 41) {
            SimRun.tick(sim, 1);
        }
        // One tick after passing 41, the speed display must be red and the hint set.
        SimRun.tick(sim, 1);
        TextView speed = sim.findViewById(R.id.geschwAnzeiger);
        assertEquals(Color.RED, speed.getCurrentTextColor());
        assertEquals("Geschwindigkeitsüberschreitung!", sim.scene.hintText);
        // drawFrame records one frame: the hint is the third text drawn, index 2, in red. After
        // braking below 41 only two texts remain.
        Canvas frame = SimRun.drawFrame(sim.scene);
        assertEquals("Geschwindigkeitsüberschreitung!", shadowOf(frame).getDrawnTextEvent(2).text);
        assertEquals(Color.RED, shadowOf(frame).getDrawnTextEvent(2).paint.getColor());

        press(sim, R.id.bremseAnlegenTaster, 1);
        while (sim.speed >= 41) {
            SimRun.tick(sim, 1);
        }
        assertEquals(Color.BLACK, speed.getCurrentTextColor());
        assertNull(sim.scene.hintText);
        assertEquals(2, shadowOf(SimRun.drawFrame(sim.scene)).getTextHistoryCount());
    }

    @Test
    public void theFifthClickOnTheBefLampStartsTheMusicAndTheTenthPausesIt() {
        SimActivity sim = SimRun.start(SimRun.intent(100, 0, 120));
        // SimRun records every MediaPlayer created, so the newest made from R.raw.epic is the
        // music player.
        MediaPlayer music = SimRun.player(R.raw.epic);
        ImageView bef = sim.findViewById(R.id.imgbef);
        for (int click = 1; click <= 10; click++) {
            bef.performClick();
            // Clicks 1 to 4 leave the music off, clicks 5 to 9 keep it playing, and click 10
            // pauses it.
            assertEquals(click >= 5 && click < 10, music.isPlaying());
        }
        assertTrue(music.isLooping());
    }

    @Test
    public void pauseAndResumeStopAndStartTheRenderThreadStopReleasesThePlayersAndDestroyEndsTheTimer() {
        ActivityController<SimActivity> controller = SimRun.launch(SimRun.intent(100, 0, 120));
        SimActivity sim = controller.get();
        // setup has run through resume, so the render thread is running.
        assertTrue(sim.scene.running);
        controller.pause();
        assertFalse(sim.scene.running);

        // The buzzer is kept before stop, which sets the static field to null; END shows that the
        // player was released.
        MediaPlayer buzzer = SimActivity.pzbPlayer;
        controller.stop();
        assertNull(SimActivity.pzbPlayer);
        assertNull(SimActivity.clickPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(buzzer).getState());
        assertFalse(sim.active);

        // After restart and resume the buzzer is a new instance, already prepared.
        controller.restart().resume();
        assertTrue(sim.scene.running);
        assertTrue(sim.active);
        assertNotSame(buzzer, SimActivity.pzbPlayer);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(SimActivity.pzbPlayer).getState());

        controller.pause().stop().destroy();
        // After destroy the timer is cancelled, so Timer.schedule throws IllegalStateException for
        // any task.
        Timer timer = (Timer) SimRun.field(sim, "timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new SimTimerTask(sim), 0));
    }

    /** The influence that the distant-signal scenario starts on passing the signal. */
    static void influence(SimActivity sim) {
        // Sets the flags the scenario would set, without moving the train.
        sim.train.active = true;
        sim.train.warning = true;
    }

    /** Touches the button and lets go, as a finger does, the given number of times. */
    static void press(SimActivity sim, int buttonId, int times) {
        View button = sim.findViewById(buttonId);
        for (int i = 0; i < times; i++) {
            // Both events share the down time, and the up comes 80 ms later as a short tap at (1,
            // 1) inside the view; idle then runs what the click posted to the main looper.
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(SimActivity sim, int viewId) {
        return ((TextView) sim.findViewById(viewId)).getText().toString();
    }

    static int lamp(SimActivity sim, int viewId) {
        // Lamps are compared by the drawable resource each image was created from.
        return shadowOf(((ImageView) sim.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }
}
