/*
 * Sets up SimActivity for tests. Before setup runs, launch swaps the activity's private timer for
 * a SimRun whose scheduleAtFixedRate only stores the task, so nothing runs on its own. tick then
 * runs that task by hand and drains the main looper after each run. Every MediaPlayer created goes
 * into a static list, so a player can be found by its sound. drawFrame runs TrainSimView's own
 * render loop for one frame on a recording canvas. field and set reach private fields by
 * reflection and turn failures into assertion errors.
 */
package de.dalvenor.pzbsim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts SimActivity in Robolectric with the device's part set up: media info for every player,
 * and a Timer that keeps the task SimActivity schedules, so that a test runs each tick itself.
 * The scenario dice answer 0 (no scenario) unless a test gives activity.random other answers.
 */
final class SimRun extends Timer {
    /**
     * Null until SimActivity schedules its task, which tick depends on.
     */
    TimerTask task;
    /**
     * Static, and nothing here clears it, so it gathers players from every test in the JVM; player
     * searches from the newest end.
     */
    static final List<MediaPlayer> players = new ArrayList<>();

    @Override
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        this.task = task;
    }

    /** The intent Einstellungen sends for the Taurus with 300 t in daylight with H/V light signals. */
    static Intent intent(int bremshundertstel, int bremsstellung, int geschwindigkeitMax) {
        return new Intent().putExtra("Lok", 2).putExtra("zug", 300)
                .putExtra("bremshundertstel", bremshundertstel).putExtra("bremsstellung", bremsstellung)
                .putExtra("geschwindigkeitMax", geschwindigkeitMax);
    }

    static SimActivity start(Intent intent) {
        return launch(intent).get();
    }

    static ActivityController<SimActivity> launch(Intent intent) {
        // Every source reports a duration of 1000 ms and no preparation delay, so players prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<SimActivity> controller = Robolectric.buildActivity(SimActivity.class, intent);
        ((Timer) field(controller.get(), "timer")).cancel();
        set(controller.get(), "timer", new SimRun());
        // Dice answer 0 from the start, before setup can draw any.
        controller.get().random = answering();
        return controller.setup();
    }

    /** Runs the timer's task the given number of times, each followed by its SimTicker. */
    static void tick(SimActivity activity, int times) {
        // The cast fails unless the activity was made through launch.
        TimerTask task = ((SimRun) field(activity, "timer")).task;
        for (int i = 0; i < times; i++) {
            task.run();
            // Runs what the task posted to the main looper before the next tick, so the views show
            // each tick's state.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The newest player made from the given raw sound. */
    static MediaPlayer player(int rawId) {
        for (int i = players.size() - 1; i >= 0; i--) {
            if (shadowOf(players.get(i)).getSourceResId() == rawId) {
                return players.get(i);
            }
        }
        return null;
    }

    /** A Random whose nextInt answers the given numbers in turn, then 0. */
    static Random answering(int... answers) {
        return new Random() {
            int next = 0;

            @Override
            public int nextInt(int bound) {
                // The bound is ignored, so answers come back as given; answering(2, 0) gives 2, 0,
                // then 0 forever.
                return next < answers.length ? answers[next++] : 0;
            }
        };
    }

    /** Stops the render thread and runs its loop once on a recording canvas 480 wide. */
    static Canvas drawFrame(TrainSimView scene) {
        // Stops the render thread first, so only this call runs the loop.
        scene.stop();
        Canvas canvas = new Canvas();
        ((ShadowLegacyCanvas) Shadow.extract(canvas)).setWidth(480);
        set(scene, "surfaceHolder", new FrameHolder(scene, canvas));
        // running must be true for run to enter its loop; FrameHolder lowers it on post, so run
        // returns after one frame on this thread.
        scene.running = true;
        scene.run();
        return canvas;
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a wrong field name, fails the test instead of being
            // thrown as a checked exception.
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A holder that lends one canvas and ends the render loop when it is posted. */
    static final class FrameHolder implements SurfaceHolder {
        final TrainSimView scene;
        final Canvas canvas;
        /**
         * Backed by its own SurfaceTexture, so getSurface returns a real Surface.
         */
        final Surface surface = new Surface(new SurfaceTexture(false));

        FrameHolder(TrainSimView scene, Canvas canvas) {
            this.scene = scene;
            this.canvas = canvas;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return canvas;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas is not drawn anywhere; the test reads its recorded calls, and lowering
            // running ends the loop.
            scene.running = false;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            // Follows the canvas, so the frame is 480 wide after drawFrame.
            return new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
