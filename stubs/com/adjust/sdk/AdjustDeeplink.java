package com.adjust.sdk;

import android.net.Uri;

/* Stand-in for the Adjust SDK (attribution service, v5 API; not rebuilt here): see Adjust.java. */
public class AdjustDeeplink {
    final Uri deeplink;

    public AdjustDeeplink(Uri deeplink) {
        this.deeplink = deeplink;
    }
}
