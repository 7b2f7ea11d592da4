/*
 * Shows a rating prompt dialog set up from the hosting Activity's intent extras: an optional store
 * link, a theme name, and flags that add the rate and feedback buttons. The constructor takes the
 * shared rate listener, then readArguments reads the extras and builds the dialog, so show and
 * dismiss work on a dialog that already exists. Each button click records an analytics event with
 * a response string, then passes a code of 101, 102 or 103 to notifyListener, which calls the
 * matching listener method. The rate button may open a store link, and the feedback button may
 * open the support screen. The context must be an Activity, because it is cast to one.
 */
package com.caltanix.sdk.support.rating.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.helpshift.analytics.AnalyticsEventType;
import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.support.util.AppSessionConstants;
import com.helpshift.util.ActivityUtil;
import com.helpshift.util.HelpshiftContext;

import java.util.HashMap;
import java.util.Map;

public class RatingAlert {
    AlertDialog dialog;
    String storeUrl;
    String theme;
    boolean helpEnabled;
    boolean rateEnabled;
    CGRatingHelper.RateListener listener;
    Context context;

    public RatingAlert(Context context) {
        this.context = context;
        // The listener is read once here, so a listener set on the helper later is not seen by
        // this alert.
        listener = CGRatingHelper.getInstance().getRateListener();
        readArguments();

    }

    private AlertDialog buildDialog(final Context context) {
        AlertDialog.Builder builder;
        int styleId;
        // A missing theme name, or one that resolves to a style id of zero or less, falls back to
        // the default dialog style.
        if (theme != null && (styleId = ResourceUtils.getStyleId(context, theme)) > 0) {
            builder = new AlertDialog.Builder(context, styleId);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(ResourceUtils.getStringId(context, "cg__rate_desc"));

        dialog = builder.create();
        dialog.setTitle(ResourceUtils.getStringId(context, "cg__rate_title"));
        dialog.setCanceledOnTouchOutside(false);
        if (rateEnabled) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_appstore")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a url extra, the configured "reviewUrl" is used instead. After
                    // trimming, a blank link skips opening the store, but the event and the
                    // callback still fire.
                    if (TextUtils.isEmpty(storeUrl)) {
                        storeUrl = HelpshiftContext.getCoreApi().getSDKConfigurationDM().getString("reviewUrl");
                    }
                    storeUrl = storeUrl.trim();
                    if (!TextUtils.isEmpty(storeUrl)) {
                        openStore(storeUrl);
                    }
                    reportEvent("reviewed");
                    notifyListener(101);
                }
            });
        }
        if (helpEnabled) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_feedback")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reportEvent("feedback");
                    notifyListener(102);
                    // A null stored screen matches none of the listed screens, so the support
                    // screen is opened.
                    AppSessionConstants.Screen currentScreen = (AppSessionConstants.Screen) IMAppSessionStorage.getInstance().get("current_open_screen");
                    //check if current screen is conversation screen or NewConversationActivity then do not create ParentActivity
                    if (currentScreen != AppSessionConstants.Screen.NEW_CONVERSATION
                            && currentScreen != AppSessionConstants.Screen.CONVERSATION && currentScreen != AppSessionConstants.Screen.CONVERSATION_INFO
                            && currentScreen != AppSessionConstants.Screen.SCREENSHOT_PREVIEW) {
                        Intent dialogIntent = new Intent(RatingAlert.this.context, ParentActivity.class);
                        dialogIntent.putExtra("support_mode", 1);
                        dialogIntent.putExtra("decomp", true);
                        // The full-screen state of the current Activity is passed on so the
                        // support screen matches it.
                        dialogIntent.putExtra("showInFullScreen", ActivityUtil.isFullScreen((Activity) context));
                        dialogIntent.putExtra("isRoot", true);
                        dialogIntent.putExtra("search_performed", true);
                        context.startActivity(dialogIntent);
                    }
                }
            });
        }
        // The close button is always added, so the dialog has at least one button even when both
        // flags are false.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_close")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportEvent("later");
                notifyListener(103);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Codes other than 101, 102 and 103 are ignored, and so is every code when no listener was
     * registered.
     */
    void notifyListener(int buttonNo) {
        if (listener != null) {
            switch (buttonNo) {
                case 101:
                    listener.onRateAction("go to rate");
                    break;
                case 102:
                    listener.onFeedbackAction("go to feedback");
                    break;
                case 103:
                    listener.onCloseUIAction("close rate");
                    break;
            }
        }
    }

    void openStore(String url) {
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.trim()));
        // Nothing is started when no installed app can handle the link, which avoids an
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public void readArguments() {
        Activity activity = (Activity) context;
        Bundle args = activity.getIntent().getExtras();
        // Without extras, url and theme stay null and both flags stay false, so only the close
        // button appears.
        if (args != null) {
            storeUrl = args.getString("url");
            theme = args.getString("theme");
            helpEnabled = args.getBoolean("helpEnabled");
            rateEnabled = args.getBoolean("rateEnabled");
        }

        // Calling readArguments again builds a new dialog from the current extras and replaces the
        // stored one.
        dialog = buildDialog(activity);
    }

    void reportEvent(String response) {
        Map<String, Object> definedInfo = new HashMap<>();
        definedInfo.put("type", "periodic");//Sending type each and every time
        definedInfo.put("response", response);
        // Events are pushed only when helpEnabled is true; otherwise clicks still reach the
        // listener but nothing is recorded.
        if (helpEnabled) {
            HelpshiftContext.getCoreApi().getAnalyticsEventDM().pushEvent(AnalyticsEventType.REVIEWED_APP, definedInfo);
        }
    }

    public void show() {
        // The check avoids showing the same dialog twice.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
