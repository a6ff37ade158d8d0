// Stand-in for Google Mobile Ads: the banner size constant the app names.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
