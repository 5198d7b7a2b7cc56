// Stand-in for the ad service's listener type (Google Mobile Ads), not the real library: the stand-in
// loads no ads, so it has no events to report.
package com.google.android.gms.ads;

public abstract class AdListener {
}
