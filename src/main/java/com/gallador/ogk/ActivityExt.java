/*
 * Declares host-activity callbacks: display name, metadata lookup by key, a store variant code,
 * and the banner ad layout.
 */
package com.gallador.ogk;

import android.widget.RelativeLayout;

public interface ActivityExt  {
    static final int ANDROID_VARIANT_AMAZON = 2;
    static final int ANDROID_VARIANT_GOOGLEPLAY = 1;
    static final int ANDROID_VARIANT_CAFEBAZAAR = 3;

    String getAppDisplayName();
    String getMetadata(String key);
    int getAndroidVariant();

    RelativeLayout getBannerAdLayout();
}
