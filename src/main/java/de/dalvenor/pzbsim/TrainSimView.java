/*
 * Draws a side-scrolling train-driving scene onto a SurfaceView from its own render thread. The
 * constructor decodes the loco, background, track, plant and lineside sprite sheets, cuts one row
 * out of each sheet according to trackType, enlarges them on large screens and sets the layout
 * factors. start() launches run(). Each frame, run() locks the canvas and draws the two background
 * tiles, the five trees, the two track tiles and the loco. It then moves every lineside object
 * whose active flag is set by trackModel.speed and raises the matching done, passed or stop flag
 * once that object comes within the loco's width of the left edge. Other code drives the scene by
 * writing the public active flags, states and texts, and reads back those flags; stop() ends the
 * loop and waits for the thread.
 */
package de.dalvenor.pzbsim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * Implements Runnable so that start() can hand this object to a new Thread; that thread's run()
 * keeps drawing frames for as long as running is true.
 */
public class TrainSimView extends SurfaceView implements Runnable {
    /**
     * Loop condition of run(). It is volatile so that the false written by stop() on the calling
     * thread is seen by the render thread, which ends after its current frame.
     */
    volatile boolean running;
    private Thread thread;
    private SurfaceHolder surfaceHolder;
    /**
     * The loco's width serves as the reach threshold: an object whose x drops below getWidth() of
     * this sprite counts as having reached the loco.
     */
    private Sprite locoModel;
    private FourFrameSprite hauptSignalModel;
    private FourFrameSprite vorSignalModel;
    /**
     * The five tree models all wrap the same plantBitmap slice. Each one has its own position,
     * variant and spawn flag so the trees scroll independently.
     */
    private SpriteFrames treeModelA;
    private SpriteFrames treeModelB;
    private SpriteFrames treeModelC;
    private SpriteFrames treeModelD;
    private SpriteFrames treeModelE;
    private FourFrameSprite watchSignalModel;
    private FourFrameSprite lf6Model;
    private FourFrameSprite lf7Model;
    private FourFrameSprite vorBakenModelA;
    private FourFrameSprite vorBakenModelB;
    private FourFrameSprite vorBakenModelC;
    /**
     * Crossing model, moved by crossingPos and drawn with crossingState as its frame.
     */
    private BitmapStrip crossingModel;
    private FourFrameSprite magnetModel;

    /**
     * Row of the track sheet chosen in the constructor; trackModel scrolls it.
     */
    public Bitmap trackBitmap;
    /**
     * The three texts are drawn on every frame. A null text is skipped, and the default single
     * space draws nothing visible while still giving getTextBounds a string to measure.
     */
    public String topText = " ";
    public String bottomText = " ";
    public String hintText = " ";

    /**
     * False until run() has read the canvas width. Clearing it, as resetFlags does, makes the next
     * frame re-home the train, beacon, crossing and lf positions to the right edge.
     */
    private boolean sizeReady = false;
    /**
     * A tree whose flag is false picks a new random variant on its next draw and then keeps that
     * variant until it scrolls past -100 and is respawned.
     */
    private boolean treeASpawned = false;
    private boolean treeBSpawned = false;
    private boolean treeCSpawned = false;
    private boolean treeDSpawned = false;
    private boolean treeESpawned = false;

    /**
     * When true, run() steps crossingState through frames 0 to 3 on a frame counter. When false,
     * crossingState is used as set from outside.
     */
    public boolean crossingAnimated = false;
    public boolean hasHint = false;
    public boolean enabled = false;
    public boolean vorSignalActive = false;
    public boolean lf6Active = false;
    public boolean lf7Active = false;
    public boolean hauptSignalActive = false;
    /**
     * Each Active flag is set from outside to send an object in from the right edge. run() clears
     * the flag again when the object passes its retire position.
     */
    public boolean firstTrainActive = false;
    public boolean crossingActive = false;
    public boolean secondTrainActive = false;
    /**
     * Raised by the crossing, the vor signal and the haupt signal while they are within the loco's
     * width. Each of the three clears it when it retires.
     */
    public boolean stopSignalOn = false;
    /**
     * Set while the matching watch-signal pass is within the loco's width, and cleared together
     * with its Active flag at -10.
     */
    public boolean firstTrainDone = false;
    public boolean secondTrainDone = false;
    /**
     * Shared by lf6 and lf7: whichever of them retires clears the flag for both.
     */
    public boolean lfSignalPassed = false;
    public boolean leftTrackActive = false;
    public boolean middleTrackActive = false;
    public boolean rightTrackActive = false;

    /**
     * Vertical unit derived from viewHeight as 0.00555 * viewHeight. For viewHeight 360 it is
     * 1.998, so the offsets below scale with the background height.
     */
    public float unitScale = 0.0f;
    /**
     * Top edge of the track tiles, set once in the constructor from viewHeight and unitScale.
     */
    private float groundY = 0.0f;
    /**
     * A single x position shared by both watch-signal passes and by the vor and haupt signals.
     * Each active one adds the speed to it, so when two are active in the same frame the position
     * advances twice.
     */
    public float trainPos = 0.0f;
    private float leftTrackPos = 0.0f;
    private float middleTrackPos = 0.0f;
    private float rightTrackPos = 0.0f;
    private float treeAPos = 0.0f;
    private float treeBPos = 0.0f;
    private float treeCPos = 0.0f;
    private float treeDPos = 0.0f;
    private float treeEPos = 0.0f;
    private float lf6Pos = 0.0f;
    private float lf7Pos = 0.0f;
    private float crossingPos = 0.0f;

    /**
     * Frame counter for the crossing animation. It is reset to 0 when state 3 is reached.
     */
    private int crossingTimer = 0;
    private int treeAVariant = 0;
    private int treeBVariant = 0;
    private int treeCVariant = 0;
    private int treeDVariant = 0;
    private int treeEVariant = 0;
    /**
     * Frame counter for the alternating frames of the combination vor signal. It wraps after
     * passing 40.
     */
    private int secondSignalTimer = 0;
    /**
     * Tile widths used by run() to place the second copy of each scrolling bitmap directly after
     * the first.
     */
    private int bgWidth = 0;
    private int groundWidth = 0;
    private int vorSignalFrame = 0;
    /**
     * Stays 0 until the first frame reads the canvas width, so every position computed from it in
     * the constructor starts near 0.
     */
    private int viewWidth = 0;

    /**
     * Read again in run() to pick the alternating vor-signal frames, which happens only for value
     * 2.
     */
    private int signalType = 0; // 0 = light signals, 1 = semaphore signals, 2 = combination signals
    public int trackType = 0; // Selects the graphics row of each sprite sheet

    /**
     * Used only to draw tree variants in the range 1 to 4.
     */
    private Random random = new Random();

    // Signal states
    public int vorSignalState = 0;
    /**
     * Frame indices handed to drawFrame of the haupt signal, the second watch-signal pass and the
     * crossing. crossingState is overwritten by run() while crossingAnimated is set.
     */
    public int hauptSignalState = 0;
    public int watchSignalState = 0;
    public int crossingState = 0;
    /**
     * Height of one background row. It drives unitScale, groundY and the vertical placement of
     * every sprite.
     */
    public int viewHeight = 0;
    public int lfSignalState = 0;
    /**
     * Multiplied by unitScale and subtracted from viewHeight to give the y that is passed to
     * locoModel.draw.
     */
    private float bgOffset = 0.0f;

    // Text parameters
    private Paint topPaint = new Paint();
    /**
     * The hint is placed below the top text using these bounds. If topText is null, the bounds
     * left from the last measured top text are used instead.
     */
    private Rect topTextBounds = new Rect();
    private Rect bottomTextBounds = new Rect();
    private Paint warningPaint = new Paint();
    private Paint bottomPaint = new Paint();
    private Rect labelBounds = new Rect();

    // Scrolling background
    public Bitmap backgroundBitmap;
    /**
     * Locked by run() for the whole frame. Its scrollSpeed is overwritten each frame from the
     * track speed.
     */
    public ScrollLayer backgroundModel;
    public ScrollingBackground trackModel;
    public Bitmap plantBitmap;

    /**
     * locoType 0 to 5 selects a built-in loco drawable, and any value above 5 uses locoOverlay,
     * which must then be non-null. A null background, track or plant overlay falls back to the
     * built-in sheet. On large screens scaleBitmap recycles whatever it scales, including the
     * caller's overlay bitmaps. trackType and signalType must each be 0, 1 or 2 for every model
     * below to be created.
     */
    public TrainSimView(Context context, SurfaceView surfaceView, int locoType, int trackType, int signalType, Bitmap locoOverlay,
                        Bitmap backgroundOverlay, Bitmap trackOverlay, Bitmap plantOverlay, int treeFrameCount) {
        super(context);
        this.signalType = signalType;
        this.trackType = trackType;
        // Load lok
        if (locoType == 0) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, this.trackType);
            }
        } else if (locoType == 1) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok2);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, this.trackType);
            }
        } else if (locoType == 2) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok3);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, this.trackType);
            }
        } else if (locoType == 3) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok4);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, this.trackType);
            }
        } else if (locoType == 4) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok5);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, trackType);
            }
        } else if (locoType == 5) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lok6);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, bmp, trackType);
            }
        } else if (locoType > 5) {
            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(locoOverlay, locoOverlay.getWidth() * 2, locoOverlay.getHeight() * 2);
                locoModel = new Sprite(0, scaled, this.trackType);
            } else {
                locoModel = new Sprite(0, locoOverlay, this.trackType);
            }
        }

        // Load backgrounds
        if (backgroundOverlay == null) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.backgroundnew);

            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 3, bmp.getHeight() * 3);
                // The height is divided by 3 before it is multiplied by trackType. With integer
                // division, a height that is not a multiple of 3 loses its remainder rows at the
                // bottom.
                backgroundBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 3 * this.trackType, scaled.getWidth(), scaled.getHeight() / 3);
                backgroundModel = new ScrollLayer(backgroundBitmap);
            } else {
                backgroundBitmap = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 3 * this.trackType, bmp.getWidth(), bmp.getHeight() / 3);
                backgroundModel = new ScrollLayer(backgroundBitmap);
            }
        } else {
            if (isLargeScreen(context)) {
                Bitmap scaled = scaleBitmap(backgroundOverlay, backgroundOverlay.getWidth() * 3, backgroundOverlay.getHeight() * 3);
                backgroundBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 3 * this.trackType, scaled.getWidth(), scaled.getHeight() / 3);
                backgroundModel = new ScrollLayer(backgroundBitmap);
            } else {
                backgroundBitmap = Bitmap.createBitmap(backgroundOverlay, 0, backgroundOverlay.getHeight() / 3 * this.trackType, backgroundOverlay.getWidth(), backgroundOverlay.getHeight() / 3);
                backgroundModel = new ScrollLayer(backgroundBitmap);
            }
        }
        // Load tracks
        if (trackOverlay == null) {
            if (this.trackType == 2) {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gleis);

                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                    trackBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * 1, scaled.getWidth(), scaled.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                } else {
                    trackBitmap = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 * 1, bmp.getWidth(), bmp.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                }
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gleis);

                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                    trackBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * this.trackType, scaled.getWidth(), scaled.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                } else {
                    trackBitmap = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 * this.trackType, bmp.getWidth(), bmp.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                }
            }
        } else {
            if (trackType == 2) {
                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(trackOverlay, trackOverlay.getWidth() * 2, trackOverlay.getHeight() * 2);
                    trackBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * 1, scaled.getWidth(), scaled.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                } else {
                    trackBitmap = Bitmap.createBitmap(trackOverlay, 0, trackOverlay.getHeight() / 2 * 1, trackOverlay.getWidth(), trackOverlay.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                }
            } else {
                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(trackOverlay, trackOverlay.getWidth() * 2, trackOverlay.getHeight() * 2);
                    trackBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * this.trackType, scaled.getWidth(), scaled.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                } else {
                    trackBitmap = Bitmap.createBitmap(trackOverlay, 0, trackOverlay.getHeight() / 2 * this.trackType, trackOverlay.getWidth(), trackOverlay.getHeight() / 2);
                    trackModel = new ScrollingBackground(trackBitmap);
                }
            }
        }

        // Load plants
        if (plantOverlay == null) {
            if (this.trackType == 2) {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pflanzen);

                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                    plantBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * 1, scaled.getWidth(), scaled.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, 5);
                    treeModelB = new SpriteFrames(plantBitmap, 5);
                    treeModelC = new SpriteFrames(plantBitmap, 5);
                    treeModelD = new SpriteFrames(plantBitmap, 5);
                    treeModelE = new SpriteFrames(plantBitmap, 5);
                } else {
                    plantBitmap = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 * 1, bmp.getWidth(), bmp.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, 5);
                    treeModelB = new SpriteFrames(plantBitmap, 5);
                    treeModelC = new SpriteFrames(plantBitmap, 5);
                    treeModelD = new SpriteFrames(plantBitmap, 5);
                    treeModelE = new SpriteFrames(plantBitmap, 5);
                }
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pflanzen);

                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
                    plantBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * this.trackType, scaled.getWidth(), scaled.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, 5);
                    treeModelB = new SpriteFrames(plantBitmap, 5);
                    treeModelC = new SpriteFrames(plantBitmap, 5);
                    treeModelD = new SpriteFrames(plantBitmap, 5);
                    treeModelE = new SpriteFrames(plantBitmap, 5);
                } else {
                    plantBitmap = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 * this.trackType, bmp.getWidth(), bmp.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, 5);
                    treeModelB = new SpriteFrames(plantBitmap, 5);
                    treeModelC = new SpriteFrames(plantBitmap, 5);
                    treeModelD = new SpriteFrames(plantBitmap, 5);
                    treeModelE = new SpriteFrames(plantBitmap, 5);
                }
            }
        } else {
            if (trackType == 2) {
                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(plantOverlay, plantOverlay.getWidth() * 2, plantOverlay.getHeight() * 2);
                    plantBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * 1, scaled.getWidth(), scaled.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelB = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelC = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelD = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelE = new SpriteFrames(plantBitmap, treeFrameCount);
                } else {
                    plantBitmap = Bitmap.createBitmap(plantOverlay, 0, plantOverlay.getHeight() / 2 * 1, plantOverlay.getWidth(), plantOverlay.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelB = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelC = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelD = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelE = new SpriteFrames(plantBitmap, treeFrameCount);
                }
            } else {
                if (isLargeScreen(context)) {
                    Bitmap scaled = scaleBitmap(plantOverlay, plantOverlay.getWidth() * 2, plantOverlay.getHeight() * 2);
                    plantBitmap = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 * this.trackType, scaled.getWidth(), scaled.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelB = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelC = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelD = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelE = new SpriteFrames(plantBitmap, treeFrameCount);
                } else {
                    plantBitmap = Bitmap.createBitmap(plantOverlay, 0, plantOverlay.getHeight() / 2 * this.trackType, plantOverlay.getWidth(), plantOverlay.getHeight() / 2);
                    treeModelA = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelB = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelC = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelD = new SpriteFrames(plantBitmap, treeFrameCount);
                    treeModelE = new SpriteFrames(plantBitmap, treeFrameCount);
                }
            }
        }

        // Load signals depending on track type and signal type.
        if (this.trackType == 0) {

            // Main signal types
            if (this.signalType == 0) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.hauptsignal);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignal);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 1) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.formhauptsignale);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.formvorsignal);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 2) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.kombinationssignal);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.ksvorsignal);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            }

            // vorsignalbaken is decoded three times so that each beacon model gets its own bitmap;
            // scaling one of them recycles only that copy.
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.lf6);
            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.lf7);
            Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp4 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp5 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp6 = BitmapFactory.decodeResource(getResources(), R.drawable.ueberwachungssignal);
            Bitmap bmp7 = BitmapFactory.decodeResource(getResources(), R.drawable.bahnuebergang);
            if (isLargeScreen(context)) {
                bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                bmp3 = scaleBitmap(bmp3, bmp3.getWidth() * 2, bmp3.getHeight() * 2);
                bmp4 = scaleBitmap(bmp4, bmp4.getWidth() * 2, bmp4.getHeight() * 2);
                bmp5 = scaleBitmap(bmp5, bmp5.getWidth() * 2, bmp5.getHeight() * 2);
                bmp6 = scaleBitmap(bmp6, bmp6.getWidth() * 2, bmp6.getHeight() * 2);
                bmp7 = scaleBitmap(bmp7, bmp7.getWidth() * 2, bmp7.getHeight() * 2);
            }
            lf6Model = new FourFrameSprite(bmp1);
            lf7Model = new FourFrameSprite(bmp2);
            vorBakenModelA = new FourFrameSprite(bmp3);
            vorBakenModelB = new FourFrameSprite(bmp4);
            vorBakenModelC = new FourFrameSprite(bmp5);
            watchSignalModel = new FourFrameSprite(bmp6);
            crossingModel = new BitmapStrip(bmp7);
            // The magnet bitmap is wrapped without the large-screen doubling that is applied to
            // the others.
            magnetModel = new FourFrameSprite(BitmapFactory.decodeResource(getResources(), R.drawable.magnet));
        } else if (this.trackType == 1) {
            if (this.signalType == 0) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.hauptsignalnacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalnacht);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 1) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.formhauptsignalenacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.formvorsignalnacht);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 2) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.kombinationssignalnacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.ksvorsignalnacht);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            }

            // This block matches the trackType 0 block, except for the nacht variants of the watch
            // signal, the crossing and the magnet.
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.lf6);
            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.lf7);
            Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp4 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp5 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp6 = BitmapFactory.decodeResource(getResources(), R.drawable.ueberwachungssignalnacht);
            Bitmap bmp7 = BitmapFactory.decodeResource(getResources(), R.drawable.bahnuebergangnacht);

            if (isLargeScreen(context)) {
                bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                bmp3 = scaleBitmap(bmp3, bmp3.getWidth() * 2, bmp3.getHeight() * 2);
                bmp4 = scaleBitmap(bmp4, bmp4.getWidth() * 2, bmp4.getHeight() * 2);
                bmp5 = scaleBitmap(bmp5, bmp5.getWidth() * 2, bmp5.getHeight() * 2);
                bmp6 = scaleBitmap(bmp6, bmp6.getWidth() * 2, bmp6.getHeight() * 2);
                bmp7 = scaleBitmap(bmp7, bmp7.getWidth() * 2, bmp7.getHeight() * 2);
            }
            lf6Model = new FourFrameSprite(bmp1);
            lf7Model = new FourFrameSprite(bmp2);
            vorBakenModelA = new FourFrameSprite(bmp3);
            vorBakenModelB = new FourFrameSprite(bmp4);
            vorBakenModelC = new FourFrameSprite(bmp5);
            watchSignalModel = new FourFrameSprite(bmp6);
            crossingModel = new BitmapStrip(bmp7);
            magnetModel = new FourFrameSprite(BitmapFactory.decodeResource(getResources(), R.drawable.magnetnacht));
        } else if (this.trackType == 2) {

            if (this.signalType == 0) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.hauptsignalnacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalnacht);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 1) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.formhauptsignalenacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.formvorsignalnacht);
                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            } else if (this.signalType == 2) {
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.kombinationssignalnacht);
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.ksvorsignalnacht);

                if (isLargeScreen(context)) {
                    bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                    bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                }
                hauptSignalModel = new FourFrameSprite(bmp1);
                vorSignalModel = new FourFrameSprite(bmp2);
            }

            // Identical to the trackType 1 block, so trackType 2 looks the same as trackType 1
            // here.
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.lf6);
            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.lf7);
            Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp4 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp5 = BitmapFactory.decodeResource(getResources(), R.drawable.vorsignalbaken);
            Bitmap bmp6 = BitmapFactory.decodeResource(getResources(), R.drawable.ueberwachungssignalnacht);
            Bitmap bmp7 = BitmapFactory.decodeResource(getResources(), R.drawable.bahnuebergangnacht);

            if (isLargeScreen(context)) {
                bmp1 = scaleBitmap(bmp1, bmp1.getWidth() * 2, bmp1.getHeight() * 2);
                bmp2 = scaleBitmap(bmp2, bmp2.getWidth() * 2, bmp2.getHeight() * 2);
                bmp3 = scaleBitmap(bmp3, bmp3.getWidth() * 2, bmp3.getHeight() * 2);
                bmp4 = scaleBitmap(bmp4, bmp4.getWidth() * 2, bmp4.getHeight() * 2);
                bmp5 = scaleBitmap(bmp5, bmp5.getWidth() * 2, bmp5.getHeight() * 2);
                bmp6 = scaleBitmap(bmp6, bmp6.getWidth() * 2, bmp6.getHeight() * 2);
                bmp7 = scaleBitmap(bmp7, bmp7.getWidth() * 2, bmp7.getHeight() * 2);
            }
            lf6Model = new FourFrameSprite(bmp1);
            lf7Model = new FourFrameSprite(bmp2);
            vorBakenModelA = new FourFrameSprite(bmp3);
            vorBakenModelB = new FourFrameSprite(bmp4);
            vorBakenModelC = new FourFrameSprite(bmp5);
            watchSignalModel = new FourFrameSprite(bmp6);
            crossingModel = new BitmapStrip(bmp7);
            magnetModel = new FourFrameSprite(BitmapFactory.decodeResource(getResources(), R.drawable.magnetnacht));
        }

        // Frames are posted to the holder of the surfaceView argument, not to the surface of this
        // view.
        surfaceHolder = surfaceView.getHolder();

        // Because viewHeight is the height of one background row, all vertical layout follows the
        // background sheet. For example, a 1080-pixel sheet gives viewHeight 360 and unitScale
        // 1.998.
        viewHeight = backgroundBitmap.getHeight();
        unitScale = 0.00555f * viewHeight;

        warningPaint.setColor(Color.RED);
        topPaint.setColor(Color.BLACK);
        bottomPaint.setColor(Color.BLACK);

        // Text sizes, the ground line and the per-sprite factors differ between the two screen
        // classes. The large-screen values go together with the enlarged bitmaps decoded above.
        if (isLargeScreen(context)) {
            warningPaint.setTextSize(15.0f);
            bottomPaint.setTextSize(15.0f);
            topPaint.setTextSize(15.0f);
            // With unitScale at 0.00555 * viewHeight, this puts the track top at about 73.4
            // percent of viewHeight. The small-screen branch puts it at about 59.8 percent, for
            // example 215.1 when viewHeight is 360.
            groundY = viewHeight - (unitScale * 48.0f);

            crossingModel.offsetY = 7.0f;
            treeModelA.verticalScale = 48.5f;
            treeModelD.verticalScale = 48.5f;
            treeModelB.verticalScale = 48.5f;
            treeModelC.verticalScale = 48.5f;
            treeModelE.verticalScale = 48.5f;

            hauptSignalModel.yScale = 60.5f;
            vorSignalModel.yScale = 60.5f;
            watchSignalModel.yScale = 60.5f;

            lf6Model.yScale = 60.5f;
            lf7Model.yScale = 60.5f;

            vorBakenModelA.yScale = 60.5f;
            vorBakenModelB.yScale = 60.5f;
            vorBakenModelC.yScale = 60.5f;

            magnetModel.yScale = 60.5f;

            bgOffset = 38.0f;
        } else {
            warningPaint.setTextSize(40.0f);
            bottomPaint.setTextSize(40.0f);
            topPaint.setTextSize(40.0f);
            groundY = viewHeight - (unitScale * 72.5f);

            crossingModel.offsetY = 115.0f;
            treeModelA.verticalScale = 80.0f;
            treeModelD.verticalScale = 80.0f;
            treeModelB.verticalScale = 80.0f;
            treeModelC.verticalScale = 80.0f;
            treeModelE.verticalScale = 80.0f;

            hauptSignalModel.yScale = 90.5f;
            vorSignalModel.yScale = 90.5f;
            watchSignalModel.yScale = 90.5f;

            lf6Model.yScale = 90.5f;
            lf7Model.yScale = 90.5f;

            vorBakenModelA.yScale = 90.5f;
            vorBakenModelB.yScale = 90.5f;
            vorBakenModelC.yScale = 90.5f;

            magnetModel.yScale = 90.5f;

            // On a small screen with viewHeight 360, the loco is drawn at y = 360 - 1.998 * 58.5,
            // which is about 243.1.
            bgOffset = 58.5f;
        }
        // Both widths are taken after any scaling, so they match the bitmaps that run() actually
        // draws.
        bgWidth = backgroundModel.getBitmap().getWidth();
        groundWidth = trackModel.getBitmap().getWidth();
        // Forces run() to measure the canvas on its first frame, because viewWidth is still 0
        // here.
        sizeReady = false;

        // viewWidth is still 0, so these positions start at 0. The first frame replaces them,
        // except for the tree positions: trees A to E start at 100, 0, 200, 0 and 0 until each
        // first respawns.
        trainPos = viewWidth;
        leftTrackPos = viewWidth;
        middleTrackPos = viewWidth;
        rightTrackPos = viewWidth;
        treeAPos = viewWidth + 100;
        treeBPos = viewWidth + viewWidth / 2;
        treeCPos = viewWidth + (viewWidth / 2 + 200);
        treeDPos = viewWidth + viewWidth / 2.5f;
        treeEPos = viewWidth + viewWidth / 1.5f;
    }

    /**
     * Converts nanoseconds to tenths of a second by dividing by 1e8. For example, 15 ms is
     * 15,000,000 ns, which gives 0.15.
     */
    private float elapsedSince(long time) {
        return (System.nanoTime() - time) / 100000000.0f;
    }

    /**
     * Moves the lf7 board with the track and raises lfSignalPassed while it is within the
     * loco's width. It retires at -10, whereas lf6 retires at -60.
     */
    private void drawLf7(Canvas canvas) {
        // Positions move left only while trackModel.speed is negative. An object retires only
        // after its x falls below its threshold.
        lf7Pos += trackModel.speed;
        lf7Model.drawFrame(canvas, lf7Pos, viewHeight, unitScale, lfSignalState);
        // This check is repeated on every frame while lf7 lies inside the loco's width, so the
        // flag stays raised until the retire step.
        if (lf7Pos < locoModel.getWidth()) {
            lfSignalPassed = true;
        }
        // On retiring, lf7 returns to the right edge, ready for the next time lf7Active is set.
        if (lf7Pos < -10.0D) {
            lf7Active = false;
            lfSignalPassed = false;
            lf7Pos = viewWidth;
        }
    }

    /**
     * True for both LARGE and XLARGE layouts, because the masked size bits are compared with >=
     * against LARGE.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * random.nextInt(4) + 1 yields a value from 1 to 4, so frame 0 of the plant sheet is never
     * chosen as a tree variant.
     */
    private void drawTreeA(Canvas canvas) {
        if (!treeASpawned) {
            treeAVariant = random.nextInt(4) + 1;
            treeASpawned = true;
        }

        treeAPos += trackModel.speed;
        treeModelA.drawFrame(canvas, treeAPos, viewHeight, unitScale, treeAVariant);

        // Once past -100 the tree respawns off-screen to the right with a fresh variant. For
        // viewWidth 1000, tree A comes back at 1100.
        if (treeAPos < -100) {
            treeASpawned = false;
            treeAPos = viewWidth + 100;
        }
    }

    private void drawTreeB(Canvas canvas) {
        if (!treeBSpawned) {
            treeBVariant = random.nextInt(4) + 1;
            treeBSpawned = true;
        }

        treeBPos += trackModel.speed;
        treeModelB.drawFrame(canvas, treeBPos, viewHeight, unitScale, treeBVariant);

        // viewWidth / 2 is integer division. For viewWidth 1000, tree B respawns at 1500, so it
        // trails tree A.
        if (treeBPos < -100) {
            treeBSpawned = false;
            treeBPos = viewWidth + viewWidth / 2;
        }
    }

    private void drawTreeC(Canvas canvas) {
        if (!treeCSpawned) {
            treeCVariant = random.nextInt(4) + 1;
            treeCSpawned = true;
        }

        treeCPos += trackModel.speed;
        treeModelC.drawFrame(canvas, treeCPos, viewHeight, unitScale, treeCVariant);

        // For viewWidth 1000, tree C respawns at 1700, 200 pixels behind tree B's respawn point.
        if (treeCPos < -100) {
            treeCSpawned = false;
            treeCPos = viewWidth + (viewWidth / 2 + 200);
        }
    }

    private void drawTreeD(Canvas canvas) {
        if (!treeDSpawned) {
            treeDVariant = random.nextInt(4) + 1;
            treeDSpawned = true;
        }

        treeDPos += trackModel.speed;
        treeModelD.drawFrame(canvas, treeDPos, viewHeight, unitScale, treeDVariant);

        // This uses float division. For viewWidth 1000, tree D respawns at 1400.
        if (treeDPos < -100) {
            treeDSpawned = false;
            treeDPos = viewWidth + viewWidth / 2.5f;
        }
    }

    private void drawTreeE(Canvas canvas) {
        if (!treeESpawned) {
            treeEVariant = random.nextInt(4) + 1;
            treeESpawned = true;
        }

        treeEPos += trackModel.speed;
        treeModelE.drawFrame(canvas, treeEPos, viewHeight, unitScale, treeEVariant);

        // For viewWidth 1000, tree E respawns at about 1666.7, which staggers it between trees B
        // and C.
        if (treeEPos < -100) {
            treeESpawned = false;
            treeEPos = viewWidth + viewWidth / 1.5f;
        }
    }

    /**
     * Scales by a Matrix with separate x and y factors. For example, a 100x40 input asked for
     * 200x80 gets factors 2 and 2. The input bitmap is recycled afterwards, so callers must use
     * only the returned bitmap.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Passing false as the filter argument scales without bilinear filtering, which keeps the
        // sprite edges hard when they are doubled or tripled.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Each call starts a new render thread running run(). Pair each call with stop() before
     * starting again.
     */
    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Must follow start(), since it joins the thread created there. It blocks until run() sees
     * running as false and returns. An InterruptedException during the join is caught and the join
     * is retried.
     */
    public void stop() {
        running = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                // Keep trying
            }
        }
    }

    /**
     * Clears the sizeReady flag and every Active, done and stop flag. The next frame therefore
     * re-homes the positions to the right edge. crossingAnimated, lfSignalPassed, the state ints,
     * the timers and the texts keep their values.
     */
    public void resetFlags() {
        sizeReady = false;
        vorSignalActive = false;
        hauptSignalActive = false;
        stopSignalOn = false;
        secondTrainDone = false;
        firstTrainDone = false;
        firstTrainActive = false;
        secondTrainActive = false;
        crossingActive = false;
        lf6Active = false;
        lf7Active = false;
        leftTrackActive = false;
        middleTrackActive = false;
        rightTrackActive = false;
    }

    /**
     * Returns the live scroll layer. Code that synchronizes on it waits until run() has finished
     * drawing the current frame.
     */
    public ScrollLayer getBackgroundModel() {
        return backgroundModel;
    }

    /**
     * Each pass draws one frame in layer order: background, trees, track, loco, lineside objects,
     * then text. Objects drawn later appear on top. The canvas is posted in finally so that a
     * failing frame still releases the surface.
     */
    @SuppressLint("WrongCall")
    @Override
    public void run() {

        // Start of the scroll interval measured by elapsedSince.
        long timer = System.nanoTime();

        while (running) {
            // While the surface is not valid, nothing is drawn and no positions advance.
            if (surfaceHolder.getSurface().isValid()) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);

                    // The first frame after construction or resetFlags takes the canvas width and
                    // moves the trains, beacons, crossing and lf boards back to the right edge.
                    if (!sizeReady) {
                        viewWidth = canvas.getWidth();
                        leftTrackPos = viewWidth;
                        middleTrackPos = viewWidth;
                        rightTrackPos = viewWidth;
                        trainPos = viewWidth;
                        crossingPos = viewWidth;
                        lf6Pos = viewWidth;
                        lf7Pos = viewWidth;
                        sizeReady = true;
                    }

                    synchronized (backgroundModel) {
                        // Because && binds tighter than ||, the first tile is drawn whenever its
                        // offset is at least -bgWidth. For bgWidth 1000 and offset -400, it spans
                        // x -400 to 600.
                        if ((int) backgroundModel.getOffset() + bgWidth >= 0 || (int) backgroundModel.getOffset() >= 0 && (int)
                                backgroundModel.getOffset() <= bgWidth) {
                            canvas.drawBitmap(backgroundModel.getBitmap(), backgroundModel.getOffset(), 0, null);
                        }
                        // The second tile sits one width to the right, so with offset -400 it
                        // covers 600 to 1600 and fills the gap the first tile leaves.
                        if ((int) backgroundModel.getOffset() + bgWidth + bgWidth >= 0 || (int) backgroundModel.getOffset()
                                + bgWidth >= 0 && (int) backgroundModel.getOffset() <= bgWidth) {
                            canvas.drawBitmap(backgroundModel.getBitmap(), (float) bgWidth + backgroundModel.getOffset(), 0.0f, null);
                        }

                        // The background scrolls at a tenth of the track speed. For example, a
                        // track speed of -20 gives -2, so the background moves more slowly than
                        // the track.
                        backgroundModel.scrollSpeed = trackModel.speed / 10.0f;

                        // The trees are drawn before the track tiles, so the track covers their
                        // lower part where the two overlap.
                        drawTreeA(canvas);
                        drawTreeB(canvas);
                        drawTreeC(canvas);
                        drawTreeD(canvas);
                        drawTreeE(canvas);

                        // The track tiles use the same two-tile rule as the background, with
                        // groundWidth in place of bgWidth, and are drawn with their top at
                        // groundY.
                        if ((int) trackModel.getOffset() + groundWidth >= 0 || (int) trackModel.getOffset() >= 0 && (int) trackModel.getOffset() <= groundWidth) {
                            canvas.drawBitmap(trackModel.getBitmap(), trackModel.getOffset(), groundY, null);
                        }
                        if ((int) trackModel.getOffset() + groundWidth + groundWidth >= 0 || (int) trackModel.getOffset() + groundWidth >= 0 && (int) trackModel.getOffset() <= groundWidth) {
                            canvas.drawBitmap(trackModel.getBitmap(), trackModel.getOffset() + groundWidth, groundY, null);
                        }

                        // Only a y value is passed to the loco; it does not scroll with the track.
                        locoModel.draw(canvas, viewHeight - (unitScale * bgOffset));

                        // The first pass always draws frame 0 of the watch signal.
                        if (firstTrainActive) {
                            trainPos += trackModel.speed;
                            watchSignalModel.drawFrame(canvas, trainPos, viewHeight, unitScale, 0);
                            // The done flag turns true once the object's x is within the
                            // loco's width of the left edge. It stays true until the object
                            // passes -10 and is retired.
                            if (trainPos < locoModel.getWidth()) {
                                firstTrainDone = true;
                            }

                            // On retiring, trainPos returns to the right edge. Because trainPos is
                            // shared, this also moves any other signal that is using it.
                            if (trainPos < -10.0f) {
                                firstTrainActive = false;
                                firstTrainDone = false;
                                trainPos = viewWidth;
                            }
                        }


                        // The second pass draws the watch signal with watchSignalState as its
                        // frame.
                        if (secondTrainActive) {
                            trainPos += trackModel.speed;
                            watchSignalModel.drawFrame(canvas, trainPos, viewHeight, unitScale, watchSignalState);
                            if (trainPos < locoModel.getWidth()) {
                                secondTrainDone = true;
                            }

                            if (trainPos < -10.0D) {
                                secondTrainActive = false;
                                secondTrainDone = false;
                                trainPos = viewWidth;
                            }
                        }

                        if (crossingActive) // bahnuebergang
                        {
                            crossingPos += trackModel.speed;
                            crossingModel.drawFrame(canvas, crossingPos, unitScale, viewHeight, crossingState);
                            // With animation on, the counter steps the frames. It gives state 0
                            // for frames below 50, 1 from 51 to 149 and 2 from 151 to 249. Past
                            // 250 it switches to 3 and resets the counter. At exactly 50 or 150
                            // the state is left as it was.
                            if (crossingAnimated) {
                                // Once crossingState is 3, the counter stops, and the crossing
                                // stays on frame 3 until crossingState is changed from outside.
                                if (crossingState != 3) {
                                    if (crossingTimer < 50) {
                                        crossingState = 0;
                                    } else if (crossingTimer > 50 && crossingTimer < 150) {
                                        crossingState = 1;
                                    } else if (crossingTimer > 150 && crossingTimer < 250) {
                                        crossingState = 2;
                                    } else if (crossingTimer > 250) {
                                        crossingState = 3;
                                        crossingTimer = 0;
                                    }
                                    crossingTimer++;
                                }
                            }
                            // stopSignalOn is raised on every frame while the crossing is within
                            // the loco's width, and cleared only when the crossing is retired.
                            if (crossingPos < locoModel.getWidth()) {
                                stopSignalOn = true;
                            }
                            // When animated, the crossing is drawn a second time with the state
                            // just computed.
                            if (crossingAnimated) {
                                crossingModel.drawFrame(canvas, crossingPos, unitScale, viewHeight, crossingState);
                            }
                            // The crossing travels much further off-screen than the other objects
                            // before it retires. On retiring, resetFlags also clears the other
                            // active flags and sizeReady, so every object is re-homed on the next
                            // frame.
                            if (crossingPos < -900.0D) {
                                crossingActive = false;
                                crossingPos = viewWidth;
                                stopSignalOn = false;
                                resetFlags();
                            }
                        }

                        // The three beacons each have their own position and a fixed frame: 0 for
                        // left, 1 for middle and 2 for right.
                        if (leftTrackActive)
                        {
                            leftTrackPos += trackModel.speed;
                            vorBakenModelA.drawFrame(canvas, leftTrackPos, viewHeight, unitScale, 0);
                            if (leftTrackPos < -10.0D) {
                                leftTrackActive = false;
                                leftTrackPos = viewWidth;
                            }
                        }

                        if (middleTrackActive)
                        {
                            middleTrackPos += trackModel.speed;
                            vorBakenModelB.drawFrame(canvas, middleTrackPos, viewHeight, unitScale, 1);
                            if (middleTrackPos < -10.0D) {
                                middleTrackActive = false;
                                middleTrackPos = viewWidth;
                            }
                        }

                        if (rightTrackActive)
                        {
                            rightTrackPos += trackModel.speed;
                            vorBakenModelC.drawFrame(canvas, rightTrackPos, viewHeight, unitScale, 2);
                            if (rightTrackPos < -10.0D) {
                                rightTrackActive = false;
                                rightTrackPos = viewWidth;
                                // Retiring the right beacon also ends an active haupt signal.
                                hauptSignalActive = false;
                            }
                        }

                        // The vor signal moves on the shared trainPos.
                        if (vorSignalActive) {
                            trainPos += trackModel.speed;
                            // For the combination signal in state 2, the frame alternates on
                            // secondSignalTimer. It shows frame 2 below 20 and frame 3 from 21 to
                            // 39. Past 40 the timer wraps, so a full cycle lasts about 42 frames.
                            // Any other state is drawn directly as its frame.
                            if (vorSignalState == 2 && signalType == 2) {
                                // Combination distant signal alternates between frames 2 and 3

                                if (secondSignalTimer < 20) {
                                    vorSignalFrame = 2;
                                } else if (secondSignalTimer > 20 && secondSignalTimer < 40) {
                                    vorSignalFrame = 3;
                                } else if (secondSignalTimer > 40) {
                                    secondSignalTimer = 0;
                                }
                                secondSignalTimer++;
                            } else {
                                vorSignalFrame = vorSignalState;
                            }
                            vorSignalModel.drawFrame(canvas, trainPos, viewHeight, unitScale, vorSignalFrame);
                            if (trainPos < locoModel.getWidth()) {
                                stopSignalOn = true;
                            }

                            // The vor signal retires at -60, which is further left than the -10
                            // used by the watch-signal passes and the beacons.
                            if (trainPos < -60.0D) {
                                vorSignalActive = false;
                                stopSignalOn = false;
                                trainPos = viewWidth;
                            }
                        }

                        // lf6 repeats the logic of drawLf7 inline on its own lf6Pos, using the
                        // same lfSignalState frame.
                        if (lf6Active) {
                            lf6Pos += trackModel.speed;
                            lf6Model.drawFrame(canvas, lf6Pos, viewHeight, unitScale, lfSignalState);
                            if (lf6Pos < locoModel.getWidth()) {
                                lfSignalPassed = true;
                            }

                            if (lf6Pos < -60.0D) {
                                lf6Active = false;
                                lfSignalPassed = false;
                                lf6Pos = viewWidth;
                            }
                        }

                        if (lf7Active) {
                            drawLf7(canvas);
                        }

                        // The haupt signal also moves on the shared trainPos and draws
                        // hauptSignalState as its frame.
                        if (hauptSignalActive) {
                            trainPos += trackModel.speed;
                            hauptSignalModel.drawFrame(canvas, trainPos, viewHeight, unitScale, hauptSignalState);
                            // Once the main signal reaches the loco's width from the left
                            // edge, the distant signal and all three beacons stop and their
                            // positions are re-homed. The same happens on every frame while the
                            // main signal stays in that range.
                            if (trainPos < locoModel.getWidth()) {
                                vorSignalActive = false;
                                stopSignalOn = true;
                                leftTrackActive = false;
                                middleTrackActive = false;
                                rightTrackActive = false;
                                leftTrackPos = viewWidth;
                                middleTrackPos = viewWidth;
                                rightTrackPos = viewWidth;
                            }
                            // On retiring, resetFlags clears every active flag and sizeReady, so
                            // the whole scene re-homes on the next frame.
                            if (trainPos < -60.0D) {
                                vorSignalActive = false;
                                hauptSignalActive = false;
                                trainPos = viewWidth;
                                stopSignalOn = false;
                                resetFlags();
                            }
                        }

                        // The top text is centred horizontally using integer halves. For a canvas
                        // 1000 wide and text 300 wide, x = 500 - 150 = 350, and the baseline sits
                        // 10 pixels below the text height.
                        if (topText != null) {
                            topPaint.getTextBounds(topText, 0, topText.length(), topTextBounds);
                            canvas.drawText(topText, viewWidth / 2 - topTextBounds.width() / 2, topTextBounds.height() + 10, topPaint);
                        }
                        if (bottomText != null) {
                            // The bottom text is drawn left-aligned at x 5, with its baseline
                            // measured from the top of the canvas.
                            bottomPaint.getTextBounds(bottomText, 0, bottomText.length(), bottomTextBounds);
                            canvas.drawText(bottomText, 5.0f, bottomTextBounds.height() + 10, bottomPaint);
                        }
                        // The overspeed hint is centred in red on the line below the top text.
                        if (hintText != null) {
                            warningPaint.getTextBounds(hintText, 0, hintText.length(), labelBounds);
                            canvas.drawText(hintText, viewWidth / 2 - labelBounds.width() / 2, topTextBounds.height() + labelBounds.height() + 20, warningPaint);
                        }

                        // The scroll step happens at most once per frame, and only after more than
                        // 0.1 tenths of a second, that is 10 ms. This makes the scroll rate depend
                        // on time rather than on the number of frames.
                        if (elapsedSince(timer) > 0.1) {
                            backgroundModel.scroll();
                            trackModel.scroll();
                            timer = System.nanoTime();
                        }
                    }
                } finally {
                    // lockCanvas can return null, and then there is nothing to post.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
