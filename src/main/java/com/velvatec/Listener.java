/*
 * An ad listener that keeps its MainActivity but overrides no ad callback.
 */
package com.velvatec;

import com.google.android.gms.ads.AdListener;

/**
 * Listens to the banner of the activity that creates it.
 */
public class Listener extends AdListener {

    MainActivity activity;

    public Listener(MainActivity activity) {
        this.activity = activity;
    }
}
