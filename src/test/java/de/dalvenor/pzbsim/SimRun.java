package de.dalvenor.pzbsim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts SimActivity in Robolectric with the device's part set up: media info for every player,
 * and a Timer that keeps the task SimActivity schedules, so that a test runs each tick itself.
 */
final class SimRun extends Timer {
    TimerTask task;

    @Override
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        this.task = task;
    }

    static SimActivity start(Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SimActivity> controller = Robolectric.buildActivity(SimActivity.class, intent);
        try {
            Field timer = SimActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(controller.get())).cancel();
            timer.set(controller.get(), new SimRun());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return controller.setup().get();
    }

    /** Runs the timer's task the given number of times, each followed by its SimTicker. */
    static void tick(SimActivity activity, int times) {
        try {
            Field timer = SimActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            TimerTask task = ((SimRun) timer.get(activity)).task;
            for (int i = 0; i < times; i++) {
                task.run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
