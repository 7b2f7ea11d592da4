/* Stand-in for Google's User Messaging Platform (UMP): only the members the SDK calls. */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent info updates always succeed and make the consent form required until it has been
 * shown. The form is a plain placeholder dialog: it is shown, printed and dismissed at once, as a
 * player closing it would; the player's choice is kept as UMP keeps it (IABTCF_* in the app's
 * default preferences): here every purpose granted.
 */
public class UserMessagingPlatform {
    private static final String PURPOSES_GRANTED = "11111111111";

    private static StandInConsentInformation information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        // one consent state per app (a new app process starts with none)
        if (information == null || information.context != context.getApplicationContext()) {
            information = new StandInConsentInformation(context.getApplicationContext());
        }
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(final Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        final StandInConsentInformation info = (StandInConsentInformation) getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!info.updated) {
                    listener.onConsentFormDismissed(new FormError(1, "Consent information has not been updated."));
                    return;
                }
                if (info.status == StandInConsentInformation.REQUIRED) {
                    showForm(activity, info, "consent form");
                }
                listener.onConsentFormDismissed(null);
            }
        });
    }

    public static void showPrivacyOptionsForm(final Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        final StandInConsentInformation info = (StandInConsentInformation) getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!info.updated) {
                    listener.onConsentFormDismissed(new FormError(1, "Consent information has not been updated."));
                    return;
                }
                showForm(activity, info, "privacy options form");
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static void showForm(Activity activity, StandInConsentInformation info, String name) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(name).setMessage("(placeholder)").create();
        dialog.show();
        System.out.println("[ump] showing the " + name + " (placeholder), dismissed by the player");
        dialog.dismiss();
        info.obtained(PURPOSES_GRANTED);
    }

    static class StandInConsentInformation implements ConsentInformation {
        static final int REQUIRED = 2;
        static final int OBTAINED = 3;

        private final Context context;
        boolean updated;
        int status;

        StandInConsentInformation(Context context) {
            this.context = context;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updated = true;
                    if (status != OBTAINED) {
                        status = REQUIRED;
                    }
                    System.out.println("[ump] consent information updated, form " + (status == REQUIRED ? "required" : "not required"));
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        void obtained(String purposeConsents) {
            // UMP keeps consent across launches; here OBTAINED lives only in this object, so a new
            // process shows the form again even though the IABTCF keys stay stored.
            status = OBTAINED;
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("IABTCF_PurposeConsents", purposeConsents)
                    .putInt("IABTCF_gdprApplies", 1)
                    .apply();
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            // UMP reports REQUIRED or NOT_REQUIRED depending on the user and region; here any
            // updated state is REQUIRED.
            return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public boolean canRequestAds() {
            // UMP also allows ads when consent is not required; status never takes that value
            // here, so ads wait for a form shown through showForm.
            return status == OBTAINED;
        }
    }
}
