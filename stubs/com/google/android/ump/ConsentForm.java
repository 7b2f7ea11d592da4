/* Stand-in for Google's User Messaging Platform (UMP): only the members the SDK calls. */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
