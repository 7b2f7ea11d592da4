/*
 * Timer task that runs one second after a notification launch. When a recent user id is stored, it
 * reports an open event for the campaign; otherwise it queues the campaign id through CGFcmHelper.
 * It then finishes the activity.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.TimerTask;

public class TramolineReportTask extends TimerTask {
    public final CGTramolineActivity activity;
    public final String campaignId;
    public final Context context;
    public final String pushId;

    public TramolineReportTask(CGTramolineActivity cgTramolineActivity, String mCampaignId,
                               Context context1, String mPushId) {
        activity = cgTramolineActivity;
        campaignId = mCampaignId;
        context = context1;
        pushId = mPushId;
    }

    @Override
    public void run() {
        // With no campaign id nothing is reported or queued, but the activity is still finished
        // below.
        if(campaignId != null) {
            if (LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID",
                    null) != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("campaign_id", campaignId);
                // app_focus is always sent as false.
                params.put("app_focus", false);
                // isEmpty skips both a null and an empty push id, so push_id is then left out of
                // the parameters.
                if (!TextUtils.isEmpty(pushId)) {
                    params.put("push_id", pushId);
                }
                CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, params);
            } else {
                // no user id, save to cache
                CGFcmHelper.getInstance().writeCustomQueue(context, campaignId);
            }
        }
        activity.finish();
    }
}
