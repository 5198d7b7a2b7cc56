// Stand-in for the ad service's banner size (Google Mobile Ads), not the real library.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** The standard banner, 320 by 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height in dp turned into pixels at the display's density, rounded to nearest. */
    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
