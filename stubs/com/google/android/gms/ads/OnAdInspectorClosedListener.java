/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
