/*
 * Tests the game's rules by setting the view's fields directly and letting the view's own timer
 * run the world. freeze() stops the world before each setup, and clearing paused lets it go again.
 * passTheGapAt builds one sewer beside the bird and waits for the crash that ends the run. Other
 * tests cover sewer heights, the demo's autopilot and drawText's box placement.
 */
package com.velvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import java.util.Random;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** The rules that the game's jobs rest on, run by the game's own timer. */
public class SurfViewRulesTest extends GameTest {

    @Test
    public void aSewersGapStaysBetweenTheGroundAndTheCeiling() {
        start();
        // With the ceiling at 89, heights range from 10 to 48, that is 89 - 10 - 30 - 1. 2000
        // draws make reaching both ends all but certain.
        view.maxy = 89;
        int lowest = 100;
        int highest = 0;
        for (int i = 0; i < 2000; i++) {
            // height is the gap's lower edge; the gap is 30 tall, as the 20 to 50 gap of
            // passTheGapAt shows.
            int height = (int) view.new SEWER(0).height;
            lowest = Math.min(lowest, height);
            highest = Math.max(highest, height);
        }
        assertEquals(10, lowest);
        assertEquals(89 - 10 - 30 - 1, highest);
    }

    /**
     * Puts the bird at posy beside a sewer whose gap spans 20 to 50 and that leaves the bird's
     * width three ticks later; returns the score at the crash that ends the game.
     */
    int passTheGapAt(float posy) {
        // freeze keeps the timer from moving the world while the fields are set; clearing paused
        // at the end lets it run.
        freeze();
        view.mode = SurfView.MODE.ingame;
        view.maxy = 89;
        // The sewer starts 1.5 units before it leaves the bird's width. At hard's scroll of 0.6,
        // it is still level with the bird after two ticks (0.3 left) and leaves on the third
        // (-0.3).
        SurfView.SEWER sewer = view.new SEWER(-(view.vtak_half + view.sewer_half) / view.factor + 1.5f);
        sewer.height = 20;
        view.sewers.clear();
        view.sewers.add(sewer);
        view.posy = posy;
        view.vely = 0;
        view.score = 0;
        view.paused = false;
        // No taps come, so the bird falls until it crashes, and the score at that crash is
        // returned.
        awaitScoreScreen();
        return view.score;
    }

    @Test
    public void aSewerScoresOnceWhenPassedThroughItsGapAndCrashesTheBirdOutsideIt() {
        start();
        // The tap enters play; passTheGapAt then only resets the fields.
        tap(360, 400);
        ShadowSoundPool sounds = shadowOf(view.soundPool);
        // 35 is inside the 20 to 50 gap, so the sewer scores once with one clink. The bird at 60
        // or 15 crashes and scores 0.
        assertEquals(1, passTheGapAt(35));
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.clink).size());
        assertEquals(0, passTheGapAt(60));
        assertEquals(0, passTheGapAt(15));

        // The ceiling holds the bird without a crash.
        freeze();
        view.mode = SurfView.MODE.ingame;
        view.sewers.clear();
        view.posy = 150;
        view.paused = false;
        // The bird set above the 89 ceiling falls back without a crash.
        await(() -> view.posy < 100);
        assertEquals(SurfView.MODE.ingame, view.mode);

        // A sewer passed while the surface's sounds are released still scores, and the world goes on.
        view.stop();
        assertEquals(1, passTheGapAt(35));
    }

    @Test
    public void theAutopilotFliesTheDemoThroughTheGaps() {
        start();
        // The summer set is loaded so the run does not depend on the month.
        view.winter = false;
        surfaceChanged();
        freeze();
        // A seed of 7 gives the same sewers on every run.
        view.rnd = new Random(7);
        view.sewers.clear();
        view.posy = 40;
        view.vely = 0;
        view.score = 20;
        // The demo is given a minute, so it cannot end before five gaps are passed.
        view.demo_end = System.currentTimeMillis() + 60000;
        view.mode = SurfView.MODE.demo;
        ShadowSoundPool sounds = shadowOf(view.soundPool);
        view.paused = false;
        await(() -> view.score >= 25);
        freeze();
        // No crash sound means the autopilot hit nothing, and its flaps play at demo_volume.
        assertFalse(sounds.wasResourcePlayed(R.raw.jeb));
        assertEquals(view.demo_volume, sounds.getResourcePlaybacks(R.raw.wing).get(0).leftVolume, 0);
    }

    @Test
    public void drawTextPlacesItsBoxAtTheGivenEdges() {
        start();
        // first and last place the box's left edge at x and its bottom at y.
        RectF share = view.drawText(null, "Share", 3, 100, 200, SurfView.ALIGN.first, SurfView.ALIGN.last, 3);
        assertEquals(100, share.left, 0);
        assertEquals(200, share.bottom, 0);
        // When the extra text "Share" is given, the box is sized by it, so Rate and Share get
        // equal boxes.
        RectF rate = view.drawText(null, "Rate", "Share", 3, 100, 200, SurfView.ALIGN.first, SurfView.ALIGN.last, 3);
        assertEquals(share, rate);
        RectF bare = view.drawText(null, "Share", 3, 100, 200, SurfView.ALIGN.first, SurfView.ALIGN.last, 0);
        // The last argument 3 widens the box by (int) (10 * factor) over 0, within a pixel.
        assertEquals(share.width() - (int) (10 * view.factor), bare.width(), 1);
        // middle and middle centre the box on x and y, within a pixel.
        RectF ficni = view.drawText(null, "Ficni", 8, 360, 500, SurfView.ALIGN.middle, SurfView.ALIGN.middle, 1);
        assertEquals(360, ficni.centerX(), 1);
        assertEquals(500, ficni.centerY(), 1);
    }
}
