/*
 * Runs one simulator session. onCreate opens four SQLite databases of addon locos, landscapes,
 * backgrounds and tracks, reads the session settings from the launching Intent, derives a traction
 * value and a brake class, builds the TrainSimView scene and only then starts a fixed-rate Timer.
 * Each timer tick (SimTimerTask) advances locomotive and train and copies speed, notch and
 * pressure back into fields here. checkPzbWarnings and checkSignal compare distances against
 * thresholds to raise, and later reset, scenario flags on scene and train, while checkBTN turns
 * button presses into locomotive and train state. Four static MediaPlayers are created in
 * onCreate, recreated in onResume when null and released in onStop.
 */
package de.dalvenor.pzbsim;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;

public class SimActivity extends Activity {

    /**
     * Looping music started and paused by epicMusicBTN; onStop releases it and sets it to null,
     * and onResume creates it again.
     */
    private static MediaPlayer epicPlayer;
    TrainSimView scene;

    // Bitmaps
    Bitmap locoImage;
    Bitmap landscapeImage;
    Bitmap backgroundImage;
    Bitmap trackImage;
    private SQLiteDatabase lokDb;
    private SQLiteDatabase landscapeDb;
    private SQLiteDatabase backgroundDb;
    private SQLiteDatabase trackDb;

    // Buttons
    private Button wachsamButton;
    private Button freiButton;
    private Button befehlButton;
    int signalAspect;
    int crossingVariant;

    /**
     * Besides driving, its sampler.presetLevel holds the brake class (0, 1 or 2) that every
     * monitored-speed reset and the lamp choice in checkBTN read back.
     */
    BrakeCurve locomotive = new BrakeCurve();
    /**
     * One Timer serves the whole activity and is cancelled in onDestroy; a cancelled
     * java.util.Timer rejects any further scheduling.
     */
    private Timer timer = new Timer();
    Random random = new Random();
    boolean mainSignalShown = false;
    boolean signalSeen = false;
    /**
     * pzbLoop is shared with PzbTouchListener and checkBTN and tells onResume whether to restart
     * the buzzer; active gates all work in SimTimerTask.
     */
    boolean active = false,
            brakeSet = false,
            wachsamPressed = false,
            befehlPressed = false,
            klickLoop = false,
            pzbLoop = false,
            signalCleared = false,
            emergencyTriggered = false,
            lockedOut = false,
            crossingScenario = false,
            lfScenario = false,
            beaconPhase = false;
    boolean soundActive = false;
    boolean limitSuspended = false;
    float lastBrakeMark = 0;
    private float distanceMark = 0;
    private float lastDistance = 0;
    private float timeMark = 0;
    /**
     * Distance covered since running became true, advanced by updateSpeed and compared with
     * maxSpeed-based thresholds in checkPzbWarnings.
     */
    float travelled = 0;
    /**
     * Speed in metres per second, derived from speed in km/h by updateSpeed.
     */
    float speedDelta = 0;
    float pipePressure = 5;
    /**
     * Copied from locomotive.speed on every timer tick and shown with the unit km/h.
     */
    float speed = 0;
    private int epicClicks = 0;
    private int warnCounter = 0;
    /**
     * Mirrors locomotive.stage; refreshed on every tick and after each notch button.
     */
    int notch = 0;
    private int brakeClass = 0;
    /**
     * Taken from the geschwindigkeitMax extra; checkPzbWarnings places all of its thresholds at
     * twice this value plus fixed offsets.
     */
    int maxSpeed = 0;
    int blink1000Counter = 0;
    int wachsamBlinkCounter = 0;
    int restrictiveBlinkCounter = 0;
    int emergencyBlinkCounter = 0;
    /**
     * checkPzbWarnings only acts on values 0 and 1, which select two different scenario branches.
     */
    int pzbMode;                  // Mode of operation
    int signalMark = 0;
    int signalSystem = 0;
    /**
     * Read from the ueberwachungsgeschwindigkeit Intent extra.
     */
    int monitorSpeed = 0;
    DisplayMetrics displayMetrics;  // Display metrics
    SurfaceView surface;            // The viewing area
    TextView speedText;             // App GUI
    private TextView notchText;             // App GUI
    private TextView pressureText;          // App GUI
    TrainModel train;

    /**
     * brakeReady starts true; the freiTaster branches clear it, and wachsamTaster only marks
     * wachsamPressed while it is false.
     */
    boolean brakeReady = true,
            trainReady = true,
            befehlLocked = false,
            alarmActive = false,
            overspeedFlag = false;
    /**
     * running is only ever set true, in checkPzbWarnings, and nothing in this class clears it; the
     * warning flags make each stage of a pass fire once until a reset clears them.
     */
    private boolean tractionCut = false,
            running = false,
            warningOneShown = false,
            warningTwoShown = false,
            pzbCheckDone = false;
    private final int maxNotch = 15;
    /**
     * Package-visible so PzbTouchListener can start and pause the buzzer; it is null between
     * onStop and the next onResume.
     */
    static MediaPlayer pzbPlayer;
    private static MediaPlayer brakePlayer;
    /**
     * Looped only while klickLoop is true; freiTaster pauses it and clears that flag.
     */
    static MediaPlayer clickPlayer;

    /**
     * Handle touch events for the PZB buttons
     */
    View.OnTouchListener touchListener = new PzbTouchListener(this);

    /**
     * Does nothing until running is true. Converts km/h to m/s and adds the distance of a 0.1 s
     * step; for example speed 72 gives speedDelta 20 and adds 2.0 to travelled.
     */
    final void updateSpeed() {
        if (SimActivity.this.running) {
            SimActivity.this.speedDelta = SimActivity.this.speed / 3.6f;
            SimActivity.this.travelled += 0.1f * speedDelta;
            // Rounds travelled to one decimal: 123.46 becomes 1234.6, rounds to 1235, and divided
            // by 10.0 gives 123.5.
            SimActivity.this.travelled = (float) (Math.round(SimActivity.this.travelled * 10.0f) / 10.0d);
        }
    }

    /**
     * Drives the crossing scenario by travelled, with every threshold offset from 2 × maxSpeed:
     * for maxSpeed 120 the first warning comes after 240, the crossing after 1240, the mode-1
     * reset after 1390 and the general reset after 1490. Each call runs every block in order, so
     * in mode 1 both reset blocks can run in one call.
     */
    final void checkPzbWarnings() {
        if (SimActivity.this.scene.firstTrainDone) {
            SimActivity.this.running = true;
        }
        // warningOneShown keeps this block to one run per pass; only the reset blocks below clear
        // it.
        if (SimActivity.this.travelled > ((float) (SimActivity.this.maxSpeed * 2)) && !SimActivity.this.warningOneShown) {
            if (SimActivity.this.pzbMode == 0) {
                SimActivity.this.scene.watchSignalState = 1;
            }
            SimActivity.this.warningOneShown = true;
            SimActivity.this.scene.secondTrainActive = true;
        }
        // pzbCheckDone makes this activation happen once per pass, and only in mode 0 once the
        // scene's second train is done.
        if (!SimActivity.this.pzbCheckDone && SimActivity.this.warningOneShown && SimActivity.this.pzbMode == 0 && SimActivity.this.scene.secondTrainDone) {
            SimActivity.this.train.active = true;
            SimActivity.this.train.warning = true;
            SimActivity.this.pzbCheckDone = true;
        }
        // Counts down to the crossing threshold: with maxSpeed 100 and travelled 700 it is 200 +
        // 1000 − 700 = 500. The text is shown only while train.cleared is set and the count is
        // positive, otherwise replaced by a single space.
        int alertDistance = (int) (((float) ((SimActivity.this.maxSpeed * 2) + 1000)) - (SimActivity.this.travelled));
        if (SimActivity.this.train.cleared && alertDistance > 0) {
            SimActivity.this.scene.topText = "Gestörter Bü in: " + alertDistance + "m";
        } else {
            SimActivity.this.scene.topText = " ";
        }
        // In mode 1 warnCounter cycles on each call: values 0 to 4 set state 1 and 6 to 9 set
        // state 2, while 5 and 10 leave the state as it is. At 11 the counter drops to 0 and the
        // increment makes it 1, so a new cycle begins.
        if (SimActivity.this.warningOneShown && SimActivity.this.pzbMode == 1) {
            if (SimActivity.this.warnCounter < 5) {
                SimActivity.this.scene.watchSignalState = 1;
            } else if (SimActivity.this.warnCounter > 5 && SimActivity.this.warnCounter < 10) {
                SimActivity.this.scene.watchSignalState = 2;
            } else if (SimActivity.this.warnCounter > 10) {
                SimActivity.this.warnCounter = 0;
            }
            SimActivity.this.warnCounter++;
        }
        // Mode 1 puts the crossing in state 3 and mode 0 in state 0; any other mode only activates
        // the crossing.
        if (SimActivity.this.travelled > ((float) ((SimActivity.this.maxSpeed * 2) + 1000)) && !SimActivity.this.warningTwoShown) {
            if (SimActivity.this.pzbMode == 1) {
                SimActivity.this.scene.crossingState = 3;
            } else if (SimActivity.this.pzbMode == 0) {
                SimActivity.this.scene.crossingState = 0;
            }
            SimActivity.this.scene.crossingActive = true;
            SimActivity.this.warningTwoShown = true;
        }
        // Re-applied on every call while the crossing is reached and the scene's stop signal is on
        // in mode 0.
        if (SimActivity.this.warningTwoShown && SimActivity.this.scene.stopSignalOn && SimActivity.this.pzbMode == 0) {
            SimActivity.this.scene.crossingAnimated = true;
        }
        // Mode 1 resets 150 m after the crossing threshold, earlier than the reset below, which
        // applies in every mode at 250 m.
        if (SimActivity.this.travelled > ((float) ((SimActivity.this.maxSpeed * 2) + 1150)) && SimActivity.this.pzbMode == 1) {
            SimActivity.this.crossingScenario = false;
            SimActivity.this.warningTwoShown = false;
            SimActivity.this.lockedOut = true;
            SimActivity.this.warningOneShown = false;
            SimActivity.this.scene.crossingAnimated = false;
            SimActivity.this.pzbCheckDone = false;
            SimActivity.this.scene.resetFlags();
            SimActivity.this.wachsamPressed = false;
            SimActivity.this.train.reset();
            // Monitored speed by brake class: 0 gives 105, 1 gives 125, 2 gives 165. Any other
            // class leaves targetSpeed as it is. The same mapping recurs wherever an influence
            // is cleared, so keep all copies in step.
            if (locomotive.sampler.presetLevel == 0) {
                SimActivity.this.train.targetSpeed = 105.0f;
            }
            if (locomotive.sampler.presetLevel == 1) {
                SimActivity.this.train.targetSpeed = 125.0f;
            }
            if (locomotive.sampler.presetLevel == 2) {
                SimActivity.this.train.targetSpeed = 165.0f;
            }
        }
        // Same reset as above without the mode condition, and resetFlags runs here before
        // pzbCheckDone is cleared.
        if (SimActivity.this.travelled > ((float) ((SimActivity.this.maxSpeed * 2) + 1250))) {
            SimActivity.this.crossingScenario = false;
            SimActivity.this.warningTwoShown = false;
            SimActivity.this.lockedOut = true;
            SimActivity.this.warningOneShown = false;
            SimActivity.this.scene.crossingAnimated = false;
            SimActivity.this.scene.resetFlags();
            SimActivity.this.pzbCheckDone = false;
            SimActivity.this.wachsamPressed = false;
            SimActivity.this.train.reset();
            if (locomotive.sampler.presetLevel == 0) {
                SimActivity.this.train.targetSpeed = 105.0f;
            }
            if (locomotive.sampler.presetLevel == 1) {
                SimActivity.this.train.targetSpeed = 125.0f;
            }
            if (locomotive.sampler.presetLevel == 2) {
                SimActivity.this.train.targetSpeed = 165.0f;
            }
        }
    }

    /**
     * Drives the second scenario by train.distance from TrainModel, not by travelled. Passing the
     * lf signal with a hint activates the train; the display then counts down to 1000, lf7Active
     * is raised inside the open window 1000 to 1010, and past 1250 the scenario is ended and the
     * monitored speed restored.
     */
    final void checkSignal() {
        if (SimActivity.this.scene.lfSignalPassed && SimActivity.this.scene.hasHint) {
            SimActivity.this.train.active = true;
            SimActivity.this.train.warning = true;
        }
        if (SimActivity.this.train.active) {
            // With train.distance 640 this gives 360, shown only while train.cleared is set and
            // the count is positive.
            int alertDistance = 1000 - ((int) SimActivity.this.train.distance);
            if (SimActivity.this.train.cleared && alertDistance > 0) {
                SimActivity.this.scene.topText = "Lf 7 in: " + alertDistance + "m";
            } else {
                SimActivity.this.scene.topText = " ";
            }
        }
        if (SimActivity.this.train.distance > 1000.0f && SimActivity.this.train.distance < 1010.0f) {
            SimActivity.this.scene.lf7Active = true;
        }
        if (SimActivity.this.train.distance > 1250.0f) {
            SimActivity.this.lfScenario = false;
            SimActivity.this.scene.hasHint = false;
            SimActivity.this.lockedOut = true;
            SimActivity.this.wachsamPressed = false;
            SimActivity.this.train.reset();
            SimActivity.this.scene.resetFlags();
            if (locomotive.sampler.presetLevel == 0) {
                SimActivity.this.train.targetSpeed = 105.0f;
            }
            if (locomotive.sampler.presetLevel == 1) {
                SimActivity.this.train.targetSpeed = 125.0f;
            }
            if (locomotive.sampler.presetLevel == 2) {
                SimActivity.this.train.targetSpeed = 165.0f;
            }
        }
    }

    /**
     * Gets the traction factor for a given loco from the internal database
     *
     * @param id id of the loco in the locos table
     * @return traction-factor
     */
    public int getTractionForLok(int id) {
        // Returns 0 when no row has the given ID; the cursor is closed before the value is
        // returned.
        int Factor = 0;
        String sqlQuery = "SELECT * FROM loks WHERE ID='" + id + "'";
        Cursor cr = lokDb.rawQuery((sqlQuery), null);
        if (cr.moveToFirst()) {
            Factor = cr.getInt(cr.getColumnIndex("zugkraft"));
        }

        cr.close();
        return Factor;
    }

    /**
     * Starts the main timer of the simulator. Timer interval is 66 ms
     */
    public void startTimer() {
        // Starts at once and repeats every 66 ms on the Timer's own background thread, which is
        // why SimTimerTask posts its UI work through runOnUiThread.
        this.timer.scheduleAtFixedRate(new SimTimerTask(this), 0, 66);
    }

    /**
     * Writes to the UI. Used to show loco speed, notch and brake pressure
     *
     * @param type Which value (0 = speed, 1 = notch, 2 = brake pressure)
     * @param text content
     */
    public void showValue(int type, float text) {
        // The value is a float, so the text keeps a decimal, as in "80.0 km/h"; type values other
        // than 0 to 2 change nothing.
        switch (type) {
            case 0:
                this.speedText.setText(text + " km/h");
                break;
            case 1:
                this.notchText.setText("" + text);
                break;
            case 2:
                this.pressureText.setText(text + " bar");
                break;
        }
    }

    /**
     * Switches one of the PZB indicator lamps on or off
     *
     * @param type needed lamp - different numbers are different lamps
     * @param on   on or off?
     */
    public void setSignalImage(int type, boolean on) {
        // Types 0, 1 and 2 address the img55, img70 and img85 lamps, matching brake classes 0 to 2
        // as checkBTN passes them; 3 is img1000, 4 img500 and 5 imgbef. Any other type changes
        // nothing.
        ImageView imageView55 = (ImageView) findViewById(R.id.img55);
        ImageView imageView70 = (ImageView) findViewById(R.id.img70);
        ImageView imageView85 = (ImageView) findViewById(R.id.img85);
        ImageView imageView1000 = (ImageView) findViewById(R.id.img1000);
        ImageView imageView500 = (ImageView) findViewById(R.id.img500);
        ImageView imageViewBef = (ImageView) findViewById(R.id.imgbef);
        Drawable blau55a = getResources().getDrawable(R.drawable.blauan55);
        Drawable blau70a = getResources().getDrawable(R.drawable.blauan70);
        Drawable blau85a = getResources().getDrawable(R.drawable.blauan85);
        Drawable gelb1000a = getResources().getDrawable(R.drawable.gelban);
        Drawable rot500a = getResources().getDrawable(R.drawable.rotan);
        Drawable befa = getResources().getDrawable(R.drawable.weisan);
        Drawable blau55i = getResources().getDrawable(R.drawable.blauaus55);
        Drawable blau70i = getResources().getDrawable(R.drawable.blauaus70);
        Drawable blau85i = getResources().getDrawable(R.drawable.blauaus85);
        Drawable gelb1000i = getResources().getDrawable(R.drawable.gelbaus);
        Drawable rot500i = getResources().getDrawable(R.drawable.rotaus);
        Drawable befi = getResources().getDrawable(R.drawable.weisaus);
        switch (type) {
            case 0:
                if (on) {
                    imageView55.setImageDrawable(blau55a);
                    imageView85.invalidate();
                } else {
                    imageView55.setImageDrawable(blau55i);
                    imageView85.invalidate();
                }
                break;
            case 1:
                if (on) {
                    imageView70.setImageDrawable(blau70a);
                    imageView70.invalidate();
                } else {
                    imageView70.setImageDrawable(blau70i);
                    imageView70.invalidate();
                }
                break;
            case 2:
                if (on) {
                    imageView85.setImageDrawable(blau85a);
                    imageView85.invalidate();
                } else {
                    imageView85.setImageDrawable(blau85i);
                    imageView85.invalidate();
                }
                break;
            case 3:
                if (on) {
                    imageView1000.setImageDrawable(gelb1000a);
                    imageView85.invalidate();
                } else {
                    imageView1000.setImageDrawable(gelb1000i);
                    imageView85.invalidate();
                }
                break;
            case 4:
                if (on) {
                    imageView500.setImageDrawable(rot500a);
                    imageView85.invalidate();
                } else {
                    imageView500.setImageDrawable(rot500i);
                    imageView85.invalidate();
                }
                break;
            case 5:
                if (on) {
                    imageViewBef.setImageDrawable(befa);
                    imageView85.invalidate();
                } else {
                    imageViewBef.setImageDrawable(befi);
                    imageView85.invalidate();
                }
                break;
        }
    }

    /**
     * Loads the image of a user's addon loco from the internal database
     *
     * @param id id of the loco in the locos table
     * @return bitmap of the image
     */
    public Bitmap loadLokImage(int id) {
        // Reads the image blob of the row with the given ID and decodes it with BitmapFactory,
        // which returns null for bytes it cannot decode.
        byte[] imageBytes = null;
        String sqlQuery = "SELECT * FROM loks WHERE ID='" + id + "'";
        Cursor cr = lokDb.rawQuery((sqlQuery), null);
        if (cr.moveToFirst())
            imageBytes = cr.getBlob(cr.getColumnIndex("image"));
        cr.close();

        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Loads the image of a user's addon landscape from the internal database
     *
     * @param id id of the landscape in the landschaften table
     * @return bitmap of the image
     */
    public Bitmap loadLandscapeImage(int id) {
        // Same lookup as loadLokImage, against the landschaften table.
        byte[] imageBytes = null;
        String sqlQuery = "SELECT * FROM landschaften WHERE ID='" + id + "'";
        Cursor cr = landscapeDb.rawQuery((sqlQuery), null);

        if (cr.moveToFirst())
            imageBytes = cr.getBlob(cr.getColumnIndex("image"));
        cr.close();

        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Dispatches on the pressed view's id. The notch buttons keep notch in step with
     * locomotive.stage. The bremseLoesenTaster view sets locomotive.applying, and only at stage 0,
     * while bremseAnlegenTaster sets locomotive.releasing.
     */
    public void checkBTN(View view) {
        switch (view.getId()) {
            case R.id.fahrstufeAufTaster:
                this.locomotive.increaseStage();
                this.notch = this.locomotive.stage;
                break;
            case R.id.fahrstufeAbTaster:
                this.locomotive.decreaseStage();
                this.notch = this.locomotive.stage;
                break;
            case R.id.bremseLoesenTaster:
                if (this.locomotive.stage == 0) {
                    this.locomotive.applying = true;
                    break;
                }
                break;
            case R.id.bremseAnlegenTaster:
                this.locomotive.releasing = true;
                break;
            // Toggles: the first press sets befehlActive. A second press, unless befehlLocked is
            // set, pauses the buzzer, darkens lamp 5, restores the monitored speed for the brake
            // class and clears pzbLoop and befehlPressed.
            case R.id.befehlTaster:
                if (!this.befehlPressed) {
                    this.befehlPressed = true;
                    this.train.befehlActive = true;
                    break;
                } else if (this.befehlPressed && !this.befehlLocked) {
                    if (SimActivity.pzbPlayer.isPlaying()) {
                        SimActivity.pzbPlayer.pause();
                    }
                    setSignalImage(5, false);
                    this.train.befehlActive = false;
                    if (locomotive.sampler.presetLevel == 0) {
                        this.train.targetSpeed = 105.0f;
                    }
                    if (locomotive.sampler.presetLevel == 1) {
                        this.train.targetSpeed = 125.0f;
                    }
                    if (locomotive.sampler.presetLevel == 2) {
                        this.train.targetSpeed = 165.0f;
                    }
                    this.pzbLoop = false;
                    this.befehlPressed = false;
                    break;
                }
                break;
            case R.id.freiTaster:
                // Runs up to four independent checks in order. This one needs an active warning
                // and train.distance more than 700 past influenceStart; with influenceStart 300
                // the distance must exceed 1000.
                if (this.train.warning && this.train.distance > ((float) (this.train.influenceStart + 700))) {
                    this.train.stopped = true;
                    this.train.alarmActive = false;
                    this.train.warning = false;
                    setSignalImage(locomotive.sampler.presetLevel, true);
                    this.alarmActive = false;
                    this.wachsamPressed = false;
                    if (locomotive.sampler.presetLevel == 0) {
                        this.train.targetSpeed = 105.0f;
                    }
                    if (locomotive.sampler.presetLevel == 1) {
                        this.train.targetSpeed = 125.0f;
                    }
                    if (locomotive.sampler.presetLevel == 2) {
                        this.train.targetSpeed = 165.0f;
                    }
                }
                // Needs brakeReady and a speed above 0.5. Because it clears brakeReady, the next
                // block, which also requires brakeReady, cannot run in the same press once this
                // one has.
                if (this.brakeReady && this.speed > 0.5f) {
                    this.overspeedFlag = false;
                    this.lastBrakeMark = 0.0f;
                    this.brakeSet = false;
                    this.brakeReady = false;
                    this.alarmActive = false;
                    if (this.klickLoop) {
                        if (SimActivity.clickPlayer.isPlaying()) {
                            SimActivity.clickPlayer.pause();
                        }
                        this.klickLoop = false;
                    }
                    if (locomotive.sampler.presetLevel == 0) {
                        this.train.targetSpeed = 105.0f;
                    }
                    if (locomotive.sampler.presetLevel == 1) {
                        this.train.targetSpeed = 125.0f;
                    }
                    if (locomotive.sampler.presetLevel == 2) {
                        this.train.targetSpeed = 165.0f;
                    }
                    this.trainReady = true;
                }
                // Handles the same release while brakeReady is set and train.distance is past 700,
                // whatever the speed, and also lights the brake-class lamp.
                if (this.brakeReady && this.train.distance > 700.0f) {
                    setSignalImage(locomotive.sampler.presetLevel, true);
                    this.train.alarmActive = false;
                    this.train.warning = false;
                    this.overspeedFlag = false;
                    this.lastBrakeMark = 0.0f;
                    this.train.stopped = true;
                    this.brakeSet = false;
                    this.brakeReady = false;
                    this.alarmActive = false;
                    this.wachsamPressed = false;
                    if (locomotive.sampler.presetLevel == 0) {
                        this.train.targetSpeed = 105.0f;
                    }
                    if (locomotive.sampler.presetLevel == 1) {
                        this.train.targetSpeed = 125.0f;
                    }
                    if (locomotive.sampler.presetLevel == 2) {
                        this.train.targetSpeed = 165.0f;
                    }
                    if (this.klickLoop) {
                        if (SimActivity.clickPlayer.isPlaying()) {
                            SimActivity.clickPlayer.pause();
                        }
                        this.klickLoop = false;
                    }
                    this.trainReady = true;
                }
                // Only once the train is nearly stopped (below 1.0) after an emergency: it resets
                // the train, unlocks the locomotive, darkens lamps 5 and 4, ends the lf scenario,
                // stops the buzzer and sets locomotive.enabled to false.
                if (this.train.emergency && this.speed < 1.0f) {
                    this.train.reset();
                    this.locomotive.locked = false;
                    this.train.emergency = false;
                    this.lockedOut = true;
                    setSignalImage(5, false);
                    setSignalImage(4, false);
                    this.lfScenario = false;
                    this.scene.hasHint = false;
                    if (this.pzbLoop) {
                        if (SimActivity.pzbPlayer.isPlaying()) {
                            SimActivity.pzbPlayer.pause();
                        }
                        this.pzbLoop = false;
                    }
                    if (locomotive.sampler.presetLevel == 0) {
                        this.train.targetSpeed = 105.0f;
                    }
                    if (locomotive.sampler.presetLevel == 1) {
                        this.train.targetSpeed = 125.0f;
                    }
                    if (locomotive.sampler.presetLevel == 2) {
                        this.train.targetSpeed = 165.0f;
                    }
                    this.emergencyTriggered = false;
                    this.trainReady = true;
                    this.befehlLocked = false;
                    this.locomotive.enabled = false;
                    break;
                }
                break;
            // An active warning always sets train.cleared; wachsamPressed is set only while
            // brakeReady is false.
            case R.id.wachsamTaster:
                if (this.train.warning) {
                    this.train.cleared = true;
                    if (!this.brakeReady) {
                        this.wachsamPressed = true;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Gets the number of objects from the landscape's database entry
     *
     * @param id id of the landscape in the landschaften table
     * @return number of defined objects
     */
    public int getObjectCount(int id) {
        // Returns 0 when no row has the given ID.
        int Anzahl = 0;
        String sqlQuery = "SELECT * FROM landschaften WHERE ID='" + id + "'";
        Cursor cr = landscapeDb.rawQuery((sqlQuery), null);
        if (cr.moveToFirst()) {
            Anzahl = cr.getInt(cr.getColumnIndex("objektanzahl"));
        }
        cr.close();
        return Anzahl;
    }

    /**
     * Loads the image of a background addon from the internal database
     *
     * @param id id of the background in the hintergrund table
     * @return bitmap of the image
     */
    public Bitmap loadBackgroundImage(int id) {
        byte[] imageBytes = null;
        String sqlQuery = "SELECT * FROM hintergrund WHERE ID='" + id + "'";
        Cursor cr = backgroundDb.rawQuery((sqlQuery), null);
        if (cr.moveToFirst()) {
            imageBytes = cr.getBlob(cr.getColumnIndex("image"));
        }

        cr.close();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Counts clicks on the imgbef view: from the fifth click the music starts looping if it is not
     * playing, and the tenth pauses it and sets the count back to 0, so the cycle repeats.
     */
    public void epicMusicBTN(View view) {
        switch (view.getId()) {
            case R.id.imgbef:
                this.epicClicks++;
                if (this.epicClicks > 4 && !epicPlayer.isPlaying()) {
                    epicPlayer.start();
                    epicPlayer.setLooping(true);
                }
                if (this.epicClicks > 9) {
                    if (epicPlayer.isPlaying()) {
                        epicPlayer.pause();
                    }
                    this.epicClicks = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Load the image for a track addon
     *
     * @param id id in the tracks table DB
     * @return bitmap of the track's texture
     */
    public Bitmap loadTrackImage(int id) {
        // Same lookup as loadLokImage, against the gleis table.
        byte[] imageBytes = null;
        String sqlQuery = "SELECT * FROM gleis WHERE ID='" + id + "'";
        Cursor cr = trackDb.rawQuery((sqlQuery), null);
        if (cr.moveToFirst())
            imageBytes = cr.getBlob(cr.getColumnIndex("image"));

        cr.close();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each database file and table is created on first use; the create statements are skipped
        // when the table already exists.
        super.onCreate(savedInstanceState);
        lokDb = this.openOrCreateDatabase("CustomLoks.db",
                SQLiteDatabase.OPEN_READWRITE, null);
        lokDb.execSQL("create table if not exists loks"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, zugkraft INT, image blob)");
        landscapeDb = this.openOrCreateDatabase("CustomLandschaften.db",
                SQLiteDatabase.OPEN_READWRITE, null);
        landscapeDb
                .execSQL("create table if not exists landschaften"
                        + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, objektanzahl INT, image blob)");
        backgroundDb = this.openOrCreateDatabase("CustomHintergrund.db",
                SQLiteDatabase.OPEN_READWRITE, null);
        backgroundDb.execSQL("create table if not exists hintergrund"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");
        trackDb = this.openOrCreateDatabase("CustomGleis.db",
                SQLiteDatabase.OPEN_READWRITE, null);
        trackDb.execSQL("create table if not exists gleis"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image blob)");
        // Get information from the intent
        final Intent i = getIntent();
        // Missing extras fall back to 0 or false, which selects the built-in loco, landscape,
        // background and track.
        final int landscapeId = i.getIntExtra("landschaft", 0);
        final int backgroundId = i.getIntExtra("hintergrund", 0);
        final int trackId = i.getIntExtra("gleis", 0);
        final int locoId = i.getIntExtra("Lok", 0);
        final boolean lokFromDB = i.getBooleanExtra("addonLok", false);
        final boolean landscapeFromDB = i.getBooleanExtra("addonLandschaft",
                false);
        final boolean backgroundFromDB = i.getBooleanExtra("addonHintergrund",
                false);
        final boolean trackFromDB = i.getBooleanExtra("addonGleis", false);
        final int trainType = i.getIntExtra("zug", 0);
        final int brakeFactor = i.getIntExtra("bremshundertstel", 0);
        final int speed = i.getIntExtra("geschwindigkeitMax", 0);
        final int iBremsStellung = i.getIntExtra("bremsstellung", 0);
        final int iTageszeit = i.getIntExtra("tageszeit", 0);
        final int signalSystem = i.getIntExtra("signalsystem", 0);
        monitorSpeed = i.getIntExtra("ueberwachungsgeschwindigkeit", 0);
        // Set the content view depending on time of day
        if (iTageszeit == 1 || iTageszeit == 2) {
            setContentView(R.layout.pzbnacht);
        } else {
            setContentView(R.layout.pzb);
        }

        // Int to store the traction factor
        int traction = 0;

        // Determine the traction factor of the loco
        if (lokFromDB) {
            // Addon locos are stored with an ID five below locoId, so locoId 7 reads row 2.
            // Built-in locoIds 0 to 5 map to fixed values, and any other ID keeps traction at 0.
            traction = getTractionForLok(locoId - 5);
        } else {
            if (locoId == 0) {
                traction = 60;
            } else if (locoId == 1) {
                traction = 40;
            } else if (locoId == 2) {
                traction = 65;
            } else if (locoId == 3) {
                traction = 50;
            } else if (locoId == 4) {
                traction = 58;
            } else if (locoId == 5) {
                traction = 57;
            }
        }

        // Maps the brake factor to a class when bremsstellung is 0: below 65 gives 0, 67 to 110
        // gives 1 and above 110 gives 2. The values 65 and 66 match no branch, and any other
        // bremsstellung also leaves the class at 0; a factor of 120 gives class 2 and thus a
        // monitored speed of 165.
        if (iBremsStellung == 0) {
            if (brakeFactor < 65) {
                brakeClass = 0;
            } else if (brakeFactor > 66 && brakeFactor < 111) {
                brakeClass = 1;
            } else if (brakeFactor > 110) {
                brakeClass = 2;
            }
        } else if (iBremsStellung == 1) {
            brakeClass = 0;
        }

        // train must exist before setMode here and before the timer starts, since SimTimerTask and
        // the check methods dereference it.
        train = new TrainModel();
        maxSpeed = speed;
        this.signalSystem = signalSystem;
        // Seeds the displayed values from the locomotive's initial state before the first tick
        // overwrites them.
        this.speed = locomotive.speed;
        pipePressure = locomotive.pipePressure;
        notch = locomotive.stage;
        locomotive.sampler.presetLevel = brakeClass;
        // The brake class is handed to the loco settings and the train together. The lamp and
        // monitored-speed code reads it back from locomotive.sampler.
        train.setMode(brakeClass);
        // The zug extra is handed over as the train weight.
        locomotive.trainWeight = trainType;
        locomotive.traction = traction;
        locomotive.brakePercentage = brakeFactor;

        // Obtain a reference to display's metrics
        this.displayMetrics = getResources().getDisplayMetrics();
        // Get a reference to the SurfaceView
        this.surface = (SurfaceView) findViewById(R.id.surface);
        // Get button references
        this.wachsamButton = (Button) findViewById(R.id.wachsamTaster);
        this.freiButton = (Button) findViewById(R.id.freiTaster);
        this.befehlButton = (Button) findViewById(R.id.befehlTaster);
        // Set button listeners
        this.wachsamButton.setOnTouchListener(this.touchListener);
        this.freiButton.setOnTouchListener(this.touchListener);
        this.befehlButton.setOnTouchListener(this.touchListener);
        // Load sounds
        SimActivity.clickPlayer = MediaPlayer.create(this, R.raw.klicken);
        SimActivity.pzbPlayer = MediaPlayer.create(this, R.raw.pzb);
        SimActivity.brakePlayer = MediaPlayer.create(this, R.raw.schnellbremsung);
        SimActivity.epicPlayer = MediaPlayer.create(this, R.raw.epic);
        // Init UI
        this.speedText = (TextView) findViewById(R.id.geschwAnzeiger);
        this.notchText = (TextView) findViewById(R.id.fahrstufeAnzeige);
        this.pressureText = (TextView) findViewById(R.id.hllDruck);
        // Load bitmaps
        if (lokFromDB)
            this.locoImage = loadLokImage(locoId - 5);
        else
            this.locoImage = null;
        // Built-in assets leave the bitmap null; only addon flags trigger a database read.
        if (landscapeFromDB)
            this.landscapeImage = loadLandscapeImage(landscapeId);
        else
            this.landscapeImage = null;
        if (backgroundFromDB)
            this.backgroundImage = loadBackgroundImage(backgroundId);
        else
            this.backgroundImage = null;
        if (trackFromDB)
            this.trackImage = loadTrackImage(trackId);
        else
            this.trackImage = null;
        // Get object count
        int ObjectCount = 0;
        // Built-in landscapes pass an object count of 0.
        if (landscapeFromDB) {
            ObjectCount = getObjectCount(landscapeId);
        }

        this.scene = new TrainSimView(this, this.surface, locoId, iTageszeit,
                signalSystem, this.locoImage, this.backgroundImage,
                this.trackImage, this.landscapeImage, ObjectCount);
        this.active = true;
        // Started last, because every tick reads scene, train and locomotive, which must all be
        // set up by now.
        startTimer(); // Start the main loop
    }

    /**
     * Only the scene is stopped here; the sound players stay alive until onStop releases them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.scene.stop(); // Pause the scene
    }

    /**
     * onStop releases and nulls the players, so they are rebuilt here; right after onCreate they
     * already exist and are kept. Loops that were running before the stop resume from the saved
     * klickLoop and pzbLoop flags, and setting active again lets the timer task work once more.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.scene.start(); // Resume the scene

        if (SimActivity.epicPlayer == null) {
            SimActivity.epicPlayer = MediaPlayer.create(this, R.raw.epic);
        }
        if (SimActivity.clickPlayer == null) {
            SimActivity.clickPlayer = MediaPlayer.create(this, R.raw.klicken);
        }
        if (SimActivity.pzbPlayer == null) {
            SimActivity.pzbPlayer = MediaPlayer.create(this, R.raw.pzb);
        }
        if (SimActivity.brakePlayer == null) {
            SimActivity.brakePlayer = MediaPlayer.create(this, R.raw.schnellbremsung);
        }
        if (this.klickLoop) {
            SimActivity.clickPlayer.setLooping(true);
            SimActivity.clickPlayer.start();
        }
        if (this.pzbLoop) {
            SimActivity.pzbPlayer.setLooping(true);
            SimActivity.pzbPlayer.start();
        }
        this.active = true;
    }

    /**
     * Setting active to false makes each timer tick skip its work while the Timer keeps firing.
     * Each player is released and set to null, which is what onResume checks before creating a new
     * one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.scene.stop(); // Pause the scene
        SimActivity.epicPlayer.pause();
        SimActivity.epicPlayer.stop();
        SimActivity.epicPlayer.release();
        SimActivity.epicPlayer = null;
        this.epicClicks = 0;

        this.active = false;

        SimActivity.clickPlayer.pause();
        SimActivity.clickPlayer.stop();
        SimActivity.clickPlayer.release();
        SimActivity.clickPlayer = null;
        SimActivity.pzbPlayer.pause();
        SimActivity.pzbPlayer.stop();
        SimActivity.pzbPlayer.release();
        SimActivity.pzbPlayer = null;
        SimActivity.brakePlayer.pause();
        SimActivity.brakePlayer.stop();
        SimActivity.brakePlayer.release();
        SimActivity.brakePlayer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing restarts the timer's thread or reopens the databases after destroy, so both end
        // here.
        this.timer.cancel();
        lokDb.close();
        landscapeDb.close();
        backgroundDb.close();
        trackDb.close();
    }
}
