/*
 * Drives three scenarios. rolling starts the train, ends the start program and sets the dice, then
 * each step writes distance or travelled straight into the model and ticks once, so every check
 * sees the state one tick after that point. Flags that the render loop would raise are set by
 * hand: stopSignalOn, lfSignalPassed and the first and second train done flags. Each test also
 * starts fresh activities for another aspect or pzbMode of the same scenario.
 */
package de.dalvenor.pzbsim;

import static de.dalvenor.pzbsim.SimActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The three scenarios that SimTicker draws while the train moves, each through the real tick with
 * the dice answering its number. Where a step waits on a flag that TrainSimView's render loop
 * raises (an object within the loco's width), the test raises it as that loop would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {

    @Test
    public void distantSignalWithBeaconsInfluenceAndMainSignal() {
        SimActivity sim = rolling(SimRun.intent(100, 0, 120), 2, 0);  // scenario 3, signalAspect 1
        assertTrue(sim.scene.leftTrackActive);
        assertEquals(250, sim.train.influenceStart);
        // Each travel checks the first tick at its distance: the three tracks light in turn at 0,
        // 79 and 154 m.
        travel(sim, 79);
        assertTrue(sim.scene.middleTrackActive);
        travel(sim, 154);
        assertTrue(sim.scene.rightTrackActive);
        // The distant signal is still off at 154 m and is on at 251 m, one past the influenceStart
        // of 250.
        assertFalse(sim.scene.vorSignalActive);
        travel(sim, 251);
        assertTrue(sim.scene.vorSignalActive);
        assertEquals(0, sim.scene.vorSignalState);

        // Raising stopSignalOn for one tick starts the influence; topText stays a single space
        // until Wachsam is pressed.
        passSignal(sim);
        assertTrue(sim.train.warning);
        assertEquals(" ", sim.scene.topText);
        press(sim, R.id.wachsamTaster, 1);
        SimRun.tick(sim, 1);
        // After Wachsam the text counts down to 1100 m; at a distance of 251.0 it would read "500
        // Hz in: 849m", with the difference truncated.
        assertEquals("500 Hz in: " + (int) (1100 - sim.train.distance) + "m", sim.scene.topText);
        travel(sim, 1101);
        assertEquals("Hp 0 in: " + (int) (1250 - sim.train.distance) + "m", sim.scene.topText);
        assertFalse(sim.scene.hauptSignalActive);
        travel(sim, 1251);
        assertTrue(sim.scene.hauptSignalActive);
        assertEquals(0, sim.scene.hauptSignalState);
        // At 1481 m the main signal has left and the warning is over, with no emergency in this
        // aspect.
        travel(sim, 1481);
        assertFalse(sim.scene.hauptSignalActive);
        assertFalse(sim.train.warning);
        assertFalse(sim.emergencyTriggered);
        assertFalse(sim.train.emergency);

        // Signal system 2 switches the texts to Ks signals; in this aspect the run goes into an
        // emergency at 1481 m, which ends by 1751 m with the toast.
        SimActivity ks = rolling(SimRun.intent(100, 0, 120).putExtra("signalsystem", 2), 2, 2);  // signalAspect 3
        travel(ks, 251);
        assertEquals(2, ks.scene.vorSignalState);
        passSignal(ks);
        assertTrue(ks.train.warning);
        press(ks, R.id.wachsamTaster, 1);
        SimRun.tick(ks, 1);
        assertEquals("Ks 1 + Zs 3 Kz 4 in: " + (int) (1250 - ks.train.distance) + "m", ks.scene.topText);
        travel(ks, 1481);
        assertTrue(ks.emergencyTriggered);
        travel(ks, 1751);
        assertFalse(ks.emergencyTriggered);
        // The toast is read as the latest shown in this test, so it belongs to the tick at 1751 m.
        assertEquals("Anschließender Weichenbereich verlassen", ShadowToast.getTextOfLatestToast());

        // In this aspect passing the distant signal sets emergencyTriggered while warning stays
        // off.
        SimActivity clear = rolling(SimRun.intent(100, 0, 120), 2, 1);  // signalAspect 2: no influence
        travel(clear, 251);
        passSignal(clear);
        assertTrue(clear.emergencyTriggered);
        assertFalse(clear.train.warning);
    }

    @Test
    public void lf6BoardInfluenceThenLf7Board() {
        SimActivity sim = rolling(SimRun.intent(100, 0, 120), 27, 1);  // scenario 28, signalAspect 2
        assertTrue(sim.scene.lf6Active);
        assertEquals(2, sim.scene.lfSignalState);
        assertFalse(sim.train.warning);

        // The loop's flag for the Lf 6 board within the loco's width; one tick with it raised
        // starts the influence.
        sim.scene.lfSignalPassed = true;
        SimRun.tick(sim, 1);
        assertTrue(sim.train.warning);
        assertEquals(" ", sim.scene.topText);
        press(sim, R.id.wachsamTaster, 1);
        SimRun.tick(sim, 1);
        // Here the distance is truncated before subtracting, so at 251.4 m the text reads "Lf 7
        // in: 749m", where the 500 Hz form would give 748.
        assertEquals("Lf 7 in: " + (1000 - (int) sim.train.distance) + "m", sim.scene.topText);
        assertFalse(sim.scene.lf7Active);
        travel(sim, 1001);
        assertTrue(sim.scene.lf7Active);
        // By 1251 m the scenario has ended: lfScenario drops, and both boards and the warning are
        // cleared.
        travel(sim, 1251);
        assertFalse(sim.lfScenario);
        assertFalse(sim.scene.lf6Active);
        assertFalse(sim.scene.lf7Active);
        assertFalse(sim.train.warning);
    }

    @Test
    public void levelCrossingOpenWithInfluenceOrClosed() {
        SimActivity open = rolling(SimRun.intent(100, 0, 120), 141, 1);  // scenario 142, mode 0
        assertEquals(0, open.pzbMode);
        assertTrue(open.scene.firstTrainActive);
        assertEquals(240, open.train.influenceStart);
        // This scenario counts travelled, not distance; the first tick after firstTrainDone
        // already moves it above 0.
        open.scene.firstTrainDone = true;
        SimRun.tick(open, 1);
        assertTrue(open.travelled > 0);
        assertFalse(open.scene.secondTrainActive);
        // 241 is one past the influenceStart of 240 asserted above, and the second train appears
        // there.
        open.travelled = 241;
        SimRun.tick(open, 1);
        assertTrue(open.scene.secondTrainActive);
        assertEquals(1, open.scene.watchSignalState);
        open.scene.secondTrainDone = true;
        SimRun.tick(open, 1);
        assertTrue(open.train.warning);
        press(open, R.id.wachsamTaster, 1);
        SimRun.tick(open, 1);
        // The countdown is to 1240, 1000 beyond the 240 start; at travelled 241 it would read
        // "Gestörter Bü in: 999m".
        assertEquals("Gestörter Bü in: " + (int) (1240 - open.travelled) + "m", open.scene.topText);
        open.travelled = 1241;
        SimRun.tick(open, 1);
        assertTrue(open.scene.crossingActive);
        assertEquals(0, open.scene.crossingState);
        assertFalse(open.scene.crossingAnimated);
        // The crossing animates only once stopSignalOn is raised, standing for the crossing within
        // the loco's width.
        open.scene.stopSignalOn = true;
        SimRun.tick(open, 1);
        assertTrue(open.scene.crossingAnimated);
        open.travelled = 1400;
        SimRun.tick(open, 1);
        assertTrue(open.scene.crossingActive);
        open.travelled = 1491;
        SimRun.tick(open, 1);
        assertFalse(open.scene.crossingActive);
        assertFalse(open.train.warning);

        // In mode 1 the second train brings no warning, crossingState is 3, and the crossing is
        // gone by 1391 m rather than 1491 m, which also ends crossingScenario.
        SimActivity closed = rolling(SimRun.intent(100, 0, 120), 141, 0);  // mode 1
        assertEquals(1, closed.pzbMode);
        closed.scene.firstTrainDone = true;
        closed.travelled = 241;
        SimRun.tick(closed, 1);
        assertTrue(closed.scene.secondTrainActive);
        assertFalse(closed.train.warning);
        closed.travelled = 1241;
        SimRun.tick(closed, 1);
        assertEquals(3, closed.scene.crossingState);
        assertTrue(closed.scene.crossingActive);
        closed.travelled = 1391;
        SimRun.tick(closed, 1);
        assertFalse(closed.scene.crossingActive);
        assertFalse(closed.crossingScenario);
    }

    /**
     * Starts the train, ends the start program with Frei, then lets the dice answer the given
     * numbers on the next tick, which draws the scenario.
     */
    static SimActivity rolling(android.content.Intent intent, int... dice) {
        SimActivity sim = SimRun.start(intent);
        press(sim, R.id.fahrstufeAufTaster, 1);
        // Thirty ticks at notch 1 get the train moving before Frei; the answering dice are set
        // only after that, so anything drawn earlier still gets SimRun's default 0.
        SimRun.tick(sim, 30);
        press(sim, R.id.freiTaster, 1);
        sim.random = SimRun.answering(dice);
        // This tick draws the dice in the order given: first the scenario number, then the second
        // answer.
        SimRun.tick(sim, 1);
        return sim;
    }

    /** Moves the train on to the given distance since the scenario began, and ticks once there. */
    static void travel(SimActivity sim, float metres) {
        // Only distance is written; the level-crossing test sets travelled itself.
        sim.train.distance = metres;
        SimRun.tick(sim, 1);
    }

    /** The distant signal comes within the loco's width, is passed, and leaves the screen. */
    static void passSignal(SimActivity sim) {
        sim.scene.stopSignalOn = true;
        SimRun.tick(sim, 1);
        sim.scene.stopSignalOn = false;
    }
}
