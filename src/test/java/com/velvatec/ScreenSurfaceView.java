/*
 * Robolectric shadow that gives every SurfaceView the Screen holder, which draws into one bitmap
 * the size of the display. A draw thread's lockCanvas takes the holder's lock and returns a canvas
 * on that bitmap, and unlockCanvasAndPost counts the frame and releases the lock. The tests poll
 * the count and copy the bitmap under the same lock.
 */
package com.velvatec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's surface under Robolectric, whose own SurfaceView holder keeps the
 * callbacks but gives no canvas. This holder draws on a bitmap of the screen's size, and
 * lockCanvas holds a lock until unlockCanvasAndPost, as a real surface does, so that the draw
 * thread, the timer's crash flash and a test reading a frame take turns.
 */
@Implements(SurfaceView.class)
public class ScreenSurfaceView extends ShadowSurfaceView {

    /**
     * One Screen per view, so getHolder always gives the same holder, and the test reaches it
     * through Shadow.extract.
     */
    final Screen screen = new Screen();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screen;
    }

    public static class Screen extends FakeSurfaceHolder {
        final ReentrantLock lock = new ReentrantLock();
        Bitmap bitmap;
        volatile int posted;

        @Override
        public Canvas lockCanvas() {
            lock.lock();
            // The bitmap is made on the first lock from the display metrics, 720 by 1280 under the
            // tests' qualifiers, not from the size given to surfaceChanged.
            if (bitmap == null) {
                DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The count is raised before the unlock, so a waiter that sees it finds the frame
            // whole; volatile makes the change visible to polling threads.
            posted++;
            lock.unlock();
        }

        /** The last whole frame. */
        Bitmap frame() {
            lock.lock();
            try {
                // The copy keeps the test's frame fixed while drawing goes on.
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }
    }
}
