/*
 * Base for the Robolectric tests that run the whole game. start() builds the activity through its
 * life cycle, raises surfaceCreated and then surfaceChanged on the shadow surface's holder, and
 * waits for a first drawn frame; end() takes the activity down again in device order. Every read
 * or tap that must fall between frames takes the holder's lock, which the draw thread also holds
 * from lockCanvas to unlockCanvasAndPost. Waits go through await, which polls and fails the test
 * after 15 seconds. Subclasses call start() before touching view, screen or activity.
 */
package com.velvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the game as Android would: the activity through its life cycle, then its surface, 720 by
 * 1280 pixels at xhdpi. Taps go through the activity's window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    SurfView view;
    ScreenSurfaceView.Screen screen;

    void start() {
        // setup() runs create, start and resume, so the view exists before its holder's callbacks
        // are used below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.view;
        // Shadow.extract gives a ScreenSurfaceView only because @Config lists it as the
        // SurfaceView shadow.
        screen = ((ScreenSurfaceView) Shadow.extract(view)).screen;
        // Robolectric makes no surface of its own, so each registered callback is told of one
        // here, before any size is given.
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceCreated(screen);
        }
        surfaceChanged();
    }

    void surfaceChanged() {
        // 720 by 1280 pixels is the 360 by 640 dp screen of the qualifiers at xhdpi's density of
        // 2.
        screen.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
        nextFrame();
    }

    @After
    public void end() {
        // A test that destroys the activity itself sets controller to null, and then nothing is
        // taken down twice.
        if (controller != null) {
            controller.pause().stop();
            // The surface goes after stop and before destroy, as on a device leaving the screen.
            for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
                callback.surfaceDestroyed(screen);
            }
            controller.destroy();
        }
    }

    /** Reads what the last whole frame left, such as a button's box, before the next begins. */
    <T> T betweenFrames(Supplier<T> read) {
        // While the test holds the lock, the draw thread waits in lockCanvas, so the fields read
        // here match the last posted frame.
        screen.lock.lock();
        try {
            return read.get();
        } finally {
            screen.lock.unlock();
        }
    }

    /** Taps the middle of a button once a whole frame has drawn it. */
    void tap(Supplier<RectF> button) {
        // A box that is still null means no frame has drawn the button yet, so the check runs
        // again. The nested tap takes the lock once more, which a ReentrantLock allows.
        await(() -> betweenFrames(() -> {
            RectF box = button.get();
            if (box != null) {
                tap(box.centerX(), box.centerY());
            }
            return box != null;
        }));
    }

    /** A tap between two frames, as a finger's down and up. */
    void tap(float x, float y) {
        screen.lock.lock();
        try {
            // Down and up share one time, so the pair reads as a tap with no movement in between.
            long time = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
                activity.dispatchTouchEvent(event);
                // The event goes back to MotionEvent's pool once the activity has handled it.
                event.recycle();
            }
        } finally {
            screen.lock.unlock();
        }
    }

    /** Taps once the last mode change no longer holds taps back. */
    void tapLater(float x, float y) {
        // tap_wait is compared with the wall clock in milliseconds, so a tap sent before that
        // moment would be held back by the view.
        await(() -> System.currentTimeMillis() >= view.tap_wait);
        tap(x, y);
    }

    static void await(BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that turns true late still passes.
        // Polling every 2 ms keeps the wait short without spinning.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a crash's restart to end: it clears the sewers last. */
    void awaitScoreScreen() {
        await(() -> view.mode == SurfView.MODE.score && view.sewers.isEmpty());
    }

    /** A whole frame drawn after this call. */
    Bitmap nextFrame() {
        // Two more posts are needed because the first may have begun before this call. For
        // example, if posted is 5, the wait ends at 7, and frame 7 was begun wholly after the
        // call.
        int posted = screen.posted;
        await(() -> screen.posted > posted + 1);
        return screen.frame();
    }

    /** Freezes the world, once the timer's tick under way is over, while a test sets it up. */
    void freeze() {
        // Setting paused first matters. An entry of time 0 is the oldest possible tap and is
        // expired by the timer's next tick, so an empty list proves that a whole tick has run
        // since paused was set.
        view.paused = true;
        view.tripple_odm.add(0L);
        await(() -> view.tripple_odm.isEmpty());
    }

    /** A whole frame of the frozen world with no snowflakes, which fall over the title and the bubbles. */
    Bitmap stillFrame() {
        freeze();
        // The list is cleared under its own monitor, and the world is frozen, so the next frame
        // shows no snowflakes.
        synchronized (view.vlocky) {
            view.vlocky.clear();
        }
        return nextFrame();
    }

    static void assertColor(int expected, Bitmap frame, float x, float y) {
        // Comparing hex strings makes a failure show both ARGB colours; the float coordinates are
        // cut to whole pixels.
        assertEquals(Integer.toHexString(expected), Integer.toHexString(frame.getPixel((int) x, (int) y)));
    }

    static void save(Bitmap frame, String name) throws Exception {
        // Writes target/name.png, so the target directory must exist. PNG is lossless, so the
        // quality argument of 100 changes nothing.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
