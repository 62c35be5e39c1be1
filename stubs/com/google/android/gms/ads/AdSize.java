// Stand-in for the ads SDK, which no registry serves: a banner's size in dp.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
