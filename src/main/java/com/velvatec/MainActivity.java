/*
 * Runs a full-screen game activity that hosts a SurfView and a banner ad. onCreate reads the
 * difficulty, two best scores and the sound flag from this activity's private preferences into the
 * view's public fields. It then adds the AdView to the layoutAds container and stores the banner's
 * pixel height in the view. Later lifecycle callbacks pass pause, resume, stop and destroy on to
 * the ad and the view.
 */
package com.velvatec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	
    AdView admob;
    RelativeLayout adslayout;  
	
    SurfView view;
    
    
       
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);               
        setContentView(R.layout.activity_main);
             	           
        view = this.findViewById(R.id.surfaceView1);        
        
        view.easy = this.getPreferences(MODE_PRIVATE).getInt("easy", 0);
        // Clamps any stored value outside 0..1, so view.easy is only ever 0 or 1.
        if (view.easy < 0) view.easy = 0; if (view.easy > 1) view.easy = 1;
        view.best[0] = this.getPreferences(MODE_PRIVATE).getInt("highscore", 0);
        view.best[1] = this.getPreferences(MODE_PRIVATE).getInt("highscore_easy", 0);
        view.play_snd = this.getPreferences(MODE_PRIVATE).getBoolean("play_snd", true);
        view.setKeepScreenOn(true);        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        adslayout = findViewById(R.id.layoutAds);
        
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	// Converts dp to pixels, rounding to nearest: 50 dp at density 1.5 gives 75 px.
    	view.hreklama = (int)(50 * displayMetrics.density + 0.5f);
        admob = new AdView(this);
        admob.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        admob.setAdSize(AdSize.BANNER);
        
        admob.setAdListener(new Listener(this));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);                     
        adslayout.addView(admob, params);
        
        admob.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        // Replaces the 50 dp estimate above with the pixel height that AdSize.BANNER reports for
        // this device.
        view.hreklama = admob.getAdSize().getHeightInPixels(this); 
        
    }
    
    
    @Override    
    protected void onStart() {
    	super.onStart();
    	 // The key defaults to true when it is absent, so the flag is only written on the first
    	 // start; commit saves it synchronously.
    	 if (getPreferences(MODE_PRIVATE).getBoolean("highscore_init", true)) {  
    		 SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
    		    ed.putBoolean("highscore_init",false); 
    		    ed.commit();  
    	    }       	
    }
    
    
    @Override
    protected void onStop() { 
    	super.onStop();    	
    	// Sounds are stopped before the view itself stops.
    	view.stopSounds();    	
    	view.stop();  
    	    	   	
    }
    
    @Override    
    protected void onPause() {
        super.onPause();
        // Guards each ad call, although admob is assigned unconditionally in onCreate.
        if (admob != null) {
            admob.pause();
        }
        view.pause();        
    }

    @Override    
    protected void onResume() {
        super.onResume();
        if (admob != null) {
            admob.resume();
        }        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (admob != null) {
            admob.destroy();
        }
        // Cancels the view's timer in the final callback, after the ad has been destroyed.
        view.timer.cancel();
    }
}
