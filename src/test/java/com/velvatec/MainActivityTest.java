/*
 * Runs the game's jobs end to end through real taps on the activity's window. Each test checks the
 * view's fields, the saved preferences, the pixels of drawn frames, the sounds the ShadowSoundPool
 * recorded and the pages started. fly() plays like a user by polling the bird's height against the
 * next gap. Frames from the intro, play, score, bubble and end screens are saved as PNGs for
 * inspection.
 */
package com.velvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import com.google.android.gms.ads.AdView;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Starts the game and runs each of its jobs; the screens it shows are left in target/. */
public class MainActivityTest extends GameTest {

    /**
     * Lets a test ask which raw resources were played. soundPool is null once the surface is
     * destroyed, so this is only called while the surface exists.
     */
    ShadowSoundPool sounds() {
        return shadowOf(view.soundPool);
    }

    /** Plays as a user would: a tap whenever the bird sinks to the bottom of the next gap. */
    void fly(BooleanSupplier until) {
        // The loop runs under await, so it gives up after 15 seconds. Every pixel size is divided
        // by factor to get game units, the units in which posy and the sewers are kept.
        await(() -> {
            float vhalf = view.vtak_half / view.factor;
            float floor = 20;
            synchronized (view.sewers) {
                for (SurfView.SEWER sewer : view.sewers) {
                    // A sewer counts while its pos is above minus half the bird plus half the
                    // sewer, so the first sewer not yet wholly behind the bird sets the floor.
                    // With no such sewer, the floor stays at 20.
                    if (sewer.pos > -vhalf - view.sewer_half / view.factor) {
                        floor = sewer.height;
                        break;
                    }
                }
            }
            // posy is the bird's centre, so posy - vhalf is its bottom. For example, with floor 20
            // and vhalf 3, a falling bird at posy 25.9 has its bottom at 22.9, below 23, and gets
            // a tap.
            if (view.posy - vhalf < floor + 3 && view.vely <= 0) {
                tap(360, 400);
            }
            // The stop condition is read after a possible tap, so flying ends on the poll that
            // reaches it.
            return until.getAsBoolean();
        });
    }

    @Test
    public void startReadsTheSavedSettings() {
        // Activity.getPreferences uses the activity's local class name as the file, so
        // "MainActivity" is the file the game reads. commit() writes before start() runs.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
        saved.edit().putInt("easy", 1).putInt("highscore", 7).putInt("highscore_easy", 4)
                .putBoolean("play_snd", false).commit();
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(view, activity.findViewById(R.id.surfaceView1));
        assertEquals(1, view.easy);
        // best[0] holds the hard record and best[1] the easy one.
        assertEquals(7, view.best[0]);
        assertEquals(4, view.best[1]);
        assertFalse(view.play_snd);
        // The default read here is true, so false proves that start wrote highscore_init.
        assertFalse(saved.getBoolean("highscore_init", true));
    }

    @Test
    public void theSurfaceLoadsTheSetOfTheMonthAndStoppingFreesIt() throws Exception {
        start();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar months start at January as 0, so the winter set runs from November through
        // March.
        boolean winter = month <= Calendar.MARCH || month >= Calendar.NOVEMBER;
        assertEquals(winter, view.winter);
        // The bird's width comes from the 1280-pixel height: 1280 * 21 / 300 is 89 in winter, and
        // 1280 * 18 / 300 is 76 otherwise, after integer division.
        assertEquals(1280 * (winter ? 21 : 18) / 300, view.bird[0].getWidth());
        Bitmap old = view.bird[0];
        view.winter = !winter;
        // A new size makes the view load the other set and recycle the bitmaps of the old one.
        surfaceChanged();
        assertTrue(old.isRecycled());
        assertEquals(1280 * (winter ? 18 : 21) / 300, view.bird[0].getWidth());

        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceDestroyed(screen);
        }
        // Destroying the surface stops drawing, recycles the bitmaps and releases the sound pool.
        assertFalse(view.running);
        assertTrue(view.bird[0].isRecycled());
        assertNull(view.soundPool);

        // A size change alone starts the view again, without a new surfaceCreated.
        surfaceChanged();
        assertTrue(view.running);
        controller.pause().stop();
        assertFalse(view.running);
        assertTrue(view.pozadie.isRecycled());

        // Once the activity is gone its timer no longer runs, so an old tap stays unexpired.
        controller.destroy();
        controller = null;
        view.tripple_odm.add(0L);
        // One entry left after 200 ms shows that no tick removed it.
        Thread.sleep(200);
        assertEquals(1, view.tripple_odm.size());
    }

    @Test
    public void theIntroScreenIsDrawn() throws Exception {
        start();
        // A frame from the frozen world has no snowflakes over the pixels sampled below.
        Bitmap frame = stillFrame();
        save(frame, "intro");
        float factor = view.factor;
        boolean winter = view.winter;
        assertColor(winter ? Color.rgb(120, 20, 80) : Color.rgb(20, 40, 120), frame, 360, (winter ? 24 : 30) * factor + 10);
        // drawText with a null canvas is used only for its box: where the frame put the title,
        // centred on x 360.
        RectF ficni = view.drawText(null, "Ficni", 8, 360, winter ? view.pozadie.getHeight() / 2 : (int) (50 * factor),
                SurfView.ALIGN.middle, SurfView.ALIGN.middle, 1);
        // Sampling 5 pixels in from the box's left edge lands on the title's first letter rather
        // than the background.
        assertColor(winter ? Color.rgb(229, 184, 29) : Color.rgb(255, 120, 0), frame, ficni.left + 5, ficni.centerY());
        // All four boxes are read under one lock, so they come from the same frame.
        RectF[] buttons = betweenFrames(() -> new RectF[] {view.easy_bbox, view.hard_bbox, view.snd_bbox, view.odm_bbox});
        assertColor(Color.WHITE, frame, buttons[0].left + 5, buttons[0].centerY());
        assertColor(winter ? Color.rgb(229, 184, 29) : Color.rgb(252, 244, 146), frame, buttons[1].left + 5, buttons[1].centerY());
        // Green on the sound button means sound is on; after a toggle, the same spot turns red, as
        // checked in the next test.
        assertColor(Color.rgb(0, 140, 0), frame, buttons[2].left + 4, buttons[2].centerY());
        assertColor(Color.rgb(110, 40, 150), frame, buttons[3].centerX(), buttons[3].centerY());
    }

    @Test
    public void easyAndHardSwitchTheSavedModeAndThePhysics() {
        start();
        // The tap waits until a frame has drawn the easy button.
        tap(() -> view.easy_bbox);
        assertEquals(1, view.easy);
        // MODE_PRIVATE preferences read the same file that startReadsTheSavedSettings fills.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("easy", 0));
        // Easy mode flaps at 1.7 against 2.2, pulls at -0.15 against -0.2 and scrolls at 0.4
        // against 0.6 for hard.
        assertEquals(1.7f, view.getVely(), 0);
        assertEquals(-0.15f, view.getAcey(), 0);
        assertEquals(0.4f, view.getVelx(), 0);
        tap(() -> view.hard_bbox);
        assertEquals(0, view.easy);
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("easy", 1));
        assertEquals(2.2f, view.getVely(), 0);
        assertEquals(-0.2f, view.getAcey(), 0);
        assertEquals(0.6f, view.getVelx(), 0);
    }

    @Test
    public void theSoundButtonTogglesAndSaves() {
        start();
        tap(() -> view.snd_bbox);
        assertFalse(view.play_snd);
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("play_snd", true));
        RectF button = betweenFrames(() -> view.snd_bbox);
        // The frame after the toggle shows the button red, sampled 4 pixels inside its left edge.
        assertColor(Color.rgb(180, 0, 0), nextFrame(), button.left + 4, button.centerY());
        tap(() -> view.snd_bbox);
        assertTrue(view.play_snd);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("play_snd", false));
    }

    @Test
    public void aTapPlaysAPassedSewerScoresAndACrashEndsInTheScoreScreen() throws Exception {
        start();
        // The first tap on the intro screen starts play and flaps.
        tap(360, 400);
        assertEquals(SurfView.MODE.ingame, view.mode);
        assertTrue(sounds().wasResourcePlayed(R.raw.wing));
        // Once one sewer is passed, fly stops tapping, so the bird falls and the crash leads to
        // the score screen.
        fly(() -> view.score == 1);
        save(nextFrame(), "play");
        awaitScoreScreen();
        assertTrue(sounds().wasResourcePlayed(R.raw.clink));
        assertTrue(sounds().wasResourcePlayed(R.raw.jeb));
        assertEquals(1, view.score);
        save(nextFrame(), "score");
    }

    @Test
    public void aNewBestIsSavedByDifficulty() {
        start();
        tap(() -> view.easy_bbox);
        tap(360, 400);
        // The score is set directly, and the untapped bird crashes with it, so the crash alone
        // decides the new best.
        view.score = 4;
        awaitScoreScreen();
        assertEquals(4, view.best[1]);
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("highscore_easy", 0));
        // An easy game writes only highscore_easy and leaves the hard key unset.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("highscore"));

        // Each tap waits out tap_wait: the first leaves the score screen and the second starts the
        // next easy game.
        tapLater(360, 400);
        tapLater(360, 400);
        view.score = 2;
        awaitScoreScreen();
        // A lower score of 2 leaves the best of 4 in place.
        assertEquals(4, view.best[1]);

        // The word's form depends on the count: 1 takes one form, 4 another, and both 0 and 5 a
        // third.
        assertEquals("0 melónov", view.getScore(0));
        assertEquals("1 melón", view.getScore(1));
        assertEquals("4 melóny", view.getScore(4));
        assertEquals("5 melónov", view.getScore(5));
    }

    @Test
    public void shareAndRateStartTheirPages() {
        start();
        view.best[0] = 3;
        tap(360, 400);
        awaitScoreScreen();
        // With checkActivities(true), startActivity fails unless some activity resolves the
        // intent, so which page resolves decides which one the rate button may open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        resolve("http://play.google.com/store/apps/details?id=com.velvatec");
        tap(() -> view.rate_bbox);
        assertEquals("http://play.google.com/store/apps/details?id=com.velvatec", startedPage());
        // With only the web page resolvable, rate opened it; once the market page resolves too,
        // rate opens that instead.
        resolve("market://details?id=com.velvatec");
        tap(() -> view.rate_bbox);
        assertEquals("market://details?id=com.velvatec", startedPage());

        // Checks are turned off so the share intent starts without a registered handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        tap(() -> view.share_bbox);
        // The shared text carries the hard best of 3 and the difficulty.
        assertTrue(startedPage().contains("Ukradol som už 3 melóny (hard)"));

        view.best[0] = 1;
        // A fresh frame is needed so the boxes reflect the lowered best. At 1 the rate button is
        // gone but share remains; at 0 both are gone.
        nextFrame();
        assertNull(betweenFrames(() -> view.rate_bbox));
        assertTrue(betweenFrames(() -> view.share_bbox) != null);
        view.best[0] = 0;
        nextFrame();
        assertNull(betweenFrames(() -> view.share_bbox));
    }

    void resolve(String page) {
        // Registers a made-up viewer for a VIEW intent on exactly this URI.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), info);
    }

    String startedPage() {
        // getNextStartedActivity takes the oldest started intent off Robolectric's list, so each
        // call checks the next page started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void pauseFreezesTheGameAndATapResumes() {
        start();
        tap(360, 400);
        // Pausing the activity pauses the game, and the next frame shows the pause title.
        controller.pause();
        assertTrue(view.paused);
        Bitmap frame = nextFrame();
        RectF pauza = view.drawText(null, "Pauza", 6, 360, view.pozadie.getHeight() / 2, SurfView.ALIGN.middle, SurfView.ALIGN.middle, 1);
        assertColor(view.winter ? Color.rgb(229, 184, 29) : Color.rgb(255, 120, 0), frame, pauza.left + 5, pauza.centerY());
        // An unchanged posy after two more whole frames shows the world stays frozen.
        float posy = view.posy;
        nextFrame();
        nextFrame();
        assertEquals(posy, view.posy, 0);
        // Resuming the activity alone does not unpause; the game waits for a tap.
        controller.resume();
        tap(360, 400);
        assertFalse(view.paused);
        await(() -> view.posy != posy);
    }

    @Test
    public void voiceClipsPlayOneAtATimeAndOnlyWithSound() {
        // Robolectric's MediaPlayer needs media info for each source: here 300 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        start();
        // The surface loads 21 voice clips.
        assertEquals(21, view.snd_list.size());
        view.sndPlay(view.snd_somtu, "snd_somtu");
        assertTrue(view.snd_somtu.isPlaying());
        // A second clip is refused while snd_wait from the first is still running.
        view.sndPlay(view.snd_hyeny, "snd_hyeny");
        assertFalse(view.snd_hyeny.isPlaying());
        // Clearing snd_wait shows that play_snd alone now keeps the clip silent.
        view.snd_wait = 0;
        view.play_snd = false;
        view.sndPlay(view.snd_hyeny, "snd_hyeny");
        assertFalse(view.snd_hyeny.isPlaying());
        // Pausing the activity stops the clip that is playing.
        controller.pause();
        assertFalse(view.snd_somtu.isPlaying());
    }

    @Test
    public void theLogosTripleTapLeadsThroughTheBubblesAndTheDemo() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        start();
        tripleTapLogo();
        // A red corner marks the first bubble screen; the frozen frame keeps snowflakes off it.
        assertColor(Color.rgb(184, 0, 0), stillFrame(), 10, 10);
        save(screen.frame(), "bubble");
        // Taps lead from bub1 to bub2 to the demo, which starts at a score of 20 with its own
        // clip.
        tapLater(360, 400);
        assertEquals(SurfView.MODE.bub2, view.mode);
        tapLater(360, 400);
        assertEquals(SurfView.MODE.demo, view.mode);
        assertEquals(20, view.score);
        assertTrue(view.snd_zvukpocasdema.isPlaying());
        // The demo ends by itself and plays its last clip.
        await(() -> view.mode == SurfView.MODE.end);
        assertTrue(view.snd_zvukposledny.isPlaying());
        assertColor(Color.rgb(255, 229, 0), nextFrame(), 10, 10);
        save(screen.frame(), "end");
        // A tap on the end screen goes back to the intro and resets the score to 0.
        tapLater(360, 400);
        assertEquals(SurfView.MODE.intro, view.mode);
        assertEquals(0, view.score);

        tripleTapLogo();
        tapLater(360, 400);
        tapLater(360, 400);
        assertEquals(SurfView.MODE.demo, view.mode);
        // Three quick taps during the demo, without waiting for tap_wait, end it early and stop
        // its clip.
        tap(360, 400);
        tap(360, 400);
        tap(360, 400);
        assertEquals(SurfView.MODE.intro, view.mode);
        assertFalse(view.snd_zvukpocasdema.isPlaying());
    }

    void tripleTapLogo() {
        for (int i = 0; i < 3; i++) {
            // Each tap waits until a frame has drawn the logo's box.
            tap(() -> view.odm_bbox);
        }
        assertEquals(SurfView.MODE.bub1, view.mode);
    }

    @Test
    public void theBannerSitsOnTopAndLowersTheCeiling() {
        start();
        // The banner is adslayout's first child.
        AdView banner = (AdView) activity.adslayout.getChildAt(0);
        assertSame(activity.admob, banner);
        // 100 pixels is the banner's 50 dp at xhdpi's density of 2.
        assertEquals(100, view.hreklama);
        assertEquals(0, activity.adslayout.getTop());
        assertEquals(100, banner.getHeight());
        tap(360, 400);
        // maxy stays 0 until play sets it, then drops by the banner's 100 pixels divided by factor
        // in game units.
        await(() -> view.maxy != 0);
        assertEquals((int) (100 - 100 / view.factor), view.maxy);
    }
}
