/*
 * Runs a side-scrolling tap-to-fly game on a SurfaceView. A touch listener, a 20 ms simulation
 * timer and a separate render thread all share the same fields. The timer moves the bird, scrolls
 * the scenery, spawns and scores sewer pairs, detects crashes and drives a self-playing demo. The
 * render loop calls doDraw repeatedly to paint the current mode and to rebuild the hit boxes that
 * the touch listener tests. Geometry is kept in units where the background is 100 tall, and factor
 * converts units to pixels. Modes run intro, ingame, score, then back to intro, with a hidden
 * bub1, bub2, demo, end path.
 */
package com.velvatec;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Three threads touch this state: the UI thread runs the touch listener, the Timer thread steps
 * the simulation and the render thread draws. Only sewers and vlocky are ever guarded by a lock.
 */
public class SurfView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Design resolution. Bitmaps are scaled by h/bh, so art made for a 300-pixel-tall screen fills
	 * the real height.
	 */
	int bw = 180;
	int bh = 300;
	int w = bw; // aktualna sirka
	int h = bh;
	
	/**
	 * Ground scroll offset in game units. It grows by the horizontal speed each tick and wraps at
	 * zem_width, so it never grows without bound.
	 */
	float posx = 0.0f;
	/**
	 * House-row scroll offset. It moves at a third of the ground speed for parallax and wraps at
	 * domy_width.
	 */
	float posd = 0.0f;
	
	/**
	 * Height of the gap between the lower and upper pipe of a sewer pair, in game units.
	 */
	float vspace = 30.0f;
	
	/**
	 * Horizontal distance between consecutive sewers. sspace is where the first sewer appears, to
	 * the right of the screen centre.
	 */
	float hspace = 50.0f;
	float sspace = 100.0f;
	
	/**
	 * Tile widths in game units. doDraw recomputes them every frame from the bitmap widths divided
	 * by factor.
	 */
	float zem_width = 100.0f;
	float domy_width = 100.0f;
	/**
	 * Pixels per game unit: the background height divided by 100. It stays 0 until doDraw runs
	 * once, and the timer skips all movement while it is 0.
	 */
	float factor = 0.0f;

	/**
	 * best holds one record per difficulty, indexed by easy (0 for hard, 1 for easy).
	 */
	int score = 0;
	int best[] = {0, 0};
	int easy;
	
    /**
     * posy is the bird's height above the ground in game units (0 is the ground line). vely is its
     * vertical speed per tick. rot is a tilt that lags behind the speed.
     */
    float posy;
    float vely;
    float rot;
    
    Bitmap []bird = new Bitmap[3];
    Bitmap []birdvelky = new Bitmap[3];
	Bitmap bublina;
    Bitmap kola;
    Bitmap kola1;
    Bitmap nadpis;
    Bitmap domy;
    Bitmap vlak;
    /**
     * vlak_pos is in pixels, unlike the other positions. A value at or beyond w means the train is
     * off screen, and vlak_wait then counts timer ticks until it starts again.
     */
    float vlak_pos;
    int vlak_wait;
    Bitmap zem;
    Bitmap pozadie;
    Bitmap[] pozadie1 = new Bitmap[2];
    Bitmap pozadieex;
    Bitmap soundon;
    Bitmap soundoff;
    Bitmap odm;
    Bitmap vlockav;
    Bitmap vlockam;
    public RectF rate_bbox;
    public RectF share_bbox;
    public RectF easy_bbox;
    public RectF hard_bbox;
    public RectF snd_bbox;
    public RectF odm_bbox;
    
    class SEWER
    {
    	/**
    	 * The gap's lower edge is drawn from min up to maxy - 10 - vspace, so the whole gap stays
    	 * at least 10 units from the ground and the ceiling. With maxy 100 this is nextInt(50) +
    	 * 10, giving 10 to 59 and a gap top of at most 89. maxy must already be set; the timer
    	 * assigns it right before creating sewers.
    	 */
    	public SEWER(float p)
    	{
    		pos = p;
    		int min = 10;
    		int max = maxy - 10;
    		height = rnd.nextInt((int)(max - min - vspace)) + min;
    		scored = false;
    	}
    	
    	/**
    	 * Horizontal centre relative to the screen centre, in game units; it decreases as the
    	 * world scrolls left. height is the gap's lower edge.
    	 */
    	float pos;
    	float height;
    	/**
    	 * Set once the sewer has fully passed the bird, so each sewer adds to the score at most
    	 * once.
    	 */
    	boolean scored;
    }

    /**
     * A falling winter particle. Its position is in pixels and its velocity in game units per
     * tick; velka picks the larger bitmap.
     */
    class BOD
    {
    	float x,y;
    	boolean velka;
    	float vx,vy;
    	BOD(float _x, float _y, boolean v)
    	{
    		x = _x;
    		y = _y;
    		velka = v;
    		vx = 0.0f;
    		vy = 0.0f;
    	}
    }

    /**
     * Sewers are kept in left-to-right order because new ones are appended at the right. The timer
     * relies on firstElement being the leftmost.
     */
    Vector<SEWER> sewers = new Vector<SEWER>();
    /**
     * Ceiling in game units: 100 minus hreklama converted from pixels. The timer sets it on each
     * ingame or demo tick.
     */
    int maxy;
    
    /**
     * Half widths in pixels of the pipe and bird bitmaps, refreshed each frame. The timer divides
     * them by factor for collision tests.
     */
    int sewer_half;
    int vtak_half;

    /**
     * Pixels taken off the top of the flying area; maxy = 100 - hreklama/factor.
     */
    public int hreklama = 0;
    
    MODE mode;
    Random rnd = new Random();
    
    /**
     * SoundPool sample ids returned by load, used for the short effects on each jump, point and
     * crash.
     */
    int snd_clink;
    int snd_crash;
    int snd_wing;
    boolean play_snd;
    
    /**
     * Every MediaPlayer created through load_snd, so stopSounds and eraseRes can reach all clips.
     */
    Vector<MediaPlayer> snd_list = new Vector<MediaPlayer>();
    
    MediaPlayer snd_budemexpresivny;
	MediaPlayer snd_hulvati;
    MediaPlayer snd_hyeny;
	MediaPlayer snd_klamstva;
    MediaPlayer snd_lenidiot;
	MediaPlayer snd_novehighscore;
    MediaPlayer snd_opluvat;
	MediaPlayer snd_skorenula;
    MediaPlayer snd_somtu;
    MediaPlayer snd_stediletanti;
    MediaPlayer snd_steidiot;
    MediaPlayer snd_tosusupy;
    MediaPlayer snd_kacica;
    MediaPlayer snd_moralka;
    MediaPlayer snd_populizmus;
    MediaPlayer snd_satanmusolini;
    MediaPlayer snd_takybudemismas;
    MediaPlayer snd_cvarga;
    MediaPlayer snd_zepodtevon;
    /**
     * Effect volume while the demo runs, so the autopilot's jumps and points are quiet.
     */
    final float demo_volume = 0.1f;
    MediaPlayer snd_zvukpocasdema;
    MediaPlayer snd_zvukposledny;
    /**
     * Time in milliseconds at which the demo switches to the end screen.
     */
    long demo_end = 0;
    
    // recent tap times, used to detect a triple tap
    Vector<Long> tripple = new Vector<Long>();
    /**
     * The same sliding tap window, but for taps on the logo.
     */
    Vector<Long> tripple_odm = new Vector<Long>();
    /**
     * Taps before this time are still counted for a triple tap but otherwise ignored. setMode
     * pushes it 300 ms ahead so that a tap right after a mode change does not skip the new screen.
     */
    long tap_wait;
    Vector<BOD> vlocky = new Vector<BOD>();    

    SoundPool soundPool;
    
    /**
     * Creates a player for a raw resource and registers it in snd_list. It returns null when the
     * player cannot be created, so every user of the result must allow null.
     */
    MediaPlayer load_snd(int resid)
    {
    	MediaPlayer ret = null;
		try
		{
			ret = MediaPlayer.create(ctx, resid);
			if (ret != null)
				snd_list.add(ret);
		}
		catch (NullPointerException npe)
		{
		}
		return ret;
    }
    
    /**
     * Gravity added to vely each tick. All three getters share one rule: the demo overrides the
     * difficulty, and easy mode is gentler than hard.
     */
    float getAcey()
    {
    	if (mode == MODE.demo)
    		return -0.7f;
    	if (easy == 0)
    		return -0.2f;
    	else
        	return -0.15f;
	}

	/**
	 * Upward speed set by a jump. In hard mode, a jump at 2.2 with gravity -0.2 rises for 11 ticks
	 * and climbs 2.2 + 2.0 + ... + 0.2 = 13.2 units, because posy moves before vely is reduced.
	 */
	float getVely()
    {
    	if (mode == MODE.demo)
    		return 3.6f;
    	if (easy == 0)
    		return 2.2f;
    	else
    		return 1.7f;
	}

	/**
	 * Horizontal scroll per tick in game units. It moves the sewers and the ground, and the houses
	 * at a third of it.
	 */
	float getVelx()
    {
    	if (mode == MODE.demo)
    		return 1.8f;
    	if (easy == 0)
    		return 0.6f;
    	else
        	return 0.4f;
	}
	
    /**
     * A jump replaces the vertical speed rather than adding to it, so repeated taps never build up
     * speed.
     */
    void jump()
    {
    	vely = getVely();
    	float vol = (mode == MODE.demo)? demo_volume : 1.0f;
		// The SoundPool is null between eraseRes and the next loadSounds. These effects do not
		// check play_snd.
		if (soundPool != null)
			soundPool.play(snd_wing, vol, vol, 1, 0, 1.0f);
	}
    
    /**
     * Pauses each playing clip and rewinds it, so the next start() plays it from the beginning.
     */
    void stopSounds()
    {
    	try
    	{
	    	for (int i=0 ; i<snd_list.size() ; i++)
	    	{
	    		MediaPlayer p = snd_list.get(i);
	    		if (p.isPlaying())
	    		{
	    			p.pause();
	    			p.seekTo(0);
	    		}
	    	}
    	}
    	catch (NullPointerException npe)
    	{
    	}
    }
    
    /**
     * Score is cleared first so restart() cannot record the demo score as a new best. The mode
     * then goes to intro instead of the score screen that restart() selects.
     */
    void endDemo()
    {
		stopSounds();
        score = 0;
        restart();
    	setMode(MODE.intro);
    }
    
    /**
     * Limits x to the range a..b; expects a <= b.
     */
    float clamp(float x, float a, float b)
    {
    	if (x < a)
    		return a;
    	if (x > b)
    		return b;
    	return x;
    }
    
	/**
	 * Each constructor keeps the context and calls init. The preference helpers need that context
	 * to be an Activity.
	 */
	public SurfView(Context _context)
	{
        super(_context);
        ctx=_context;
        init();
    }
	
    public SurfView(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
        ctx = _context;
        init();
    }
    
    public SurfView(Context _context, AttributeSet _attrs, int _defStyle)
    {
        super(_context, _attrs, _defStyle);
        ctx = _context;
        init();
    }
    
    /**
     * Every mode change through here opens a 300 ms window in which taps do not advance the game.
     */
    void setMode(MODE m)
    {
    	mode = m;
        tap_wait = System.currentTimeMillis() + 300;
    }

    /**
     * Writes one value to the Activity's private preferences and commits synchronously. The cast
     * throws if ctx is not an Activity.
     */
    public void putInt(String key, int value)
    {
	    SharedPreferences.Editor ed = ((Activity)ctx).getPreferences(Context.MODE_PRIVATE).edit();
	    ed.putInt(key, value);
	    ed.commit();
	}

    public void putBoolean(String key, boolean value)
    {
	    SharedPreferences.Editor ed = ((Activity)ctx).getPreferences(Context.MODE_PRIVATE).edit();
	    ed.putBoolean(key, value);
	    ed.commit();
	}

    /**
     * Ends a run. It switches to the score screen, saves the record for the current difficulty
     * when beaten, resets the bird and clears the sewers. score itself is kept so the score screen
     * can show it.
     */
    public void restart()
    {
    	setMode(MODE.score);
        if (score > best[easy])
        {
        	best[easy] = score;
            this.putInt(easy == 0? "highscore" : "highscore_easy", best[easy]);
    		// This goes through sndPlay, so it is heard only when sound is on and no earlier clip
    		// holds snd_wait.
    		sndPlay(snd_novehighscore, "snd_novehighscore");
        }
		// The bird starts 40 units above the ground, with no speed or tilt.
		posy = 40.0f;
		vely = 0;
        rot = 0;
        // Cleared under the lock because the timer and render threads iterate the list.
        synchronized (sewers)
        {
        	sewers.clear();
        }
    }
    
    /**
     * Tests only the first pointer. A null bbox means the control is not shown this frame, and it
     * never matches.
     */
    public boolean inbbox(MotionEvent event, RectF bbox)
    {
        boolean ret = false;
    	if (bbox != null)
    	{
	        float x = event.getX(0);
	        float y = event.getY(0);
	        if (x >= bbox.left && x <= bbox.right && y >= bbox.top && y <= bbox.bottom)
	        	ret = true;
    	}
		return ret;
    }
    
    /**
     * Registers for surface callbacks, picks the season, loads the font and resets the game to the
     * intro. It then installs the touch listener and the 20 ms simulation timer; start() loads
     * bitmaps and sounds later.
     */
    public void init()
    {
        getHolder().addCallback(this);
    	
        // winter graphics from November to March
        Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.MONTH))
        {
        	case Calendar.JANUARY :
    		case Calendar.FEBRUARY :
        	case Calendar.MARCH :
        	case Calendar.NOVEMBER :
        	case Calendar.DECEMBER :
        		winter = true;
        		break;
        	default :
        		winter = false;
        }

    	typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/font.ttf");
    	
    	// restart() leaves the mode on score with a delayed tap window. The next two lines put the
    	// game on intro and let taps through at once.
    	restart();
    	mode = MODE.intro;
        tap_wait = System.currentTimeMillis();
		score = 0;
		// A far off-screen train position means the train is idle; the first train waits 0 to 249
		// ticks.
		vlak_pos = 1000000.0f;
		vlak_wait = rnd.nextInt(250);
    	
        // Runs on the UI thread. Hit boxes are tested in a fixed priority order, and only a tap on
        // none of them counts as a game tap.
        OnTouchListener handler = new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
            	// Any touch clears the pause flag.
            	resume();
            	// Opens the store page through the market scheme, falling back to the web page
            	// when no app handles it.
            	if (inbbox(event, rate_bbox))
            	{	
            		String str = "market://details?id=" + ctx.getPackageName();
            		Uri uri = Uri.parse(str);
            		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            		try
            		{
            		    ctx.startActivity(goToMarket);
            		}
            		catch (ActivityNotFoundException ex)
            		{
            		    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
            		}
            	}
            	else if (inbbox(event, easy_bbox))
            	{
            		easy = 1;
            		SurfView.this.putInt("easy", easy);
            	}
            	else if (inbbox(event, hard_bbox))
            	{
            		easy = 0;
            		SurfView.this.putInt("easy", easy);
            	}
            	else if (inbbox(event, share_bbox))
            	{
            		// Opens a share dialog in the browser with the record for the current
            		// difficulty.
            		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&name=Ukradol som už "+getScore(best[easy])+" (" + ((easy == 0)?"hard":"easy") + ")&link=play.google.com/store/apps/details?id=" + ctx.getPackageName()+"&redirect_uri=https://www.facebook.com")));
            	}
            	else if (inbbox(event, snd_bbox))
        		{
            		// Only clips played through sndPlay follow this flag.
            		play_snd = !play_snd;
            		SurfView.this.putBoolean("play_snd", play_snd);
        		}
            	else if (inbbox(event, odm_bbox))
            	{
            		// Three taps on the logo within about 500 ms start the bubbles and the demo.
            		tripple_odm.add(System.currentTimeMillis());
            		if (tripple_odm.size() >= 3)
            			setMode(MODE.bub1);
            	}
        		else
        		{
	                // Each plain tap is timestamped. The timer drops entries older than 500 ms, so
	                // three entries mean three taps within that window.
	                tripple.add(System.currentTimeMillis());
	                switch (mode)
	                {
	                	case bub1:
	                	case bub2:
	                	case demo:
	                		// In the hidden screens and the demo, a triple tap aborts to the
	                		// intro. endDemo calls setMode, so the tap_wait check below skips the
	                		// rest of this tap.
	                		if (tripple.size() >= 3)
	                		{
	                			endDemo();
	                		}
		                	break;
	                }
	                
	                // The mode advances below happen only after the 300 ms guard from the last
	                // setMode.
	                if (System.currentTimeMillis() >= tap_wait)
	                {
		                if (mode == MODE.bub1)
		                	setMode(MODE.bub2);
		                else
		                if (mode == MODE.bub2)
		                {
		                	// The demo lasts as long as its soundtrack plus one second. Without
		                	// that clip it ends after 20 ms, at about the next tick.
		                	if (snd_zvukpocasdema != null) // nemusi mat zvuk
		                		demo_end = System.currentTimeMillis() + snd_zvukpocasdema.getDuration() + 1000;
		                	else
		                		demo_end = System.currentTimeMillis() + 20;
		                	setMode(MODE.demo);
	                		stopSounds();
	                		// The demo starts from a score of 20, and each sewer it passes adds to
	                		// it.
	                		score = 20;
		                	if (snd_zvukpocasdema != null)
		                	{
		                		snd_zvukpocasdema.start();
		                	}
		                }
		                else
		                if (mode == MODE.end)
		                {
		                	endDemo();
		                }
		                else
		                {
			                if (mode == MODE.intro)
			                {
			            		// Assigned directly instead of through setMode, so no tap_wait is
			            		// set. The check below therefore makes this same tap the first
			            		// jump.
			            		mode = MODE.ingame;
			        			// A 1000 in 7000 chance, about 14%, of a clip at game start.
			        			if (rnd.nextInt(7000) < 1000)
			        			{
			        				sndPlay(snd_somtu, "snd_somtu");
			        			}
			                }
			                else
			                if (mode == MODE.score)
			                {
			                	// Returns to the intro with the score cleared. The mode is now
			                	// intro, so this tap does not jump.
			                	setMode(MODE.intro);
			            		score = 0;
			                }
			                
			                if (mode == MODE.ingame)
			            		jump();
		                }
	                }
        		}
            	return false;
            }
        };

        setOnTouchListener(handler);
        
        // The simulation runs on the Timer's own thread every 20 ms, independent of the render
        // loop's frame rate.
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
			@Override
			public void run()
			{
				// At most one expired tap per list is removed each tick, keeping each list to
				// roughly the last 500 ms.
				if (!tripple.isEmpty())
					if (System.currentTimeMillis() > tripple.get(0) + 500)
						tripple.remove(0);
				if (!tripple_odm.isEmpty())
					if (System.currentTimeMillis() > tripple_odm.get(0) + 500)
						tripple_odm.remove(0);
				
				// Nothing moves until doDraw has set factor, or while paused. The tap windows
				// above still age during a pause.
				if (factor == 0.0f)
					return;
	            if (paused)
	            	return;
				if (winter == true)
				{
					// Flakes fall over the larger screen dimension so they cover the screen in
					// either orientation. A new one spawns on 30% of ticks, at a random x just
					// above the top edge.
					int maxdim = (w>h)?w:h;
					if (rnd.nextInt(10000) < 3000)
					{
						synchronized (vlocky)
						{
							vlocky.add(new BOD(rnd.nextInt(maxdim) - vlockav.getWidth()/2, -vlockav.getHeight(), rnd.nextBoolean()));
						}
					}
					// Flakes past maxdim are dropped. i is stepped back so the element that moves
					// into slot i is not skipped.
					for (int i=0 ; i<vlocky.size() ; i++)
					{
						if (vlocky.get(i).y >= maxdim)
						{
							vlocky.remove(i);
							i--;
						}
					}
					
					for (int i=0 ; i<vlocky.size() ; i++)
					{
						vlocky.get(i).x += vlocky.get(i).vx * factor;
						vlocky.get(i).y += vlocky.get(i).vy * factor;
						// Each velocity takes a random step of up to ±0.025 and is then clamped:
						// vx to ±0.1 and vy to 0.1..0.3 units per tick. So flakes drift sideways
						// but always fall, moving by velocity times factor pixels.
						vlocky.get(i).vx += (rnd.nextFloat() - 0.5) * 0.05;
						vlocky.get(i).vx = clamp(vlocky.get(i).vx, -0.1f, 0.1f);
						vlocky.get(i).vy += (rnd.nextFloat() - 0.5) * 0.05;
						vlocky.get(i).vy = clamp(vlocky.get(i).vy, 0.1f, 0.3f);
					}
				}
				// The score screen freezes the world; every other mode keeps scrolling.
				if (mode != MODE.score)
				{
					{
			            float velx = getVelx();
						float acey = getAcey();
						
						// posy moves by vely in every non-score mode, but gravity is added only in
						// ingame and demo. On the intro, vely stays at the 0 set by restart, so
						// the bird hovers.
						posy += vely;
						posx += velx;
						posx = posx % zem_width;
	
						posd += velx/3.0f;
						posd = posd % domy_width;

						// The train runs only on the intro and in game. It starts just off the
						// left edge once vlak_wait drops below 0 and moves 2 units' worth of
						// pixels per tick. After leaving the right edge it waits 250 to 499 ticks,
						// about 5 to 10 s.
						if (mode == MODE.intro || mode == MODE.ingame)
						{
	        				if (vlak_pos >= w)
	    					{
	    						vlak_wait--;
	    						if (vlak_wait < 0)
	    						{
	    							vlak_pos = -vlak.getWidth();
	    						}
	    					}
	        				if (vlak_pos < w)
	    					{
	    						vlak_pos += factor * 2.0f;
	    						if (vlak_pos >= w)
	    						{
	    							vlak_wait = rnd.nextInt(250)+250;
	    						}
	    					} 
						}
	
						if (mode == MODE.ingame || mode == MODE.demo)
						{
			                // hreklama is in pixels; dividing by factor turns it into game units
			                // taken off the top.
			                maxy = (int) (100-hreklama/factor);
						
					        // Half the screen width plus half a pipe, in game units. Sewers are
					        // added while their centre lies within this distance to the right, and
					        // removed once they are past it on the left.
					        float half = (w/2 + sewer_half) / factor;
							synchronized (sewers)
			                {
						        if (sewers.isEmpty())
						        {
						        	// An empty list, as after restart, is seeded with one sewer at
						        	// sspace, 100 units right of centre.
						        	sewers.add(new SEWER(sspace));
						        }
						        // At most one sewer is added and one removed per tick. With a
						        // spacing of 50 and speeds below 2 units per tick, a new slot
						        // opens at most every 25 ticks.
						        float pos = sewers.lastElement().pos + hspace;
				                if (pos <= half)
				                {
				                	sewers.add(new SEWER(pos));
				                }
				                if (sewers.firstElement().pos < -half)
				                {
				                	sewers.remove(0);
				                }
			                }
	
							vely += acey;
		
							// The tilt closes a third of its gap to vely each tick, so it follows
							// the speed smoothly. doDraw rotates the bird by -6 degrees per unit,
							// turning it counterclockwise while climbing.
							rot += (vely - rot) / 3.0f; 
			
				            // Reaching the ceiling only stops the bird; it is not a crash.
				            if (posy > maxy)
				            	posy = maxy;
				            
				            boolean klam = false;
				            boolean crash = false;
				            // Pixel half widths converted to game units for comparison with sewer
				            // positions.
				            float shalf = sewer_half / factor;
				            float vhalf = vtak_half / factor;
				            
			                if (posy - vhalf < 0)
			            		crash = true;
		                	
			                // A tap that ends the demo clears the sewers on the UI thread, so they are read under
			                // their lock.
			                synchronized (sewers)
			                {
							// A sewer scores once its centre is more than vhalf + shalf to the
							// left of the bird at the screen centre, so the pipe has fully passed.
							// A point also sets klam, which allows a random clip further down.
							for (int i=0 ; i<sewers.size() ; i++)
			                {
			                	sewers.get(i).pos -= velx;
			                	if (sewers.get(i).pos < -vhalf-shalf)
			                	{
				                	if (!sewers.get(i).scored)
				                	{
					                	sewers.get(i).scored = true;
					                	score++;
					        			float vol = (mode == MODE.demo)? demo_volume : 1.0f;
					                	if (soundPool != null)
					                		soundPool.play(snd_clink, vol, vol, 1, 0, 1.0f);
				        				klam = true;
				                	}
			                	}
			                }
			                // |pos| below vhalf + shalf means the pipe and bird overlap
			                // horizontally, and then the bird must fit inside the gap. For
			                // example, with height 30 and vhalf 3, posy must stay between 33 and
			                // 57.
			                for (int i=0 ; i<sewers.size() ; i++)
			                {
			                	float pos = sewers.get(i).pos;
			                	float height = sewers.get(i).height;
			                	
			                	if (pos < 0)
			                		pos = -pos;
			                	
			                	if (pos >= vhalf+shalf)
			                		continue;
			                	else
			                	if (posy - vhalf < height || posy + vhalf > vspace + height)
			                	{
				            		crash = true;
			                	}
			                }
			                if (mode == MODE.demo)
			                {
			                	// autopilot: jump when below the gap of the nearest sewer ahead
			                	float mpos = 50;
			                	int imp = -1;
			                	// Walking from the last sewer down, imp ends at the lowest index
			                	// not yet fully passed. That is the nearest sewer ahead, since the
			                	// list is ordered left to right.
			                	for (int i=sewers.size()-1 ; i>=0 ; i--)
			                	{
			                		float pos = sewers.get(i).pos;
				                	if (pos > -vhalf-shalf)
				                	{
				                		imp = i;
				                	}
			                	}
			                	if (imp != -1)
			                	{
				                	float height = sewers.get(imp).height;
				                	// Aims 6 units above the lowest bird height that clears the
				                	// gap's lower edge.
				                	mpos = height + vhalf + 6;
			                	}

			                	// The speed check blocks another jump while the last one is still
			                	// rising fast. With the demo speed of 3.6, a new jump is allowed
			                	// once vely drops below 2.16.
			                	if (posy <= mpos && vely < getVely() * 0.6f)
			                	{
			                		jump();
			                	}
			                	
			                	// The end screen is timed by the soundtrack, not by the score.
			                	if (System.currentTimeMillis() > demo_end)
			                	{
			                		setMode(MODE.end);
				                	if (snd_zvukposledny != null)
			                			snd_zvukposledny.start();
			                	}
			                }
			                }

			                // A crash plays its effect at full volume even in the demo, and
			                // flashes the surface white by drawing straight from the timer thread.
			                // A crash in the demo does not stop the demo.
			                if (crash)
			                {
			                	if (soundPool != null)
			                		soundPool.play(snd_crash, 1.0f, 1.0f, 1, 0, 1.0f);
			                	SurfaceHolder holder = getHolder();
						        Canvas c = holder.lockCanvas();
						        if (c != null)
						        {
				    				c.drawColor(Color.rgb(255, 255, 255));						            	
					                holder.unlockCanvasAndPost(c);
						        }
			                	
			                	if (mode == MODE.ingame)
			                	{
			                		// restart() keeps score, so it can be tested here. A run with
			                		// no points picks one of three clips half the time; a run with
			                		// points falls through to the random clip below.
			                		restart();
			                		if (score == 0)
			                		{
				                		if (rnd.nextInt(2000) < 1000)
				                		{
				                			switch (rnd.nextInt(3))
				                			{
				                				case 0 : sndPlay(snd_skorenula, "snd_skorenula"); break;
				                				case 1 : sndPlay(snd_steidiot, "snd_steidiot"); break;
				                				case 2 : sndPlay(snd_tosusupy, "snd_tosusupy"); break;
				                			}
				                		}
			                		}
			                		else
			                			klam = true;
			                	}
			                }
			                
			                // The demo never plays these clips.
			                if (mode == MODE.demo)
			                	klam = false;
   			                
			                // nextInt(7000) > 6000 holds for 999 of 7000 values, about 14%. One of
			                // 15 clips is then picked evenly, and sndPlay may still drop it.
			                if (klam)
			                if (rnd.nextInt(7000) > 6000)
			                {
				                switch (rnd.nextInt(15))
				                {
				            		case 0: sndPlay(snd_budemexpresivny, "snd_budemexpresivny"); break;
				            		case 1: sndPlay(snd_hulvati, "snd_hulvati"); break;
				            		case 2: sndPlay(snd_hyeny, "snd_hyeny"); break;
				            		case 3: sndPlay(snd_klamstva, "snd_klamstva"); break;
				            		case 4: sndPlay(snd_lenidiot, "snd_lenidiot"); break;
				            		case 5: sndPlay(snd_opluvat, "snd_opluvat"); break;
				            		case 6: sndPlay(snd_stediletanti, "snd_stediletanti"); break;
				            		case 7: sndPlay(snd_kacica, "snd_kacica"); break;
				            		case 8: sndPlay(snd_moralka, "snd_moralka"); break;
				            		case 9: sndPlay(snd_populizmus, "snd_populizmus"); break;
				            		case 10: sndPlay(snd_satanmusolini, "snd_satanmusolini"); break;
				            		case 11: sndPlay(snd_tosusupy, "snd_tosusupy"); break;
				            		case 12: sndPlay(snd_takybudemismas, "snd_takybudemismas"); break;
				            		case 13: sndPlay(snd_cvarga, "snd_cvarga"); break;
				            		case 14: sndPlay(snd_zepodtevon, "snd_zepodtevon"); break;
				                }
			                }
						}
					}
	            }
			}
        };
        timer.schedule(task, 0, 20);
    }

    /**
     * Earliest time at which another sndPlay clip may start; all clips share it.
     */
    long snd_wait = System.currentTimeMillis();
    /**
     * Plays a clip only when sound is on and the last clip started here has run its length plus
     * one second. A null clip leaves snd_wait unchanged.
     */
    void sndPlay(MediaPlayer snd, String msg)
    {
    	if (play_snd)
    	{
        	if (System.currentTimeMillis() >= snd_wait)
        	{
	    		if (snd != null)
	    		{
	    			snd.start();
		        	snd_wait = System.currentTimeMillis() + snd.getDuration() + 1000;
	    		}
        	}
    	}
    }
    
    /**
     * Shorthand for when the box is sized by the drawn text itself.
     */
    public RectF drawText(Canvas c, String str, float size, int _x, int _y, ALIGN horiz, ALIGN vert, int back)
    {
    	return drawText(c, str, str, size, _x, _y, horiz, vert, back);
    }

	/**
	 * Draws str in a box sized by bnds, placing the box edge or centre chosen by horiz and vert on
	 * (_x, _y), and returns the box in canvas pixels. A null canvas only measures. size is in game
	 * units scaled by factor. back 0 draws bare black text; 1 and 2 draw white text and 3 and 4
	 * black text, each on a filled, outlined rounded box whose colour also depends on winter.
	 */
	public RectF drawText(Canvas c, String str, String bnds, float size, int _x, int _y, ALIGN horiz, ALIGN vert, int back)
	{
    	int linecol = Color.rgb(0, 0, 0);
    	switch (back)
    	{
    		case 1: linecol = Color.rgb(255, 255, 255); break;
    		case 2: linecol = Color.rgb(255, 255, 255); break;
    		case 3:
    		case 4:
		    	default: linecol = Color.rgb(0, 0, 0); break;

    	}
        
        Paint p = new Paint();
        p.setAntiAlias(true);
    	p.setTextSize(factor * size);
    	p.setTypeface(typeface);
    	
    	Rect tbnd = new Rect();
    	Rect bounds = new Rect();
    	Rect bndy = new Rect();
    	// getTextBounds gives rectangles relative to the baseline start, with top negative above
    	// the baseline.
    	p.getTextBounds(str, 0, str.length(), tbnd);
    	p.getTextBounds(bnds, 0, bnds.length(), bounds);
    	// Boxed text takes its vertical extent from a fixed sample word, so every box at one size
    	// has the same height whatever letters it holds.
    	p.getTextBounds("Mlak", 0, 4, bndy);
    	// tshift centres str inside a wider bnds box, as when Rate is drawn in a box as wide as
    	// Share.
    	int tshift = (bounds.width() - tbnd.width())/2;
    	if (back > 0)
    	{
	    	bounds.top = bndy.top;
	    	bounds.bottom = bndy.bottom;
    		// Padding of 5 units sideways and 1.5 units vertically, converted to pixels by factor.
    		bounds.left -= 5*factor;
	    	bounds.top -= 1.5f*factor;
    		bounds.right += 5*factor;
	    	bounds.bottom += 1.5f*factor;
    	}
    	int px = 0, py = 0;
    	// px and py form the baseline origin that puts the chosen box edge or centre on the
    	// anchor. For example, middle with bounds left 0, right 40 and _x 100 gives px 80.
    	switch (horiz)
    	{
    		case first : px = _x - bounds.left; break;
    		case middle: px = _x - (bounds.left+bounds.right)/2; break;
    		case last: px = _x - bounds.right; break;
    	}
       	switch (vert)
    	{
    		case first : py = _y - bounds.top; break;
    		case middle: py = _y - (bounds.top+bounds.bottom)/2; break; 
    		case last: py = _y - bounds.bottom; break;
    	}

    	// The returned box is the text bounds moved to that origin, and it is what the touch
    	// listener tests.
    	RectF rect = new RectF();
    	rect.left = bounds.left + px;
    	rect.top = bounds.top + py;
    	rect.right = bounds.right + px;
    	rect.bottom = bounds.bottom + py;

    	if (back > 0)
    	{
	        p.setStyle(Paint.Style.FILL);
	        switch (back)
	        {
	        	case 4: 
	        		if (winter)
	        			p.setColor(Color.rgb(229, 184, 29));
	        		else
	        			p.setColor(Color.rgb(252, 244, 146));
	        		break;
	        	case 3:	p.setColor(Color.rgb(255, 255, 255)); break;
	        	case 2: 
		    		if (winter)
		    			p.setColor(Color.rgb(195, 146, 13));
		    		else
		    			p.setColor(Color.rgb(200, 120, 0));
		    		break;
	    		case 1:
		    	default:
		    		if (winter)
		    			p.setColor(Color.rgb(229, 184, 29));
		    		else
		    			p.setColor(Color.rgb(255, 120, 0));
			        break;
	        }
    		if (c != null)
    			c.drawRoundRect(rect, 1.25f*factor, 1.25f*factor, p);
	        
	        p.setStyle(Paint.Style.STROKE);
	        p.setStrokeWidth(2.0f);
	        p.setColor(linecol);
    		if (c != null)
    			c.drawRoundRect(rect, 1.25f*factor, 1.25f*factor, p);
    	}
    	
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(1.0f);
        p.setColor(linecol);
		if (c != null)
    		c.drawText(str, px + tshift, py, p);
		
		return rect;
	}
	
	enum ALIGN {first, middle, last};
	
	Typeface typeface;
	
	boolean winter;
    Context ctx;
	
	/**
	 * Appends the noun in the form that fits the count: one form for 1, one for 2 to 4, and
	 * another for 0 and 5 or more.
	 */
	public String getScore(int num)
	{
		String str = String.valueOf(num);
		if (num == 0 || num >= 5)
			str += " melónov";
		else			
		if (num == 1)
			str += " melón";
		else
			str += " melóny";
		return str;
	}

	/**
	 * Renders one frame on the render thread. It also refreshes w, h, factor, the tile widths and
	 * the half widths that the timer reads, and it rebuilds the hit boxes that the touch listener
	 * tests, so a control exists only after it has been drawn. Does nothing if the surface cannot
	 * be locked.
	 */
	public void doDraw()
    {
        SurfaceHolder holder = getHolder();
        Canvas c = holder.lockCanvas();
        if (c != null)
        {		
	        w = c.getWidth();	
	        h = c.getHeight();
	        
	        sewer_half = kola.getWidth() / 2;
	        vtak_half = bird[0].getWidth() / 2;
	        
	        // factor comes from the background's pixel height, so one game unit is 1% of the
	        // background, and the ground is drawn just below it.
	        factor = pozadie.getHeight() / 100.0f;

	        zem_width = zem.getWidth() / factor;
	        domy_width = domy.getWidth() / factor;
	        
            c.drawColor(Color.rgb(255, 255, 255));
            
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            
            // The end screen is a plain colour with text that replaces the whole scene, and its
            // branch rebuilds no hit boxes.
            if (mode == MODE.end)
            {
            	c.drawColor(Color.rgb(255, 229, 0));
            	drawText(c, "Pošlime ho", 10, w/2, (int)(52*factor), ALIGN.middle, ALIGN.middle, 0);
            	drawText(c, "do fice!", 10, w/2, (int)(63*factor), ALIGN.middle, ALIGN.middle, 0);
            	int dy = (int)(1.0*factor);
            	int dx = (int)(1.5*factor);
            	int x = w - dx;
            	int y = h - dy;
            	RectF bbox = drawText(c, "www.studio.example", 2, x, y, ALIGN.last, ALIGN.last, 0);
            	drawText(c, "Music by Ján Mrkvička", 2, x, (int)(y - bbox.height()), ALIGN.last, ALIGN.last, 0);
        	}
            else
        	{
	            if (mode == MODE.bub1 || mode == MODE.bub2)
	            	c.drawColor(Color.rgb(184, 0, 0));
	            else
	            {
	            	// The centre background differs in the demo modes; both images are positioned
	            	// using pozadie's width.
	            	if (mode == MODE.ingame || mode == MODE.score || mode == MODE.intro)
	            		c.drawBitmap(pozadie, (w-pozadie.getWidth())/2, 0, p);
	            	else
	            		c.drawBitmap(pozadieex, (w-pozadie.getWidth())/2, 0, p);
            
		            // side backgrounds, alternately mirrored
		            int prot = 1;
		            // Side tiles run outward from the centre image to each edge, alternating
		            // mirrored and plain copies and starting with the mirrored one next to the
		            // centre.
		            for (int x = (w+pozadie.getWidth())/2 ; x < w; x += pozadie.getWidth())
		            {
		        	    c.drawBitmap(pozadie1[prot], x, 0, p);
		        	    prot = 1-prot;
		            }
		            prot = 1;
		            for (int x = (w-pozadie.getWidth())/2-pozadie.getWidth() ; x > -pozadie.getWidth(); x -= pozadie.getWidth())
		            {
		        	    c.drawBitmap(pozadie1[prot], x, 0, p);
		        	    prot = 1-prot;
		            }
			        
			        // Houses tile from -posd. Because posd is wrapped below one tile width, the
			        // row always starts at or left of 0 and covers up to w.
			        float x = -posd*factor;
			        while (x < w)
			        {
			            c.drawBitmap(domy, x, pozadie.getHeight()-domy.getHeight(), p);
			            x += domy.getWidth();
			        }
			        if (vlak_pos < w)
			        {
			        	c.drawBitmap(vlak, vlak_pos, pozadie.getHeight()-vlak.getHeight(), p);
			        }
	            }
		    		// birdmode counts frames, and m cycles 0, 1, 2, 1, changing every 8 frames.
		    		// The term 0.25 * (1 - m) bobs the bird by +0.25, 0 and -0.25 units.
		    		birdmode++;
		    		int m = (birdmode/8) % 4;
		    		if (m == 3)
		    			m = 1;
	
			        if (mode == MODE.intro || mode == MODE.ingame || mode == MODE.demo)
			        {
	        		    // Centres the bitmap on the origin, rotates it by the tilt, then moves it
	        		    // to the horizontal screen centre and to (100 - posy) * factor pixels from
	        		    // the top.
	        		    Matrix mat = new Matrix();
			            mat.postTranslate(-bird[0].getWidth()/2, -bird[0].getWidth()/2);
		                mat.postRotate(-6 * rot);
	        		    mat.postTranslate(w/2, (100 - posy + 0.25f * (1-m)) * factor);
		        	    c.drawBitmap(bird[m], mat, p);
			        }
			        
			        if (mode == MODE.bub1 || mode == MODE.bub2)
			        {
			        	c.drawBitmap(birdvelky[m], (w-birdvelky[m].getWidth())/2 - 7*factor, (50+1.25f*(1-m))*factor - bird[0].getWidth()/2, p);
			        	float bubx = (w-bublina.getWidth())/2 + 15*factor; 
			        	float buby = 15*factor;
						c.drawBitmap(bublina, bubx, buby, p);
		            	Paint pt = new Paint();
		                pt.setAntiAlias(true);
		            	pt.setTypeface(typeface);
		            	pt.setColor(Color.rgb(255, 255, 255));
			        	if (mode == MODE.bub1)
			        	{
			            	pt.setTextSize(4.7f*factor);
			            	c.drawText("Ideme do", bubx + 8.5f*factor, buby + 12.5f*factor, pt);
			            	c.drawText("fice?", bubx + 13.0f*factor, buby + 17.5f*factor, pt);
			        	}
			        	else
			        	{
			            	pt.setTextSize(3.5f*factor);
			            	c.drawText("Teraz vám", bubx + 9.1f*factor, buby + 10.0f*factor, pt);
			            	c.drawText("ukážem ako", bubx + 8.5f*factor, buby + 14.0f*factor, pt);
			            	c.drawText("sa kradne.", bubx + 8.8f*factor, buby + 18.0f*factor, pt);
			        	}
			        }
			        
	                if (mode == MODE.intro)
	        		{
	                	if (winter)
	                	{
	                		c.drawBitmap(nadpis, (w-nadpis.getWidth())/2, 24*factor, p);
	    	            	drawText(c, "Ficni", 8, w/2, pozadie.getHeight()/2, ALIGN.middle, ALIGN.middle, 1);
	                	}
	                	else
	                	{
		                	c.drawBitmap(nadpis, (w-nadpis.getWidth())/2, 30*factor, p);
	    	            	drawText(c, "Ficni", 8, w/2, (int)(50*factor), ALIGN.middle, ALIGN.middle, 1);
	                	}
	        		}
	        		else
	        		if (mode == MODE.score)
	        		{
	        			float size = 4.0f;
	        			int hspc = (int)(3.0f*factor);
	        			int mspc = (int)(0.8f*factor);
	        			// Measured with a null canvas only to get one line's height for laying out
	        			// the four lines around the centre.
	        			RectF bound = drawText(null, "Ukradol si"+"Najviac si ukradol", size, 0, 0, ALIGN.middle, ALIGN.middle, 1);
	        			int height = (int)(bound.bottom - bound.top);
	        			// Lines sit at -1.5, -0.5, +0.5 and +1.5 line heights from the
	        			// background's middle. hspc separates the two pairs and mspc nudges each
	        			// value line down.
	        			drawText(c, "Ukradol si", size, w/2, pozadie.getHeight()/2 - height*3/2 - hspc, ALIGN.middle, ALIGN.middle, 1);
	        			drawText(c, getScore(score), size, w/2, pozadie.getHeight()/2 - height/2 - hspc + mspc, ALIGN.middle, ALIGN.middle, 2);
	        			
	        			drawText(c, "Najviac si ukradol", size, w/2, pozadie.getHeight()/2 + height/2 + hspc, ALIGN.middle, ALIGN.middle, 1);
	        			drawText(c, getScore(best[easy]), size, w/2, pozadie.getHeight()/2 + height*3/2 + hspc + mspc, ALIGN.middle, ALIGN.middle, 2);
	        		}
	                
	                // The lower pipe's top edge sits at the gap's lower edge, and the flipped
	                // upper pipe ends at the gap's upper edge; both are converted with (100 - y) *
	                // factor.
	                synchronized (sewers)
	                {
					    for (int i=0 ; i<sewers.size() ; i++)
					    {
					    	float x1 = w/2 + sewers.get(i).pos*factor;
					    	float y1 = sewers.get(i).height;
					    	float y2 = y1 + vspace;
				            
				            y1 = (100 - y1)*factor;
				            c.drawBitmap(kola, x1 - kola.getWidth()/2, y1, p);
				
				            y2 = (100 - y2)*factor;
				            c.drawBitmap(kola1, x1 - kola.getWidth()/2, y2 - kola.getHeight(), p);
					    }
	                }
	                
	                // Drawn under the flakes' lock, the same lock the timer holds while adding
	                // flakes.
	                synchronized (vlocky)
	                {
				        for (int i=0 ; i<vlocky.size() ; i++)
				        {
				        	c.drawBitmap((vlocky.get(i).velka == true) ? vlockav : vlockam, vlocky.get(i).x, vlocky.get(i).y, p);
				        }
	                }
	                
	                if (mode != MODE.bub1 && mode != MODE.bub2)
	                {
		                // Ground tiles start at -posx and sit directly under the background.
		                float x = -posx*factor;
		                while (x < w)
			            {
		                	c.drawBitmap(zem, x, pozadie.getHeight(), p);
		                    x += zem.getWidth();
			            }
	                }
	            	
	                if (mode == MODE.ingame && paused)
	                {
		            	drawText(c, "Pauza", 6, w/2, pozadie.getHeight()/2, ALIGN.middle, ALIGN.middle, 1);
	                }

			        // Hit boxes are cleared each frame and set again only for the controls drawn
			        // in this mode. odm_bbox is not cleared here; it is recreated below.
			        easy_bbox = null;
			        hard_bbox = null;
			        rate_bbox = null;
			        share_bbox = null;
			        snd_bbox = null;
	            	int left = (int)(factor * 2.5f);
	            	int bottom = h - left;
			        if (mode == MODE.intro)
			        {
				    	int margin = (int)(factor * 2.5f);
			        	// The selected difficulty gets style 4 and the other gets style 3. Hard is
			        	// stacked above Easy by Easy's height plus a margin.
			        	easy_bbox = drawText(c, "Easy", 3, left, bottom, ALIGN.first, ALIGN.last, (easy == 1)?4:3);
			        	hard_bbox = drawText(c, "Hard", 3, left, bottom - (int)easy_bbox.height() - margin, ALIGN.first, ALIGN.last, (easy == 0)?4:3);
			            snd_bbox = new RectF();
			            snd_bbox.left = w - soundon.getWidth() - 1.0f*factor;
			            snd_bbox.top = h - 17.0f*factor;
			            snd_bbox.right = snd_bbox.left + soundon.getWidth();
			            snd_bbox.bottom = snd_bbox.top + soundon.getHeight();
			            if (play_snd == true)
			            	c.drawBitmap(soundon, snd_bbox.left, snd_bbox.top, p);
			            else
			            	c.drawBitmap(soundoff, snd_bbox.left, snd_bbox.top, p);
			        }
			        else
			        if (mode == MODE.score)
			        {
			        	// Share appears once this difficulty's record is above 0, and Rate once it
			        	// is at least 3. Rate is stacked above Share and sized to its width.
			        	if (best[easy] > 0)
			        		share_bbox = drawText(c, "Share", 3, left, bottom, ALIGN.first, ALIGN.last, 3);
			        	if (best[easy] >= 3)
			        	{
			        		if (share_bbox != null)
			        			bottom -= (int)share_bbox.height() + left;
			        		rate_bbox = drawText(c, "Rate", "Share", 3, left, bottom, ALIGN.first, ALIGN.last, 3);
			        	}
			        }
	
					if (mode == MODE.ingame || mode == MODE.demo)
					{
						int y = pozadie.getHeight() + (int)(4.0f*factor);
				        drawText(c, getScore(score), 4, w/2, y, ALIGN.middle, ALIGN.first, 1);
					}
					
	            	left = w - odm.getWidth() - (int)(2.5f * factor);
	            	int top = h - odm.getHeight() - (int)(2.5f * factor);
	            	odm_bbox = new RectF(left, top, left+odm.getWidth(), top+odm.getHeight()); 
	            	c.drawBitmap(odm, left, top, p);
	            	drawText(c, "Vyrobilo", 2, left - 10, top + odm.getHeight(), ALIGN.last, ALIGN.last, 0);
        	}
	        
            // Posting hands the frame to the display; the short sleep yields between frames of the
            // busy render loop.
            holder.unlockCanvasAndPost(c);
            
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
			}
        }
    }
    enum MODE {intro, ingame, score, bub1, bub2, demo, end};
    
    /**
     * Loads at the art's own scale.
     */
    Bitmap loadBitmapRetro(int res)
    {
    	return loadBitmapRetro(res, 1.0);
    }
    
    // doubles the pixels without filtering, then scales to the current height
    Bitmap loadBitmapRetro(int res, double retro_factor)
    {
	    // With inScaled off, the image decodes at the file's pixel size, ignoring screen density,
	    // so final sizes depend only on h. The result is the original size times retro_factor
	    // times h / bh. For example, a 90-pixel-wide image on a 600-pixel-tall surface becomes 180
	    // wide; the doubled copy is only an intermediate.
	    BitmapFactory.Options o = new BitmapFactory.Options();
    	o.inScaled = false;
        Bitmap bmor = BitmapFactory.decodeResource(getResources(), res, o);
	    Bitmap bm = Bitmap.createScaledBitmap(bmor, bmor.getWidth()*2, bmor.getHeight()*2, false);
        return Bitmap.createScaledBitmap(bm, h * (int)(bmor.getWidth()*retro_factor) / bh, h * (int)(bmor.getHeight()*retro_factor) / bh, false);
    }
    
    /**
     * Scales the image to size * h / bh pixels wide and keeps its aspect ratio, with filtering.
     * For example, size 18 on a 600-pixel surface gives a width of 36. The bracketed height term
     * is divided first, so it is rounded down before scaling.
     */
    Bitmap loadBitmap(int res, int size)
    {
	    BitmapFactory.Options o = new BitmapFactory.Options();
    	o.inScaled = false;
        Bitmap bmor = BitmapFactory.decodeResource(getResources(), res, o);
        return Bitmap.createScaledBitmap(bmor, h * size / bh, h * (bmor.getHeight() * size / bmor.getWidth()) / bh, true);
    }
    
    /**
     * Frees every bitmap and sound that start() loaded. stop() calls it only after the render
     * thread has finished.
     */
    void eraseRes()
    {
        domy.recycle();
        vlak.recycle();
        vlockav.recycle();
        vlockam.recycle();
        
        bird[0].recycle();
        bird[1].recycle();
        bird[2].recycle();
        birdvelky[0].recycle();
        birdvelky[1].recycle();
        birdvelky[2].recycle();
        bublina.recycle();
        kola.recycle();
        kola1.recycle();
        nadpis.recycle();
        
        odm.recycle();
    	soundoff.recycle();
    	soundon.recycle();
    	
    	pozadie.recycle();
    	pozadieex.recycle();
    	pozadie1[0].recycle();
    	pozadie1[1].recycle();
    	zem.recycle();
    	
    	if (soundPool != null)
    	{
	    	soundPool.release();
	        soundPool = null;
    	}
    	for (int i=0 ; i<snd_list.size() ; i++)
    	{
    		snd_list.get(i).release();
    	}
    	snd_list.clear();
    }
    
    void loadSounds()
    {
        // Up to 10 effects can play at once. load returns sample ids whose sounds finish loading
        // in the background.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		snd_crash = soundPool.load(ctx, R.raw.jeb, 1);
		snd_clink = soundPool.load(ctx, R.raw.clink, 1);
		snd_wing = soundPool.load(ctx, R.raw.wing, 1);
		
		// Clips are MediaPlayers registered in snd_list; any that fail to load stay null.
		snd_takybudemismas = load_snd(R.raw.takybudemismas);
		snd_cvarga = load_snd(R.raw.cvarga);
		snd_zepodtevon = load_snd(R.raw.zepodtevon);
		snd_budemexpresivny = load_snd(R.raw.budemexpresivny);
		snd_hulvati = load_snd(R.raw.hulvati);
		snd_hyeny = load_snd(R.raw.hyeny);
		snd_klamstva = load_snd(R.raw.klamstva);
		snd_lenidiot = load_snd(R.raw.lenidiot);
		snd_novehighscore = load_snd(R.raw.novehighscore);
		snd_opluvat = load_snd(R.raw.opluvat);
		snd_skorenula = load_snd(R.raw.skorenula);
		snd_somtu = load_snd(R.raw.somtu);
		snd_stediletanti = load_snd(R.raw.stediletanti);
		snd_steidiot = load_snd(R.raw.steidiot);
		snd_kacica = load_snd(R.raw.kacica);
		snd_moralka = load_snd(R.raw.moralka);
		snd_populizmus = load_snd(R.raw.populizmus);
		snd_satanmusolini = load_snd(R.raw.satanmusolini);
		snd_tosusupy = load_snd(R.raw.tosusupy);
		
		snd_zvukpocasdema = load_snd(R.raw.zvukpocasdema);
		snd_zvukposledny = load_snd(R.raw.zvukposledny);
    }
    
	/**
	 * Every size here depends on h, so this must run after the new height has been stored, as
	 * start() does when called from surfaceChanged. The winter set swaps most scenery and the
	 * bird.
	 */
	void loadBitmaps()
	{
        vlak = loadBitmapRetro(R.drawable.vlak);
        vlockav = loadBitmap(R.drawable.vlockav, 6);
        vlockam = loadBitmap(R.drawable.vlockam, 3);
		
        birdvelky[0] = loadBitmap(R.drawable.velvatec2, 90);
        birdvelky[1] = loadBitmap(R.drawable.velvatec12, 90);
        birdvelky[2] = loadBitmap(R.drawable.velvatec1a2, 90);
        
	    bublina = loadBitmap(R.drawable.bubble, 100);
	    
	    if (winter == true)
	    {
	        domy = loadBitmapRetro(R.drawable.domyw);
	        nadpis = loadBitmapRetro(R.drawable.nadpisw, 0.77);
	        zem = loadBitmapRetro(R.drawable.zemw);
	        pozadie = loadBitmapRetro(R.drawable.pozadiew);
	        pozadie1[0] = loadBitmapRetro(R.drawable.pozadie1w);
	        kola = loadBitmapRetro(R.drawable.kolaw);
	        
	        bird[0] = loadBitmap(R.drawable.fickobirdw, 21);
	        bird[1] = loadBitmap(R.drawable.velvatec1w, 21);
	        bird[2] = loadBitmap(R.drawable.velvatec1aw, 21);
	    }
	    else
	    {
	        domy = loadBitmapRetro(R.drawable.domy);
	        nadpis = loadBitmapRetro(R.drawable.nadpis, 1.0);
	        zem = loadBitmapRetro(R.drawable.zem);
	        pozadie = loadBitmapRetro(R.drawable.pozadie);
	        pozadie1[0] = loadBitmapRetro(R.drawable.pozadie1);
	        kola = loadBitmapRetro(R.drawable.kola);
	        
	        bird[0] = loadBitmap(R.drawable.velvatec, 18);
	        bird[1] = loadBitmap(R.drawable.velvatec1, 18);
	        bird[2] = loadBitmap(R.drawable.velvatec1a, 18);
	    }
	    
        odm = loadBitmap(R.drawable.odm, 50);
	    
    	soundoff = loadBitmap(R.drawable.soundoff, 25);
    	soundon = loadBitmap(R.drawable.soundon, 25);
    	pozadieex = loadBitmapRetro(R.drawable.pozadie2);
    	// Mirrored copies are built from the loaded bitmaps: a horizontal flip for the alternate
    	// side tile and a vertical flip for the upper pipe.
    	Matrix flip = new Matrix();
    	flip.preScale(-1.0f, 1.0f);
    	pozadie1[1] = Bitmap.createBitmap(pozadie1[0], 0, 0, pozadie1[0].getWidth(), pozadie1[0].getHeight(), flip, false); 
    	Matrix flipv = new Matrix();
    	flipv.preScale(1.0f, -1.0f);
    	kola1 = Bitmap.createBitmap(kola, 0, 0, kola.getWidth(), kola.getHeight(), flipv, false); 
	}
	
	int fnum = 0;
	int fps = 0;
	long lastms = 0;
	int birdmode = 0;
	
	/**
	 * Any size or format change restarts rendering. stop() joins the thread and frees resources,
	 * and then start() reloads everything at the new height.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		stop();
		w = width;
		h = height;
		start();
	}

	Thread thread;
	Timer timer;
	
	/**
	 * running controls the render loop. paused freezes the simulation and slows the render loop,
	 * but frames are still drawn.
	 */
	public boolean running = false;
	public boolean paused = false;
	/**
	 * Only the first call stops sounds; resume() just clears the flag.
	 */
	void pause()
	{
		if (!paused)
		{
			paused = true;
        	stopSounds();
		}
	}
	void resume()
	{
		paused = false;
	}
	/**
	 * Loads sounds and bitmaps, then starts the render thread, which draws continuously and sleeps
	 * 20 ms per frame while paused. Does nothing if already running.
	 */
	public void start()
	{
    	if (!running)
    	{
    		loadSounds();
    		loadBitmaps();
    		
    		running = true;
    		thread = new Thread(new Runnable()
      	    {
      		    @Override
      		    public void run()
      		    {
           		     	while (running)
                    	{
                    		doDraw();
                    		if (paused)
                    		{
                    			try {
          					                Thread.sleep(20);
          				              } catch (InterruptedException e) {
          				              }                      			
                    		}
                    	}
       	          	}
           });
           thread.start();
    	}
    }
    /**
     * Clears running and waits for the render loop to finish its frame before releasing resources,
     * so no frame draws with a recycled bitmap.
     */
    public void stop()
    {
        if (running)
        {
        	running = false;
            try
            {
                thread.join();
            } catch (InterruptedException e)
            {
            }
           	eraseRes();
        }
    }

	/**
	 * Rendering starts from surfaceChanged, which follows creation and supplies the size.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	/**
	 * Stops rendering and frees resources before the surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		stop();
	}
}
