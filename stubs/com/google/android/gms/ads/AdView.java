// Stand-in for the ad service's banner view (Google Mobile Ads), not the real library: it takes the
// banner's size on screen, shows no ads and opens no connection.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** The stand-in asks no ad server, so it needs no unit. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** The stand-in loads no ads, so it has nothing to tell a listener. */
    public void setAdListener(AdListener adListener) {
    }

    /** Asks for no ad: the stand-in has no ad server. */
    public void loadAd(AdRequest request) {
    }

    /**
     * Empty here, whereas the library's banner pauses its ad work; resume and destroy below are
     * likewise empty.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    /** Takes the banner's size, as the real view does once its size is set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.width * density + 0.5f), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
