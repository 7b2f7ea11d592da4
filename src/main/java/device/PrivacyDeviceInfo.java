/*
 * Serves device information through one eagerly created singleton. When a delegate is installed,
 * each getter forwards to it. Otherwise the getter reads SDK utilities, local storage, the context
 * key-value store or reflection. The Adjust ID, Google ad ID and Facebook anonymous ID are cached
 * in fields on that fallback path; the other values are fetched on every call. Calling setDelegate
 * at any time switches all later calls.
 */
package device;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.List;

public class PrivacyDeviceInfo implements DeviceInfoSource {
    private static final PrivacyDeviceInfo instance = new PrivacyDeviceInfo();

    /**
     * Public so other code can preset them; a non-empty value skips the fallback lookup.
     */
    public String adjustId;
    public String googleAdId;
    /**
     * Null means every getter uses its fallback source.
     */
    private DeviceInfoSource delegate;
    private String facebookAnonymousId;

    private PrivacyDeviceInfo() {
    }

    public static PrivacyDeviceInfo getInstance() {
        return instance;
    }

    public void setDelegate(DeviceInfoSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getAdjustId() {
        if (null == delegate) {
            // The stored value defaults to null, so while nothing is stored the lookup runs again
            // on each call.
            if (TextUtils.isEmpty(this.adjustId)) {
                this.adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "FP_MARKETING_ADJUST_ID", null);
            }

            return this.adjustId;
        }

        return delegate.getAdjustId();
    }

    @Override
    public String getAndroidID() {
        if (null == delegate) {
            return DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
        }

        return delegate.getAndroidID();
    }

    @Override
    public String getCarrier() {
        if (null == delegate) {
            return SystemUtil.getCarryName();
        }

        return delegate.getCarrier();
    }

    @Override
    public String getDeviceName() {
        if (null == delegate) {
            return DeviceUtils.getDeviceName();
        }

        return delegate.getDeviceName();
    }

    @Override
    public String getFAID() {
        if (null == delegate) {
            // The value is cast, so a non-String value under "cg_faid" throws ClassCastException,
            // while a missing value returns null.
            return (String) ContextConstantUtils.getNormalKV("cg_faid");
        }

        return delegate.getFAID();
    }

    @Override
    public String getFacebookAnonymousId() {
        String result;

        if (null != delegate) {
            // The delegate's value is returned as-is, including null, and is never cached here.
            result = delegate.getFacebookAnonymousId();
            LogUtil.terminal(new CGNormalReportLog.Builder("PrivacyDM", CGBaseLogBean.TOOLS_MODULE).
                    module(CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).logs("minorPrivacy != null, result=" + result).build());
            return result;
        }

        // A null reflection result is stored as "", which is still empty, so the reflective call
        // runs again on every call until it yields a non-empty ID.
        if (TextUtils.isEmpty(this.facebookAnonymousId)) {
            this.facebookAnonymousId = (String) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.social.facebook.FacebookAnonymousIdProvider", "getAnonymousId", null);
            LogUtil.terminal(new CGNormalReportLog.Builder("PrivacyDM", CGBaseLogBean.TOOLS_MODULE).
                    module(CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).logs("reflection result=" + (null == facebookAnonymousId ? "null" : facebookAnonymousId)).build());

            if (null == facebookAnonymousId) {
                facebookAnonymousId = "";
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("PrivacyDM", CGBaseLogBean.TOOLS_MODULE).
                module(CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).logs("final facebookAnonymousId=" + facebookAnonymousId).build());

        return facebookAnonymousId;
    }

    @Override
    public String getGoogleAdId() {
        if (null == delegate) {
            if (TextUtils.isEmpty(this.googleAdId)) {
                // Retried on each call while the cached value is null or empty; a non-String
                // result would throw ClassCastException.
                this.googleAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
            }
            return this.googleAdId;
        }

        return delegate.getGoogleAdId();
    }

    @Override
    public String getOsVersion() {
        if (null == delegate) {
            return DeviceUtils.getOsVersion();
        }

        return delegate.getOsVersion();
    }

    @Override
    public List<String> getPrivacyDataList() {
        // There is no fallback here, so the list is null unless a delegate is installed.
        return null == delegate ? null : delegate.getPrivacyDataList();
    }

    @Override
    public String getPushToken() {
        if (null == delegate) {
            // Read fresh from the key-value store on every call, so a newly stored token is seen
            // at once.
            return (String) ContextConstantUtils.getNormalKV("CGSDK_push_token");
        }

        return delegate.getPushToken();
    }

    @Override
    public String getUserAgent() {
        if (null == delegate) {
            return SystemUtil.getWebAgent();
        }

        return delegate.getUserAgent();
    }
}
