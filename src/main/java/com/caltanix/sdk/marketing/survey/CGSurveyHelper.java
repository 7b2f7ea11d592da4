/*
 * Launches a survey screen and reports its outcome to one registered listener. startSurveyActivity
 * checks that initialize has run and that no survey is already running, then stores the hash and
 * opens SimpleFragmentActivity through gotoSMActivity. setSurveyCallback later receives the
 * result, where a null SMError means success, forwards it to the listener and clears the running
 * flag so a new survey can start. The single shared instance holds the running flag, start time
 * and current hash between these calls. Each step is logged through traceRum.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSurveyHelper extends BaseMarketingHelper {
    public static final String LOG_TAG = "CGSurveyHelper";
    /**
     * Formats to "8.5.6.0.0", the version string written by initialize.
     */
    public static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
    /**
     * Matched against SMError.errorCode in notifySurveryError; a code outside 1 to 10 reaches the
     * default branch.
     */
    public static final int ERROR_CODE_TOKEN = 1;
    public static final int ERROR_CODE_BAD_CONNECTION = 2;
    public static final int ERROR_CODE_RESPONSE_PARSE_FAILED = 3;
    public static final int ERROR_CODE_COLLECTOR_CLOSED = 4;
    public static final int ERROR_CODE_RETRIEVING_RESPONSE = 5;
    public static final int ERROR_CODE_SURVEY_DELETED = 6;
    public static final int ERROR_CODE_RESPONSE_LIMIT_HIT = 7;
    public static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;
    public static final int ERROR_CODE_NONEXISTENT_LINK = 9;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 10;


    @SuppressWarnings("StaticFieldLeak")
    public static OnSurveyFinishedListener surveyFinishedListener = null;
    public static final CGSurveyHelper instance = new CGSurveyHelper();
    public static CGLogUtil mLogUtil = new CGLogUtil("marketing", CGSurveyHelper.class.getSimpleName());

    /**
     * Set when a survey is launched; setSurveyCallback subtracts it from the current time to log
     * the duration in milliseconds.
     */
    public long start_time;
    /**
     * Blocks a second launch while a survey is open; set in gotoSMActivity and cleared only in
     * setSurveyCallback.
     */
    public boolean isExcuting;
    /**
     * Hash of the current survey, reused in the success callback, in error extras and in logs.
     */
    public String mSurveyHash = null;

    /**
     * Only initialize sets this; startSurveyActivity returns early while it is false.
     */
    public boolean moduleInitialized = false;

    public static CGSurveyHelper getInstance() {
        return instance;
    }

    public OnSurveyFinishedListener getSurveyFinishedListener() {
        return surveyFinishedListener;
    }

    /**
     * SMOnSurveyFinished 回调方法，返回成功或失败的具体参数
     */
    public interface OnSurveyFinishedListener extends Proguard{
        void OnSurveySubmitSuccess(String surveyHash);

        void OnSurveySubmitFail(CGError errorParames);
    }

    /**
     * Builds the JSON extra before calling the listener, so the failure callback already carries
     * domain, description and hash. A JSONException only prints its stack trace, and whatever was
     * put so far is still attached. The log is written even when no listener is registered.
     */
    private void dispatchError(OnSurveyFinishedListener listener, CGError error, SMError smError) {
        JSONObject jb = new JSONObject();
        try {
            if (smError != null) {
                jb.put("domain", smError.getDomain());
                jb.put("description", smError.getDescription());
            }
            jb.put("hash", this.mSurveyHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        error.setExtra(jb.toString());
        if (listener != null) {
            listener.OnSurveySubmitFail(error);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("error code:" + error.getErrCode() + ",error body：" + error.toJsonString())
                .build());
    }

    private void notifySurveryError(OnSurveyFinishedListener listener, SMError smError) {
        // For example, errorCode 4 becomes CGError.SurveyMonkeyCollectorClosed. A code with no
        // case sends no callback and writes no log, though setSurveyCallback still clears the
        // running flag.
        switch (smError.errorCode) {
            case ERROR_CODE_TOKEN:
                dispatchError(listener, CGError.SurveyMonkeyToken, smError);
                break;
            case ERROR_CODE_BAD_CONNECTION:
                dispatchError(listener, CGError.SurveyMonkeyBadConnection, smError);
                break;
            case ERROR_CODE_RESPONSE_PARSE_FAILED:
                dispatchError(listener, CGError.SurveyMonkeyResponseParseFailed, smError);
                break;
            case ERROR_CODE_COLLECTOR_CLOSED:
                dispatchError(listener, CGError.SurveyMonkeyCollectorClosed, smError);
                break;
            case ERROR_CODE_RETRIEVING_RESPONSE:
                dispatchError(listener, CGError.SurveyMonkeyRetrievingResponse, smError);
                break;
            case ERROR_CODE_SURVEY_DELETED:
                dispatchError(listener, CGError.SurveyMonkeySurveyDeleted, smError);
                break;
            case ERROR_CODE_RESPONSE_LIMIT_HIT:
                dispatchError(listener, CGError.SurveyMonkeyResponseLimitHit, smError);
                break;
            case ERROR_CODE_RESPONDENT_EXITED_SURVEY:
                dispatchError(listener, CGError.SurveyMonkeyRespondentExitedSurvey, smError);
                break;
            case ERROR_CODE_NONEXISTENT_LINK:
                dispatchError(listener, CGError.SurveyMonkeyNonExistentLink, smError);
                break;
            case ERROR_CODE_INTERNAL_SERVER_ERROR:
                dispatchError(listener, CGError.SurveyMonkeyInternalServerError, smError);
                break;
            default:
                break;
        }
    }

    /**
     * The listener gets the hash argument while the log uses the field; from setSurveyCallback
     * both are mSurveyHash.
     */
    private void notifySurveySuccessful(OnSurveyFinishedListener listener, String surveyHash) {
        if (listener != null) {
            listener.OnSurveySubmitSuccess(surveyHash);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("submit successful:" + mSurveyHash)
                .build());
    }

    private void gotoSMActivity(Activity activity, JSONObject param) {
        SimpleFragmentActivity.launchSurvey(activity, mSurveyHash, param);
        // The survey is marked as running and timed right after the launch call returns; the
        // launch is not awaited.
        this.isExcuting = true;
        start_time = System.currentTimeMillis();
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("invoke survey hash:" + mSurveyHash + ",pass param:" + (param != null ? param.toString() : null))
                .build());
    }

    /**
     * Called once the survey screen finishes. The flag is reset after either outcome has been
     * notified, which allows the next startSurveyActivity call. "onActivityResult" is only the
     * method label written to the log.
     */
    public void setSurveyCallback(SMError smError) {
        OnSurveyFinishedListener listener = getSurveyFinishedListener();

        if (smError == null) {
            notifySurveySuccessful(listener, this.mSurveyHash);
        } else {
            notifySurveryError(listener, smError);
        }

        this.isExcuting = false;
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("onActivityResult")
                .eTag("survey-load-finished")
                .logs(String.format(
                        "current hash: %s, state: %s, duration time: %d",
                        this.mSurveyHash,
                        smError == null ? "successful" : "failed",
                        System.currentTimeMillis() - start_time))
                .build());
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("caltanix survey init!")
                .build());

        this.moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        // Launching a survey does not need a logged-in user.
        return false;
    }

    public void registerSurveyFinishedListener(OnSurveyFinishedListener pListener) {
        surveyFinishedListener = pListener;
    }

    @Override
    public void traceRum(CGNormalReportLog log) {
        // A null log is dropped without output.
        if (log != null) {
            LogUtil.terminal(log);
        }
    }

    /**
     * 出发survey请求
     *
     * @param surveyRequestParams 携带的请求参数
     */
    public void startSurveyActivity(Activity Activity, String hash, JSONObject... surveyRequestParams) {
        // A call made before initialization is only logged; the listener hears nothing.
        if (!this.moduleInitialized) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: survey module isn`t inited")
                    .build());
            return;
        }

        // While a survey is running, further calls return without any callback or log.
        if (!this.isExcuting) {
            // A null or empty hash reports SurveyMonkeyUnknown without extras and leaves
            // mSurveyHash and the running flag unchanged.
            if (TextUtils.isEmpty(hash)) {
                OnSurveyFinishedListener listener = this.getSurveyFinishedListener();
                if (listener != null) {
                    listener.OnSurveySubmitFail(CGError.SurveyMonkeyUnknown);
                }
                return;
            }
            this.mSurveyHash = hash;
            // Only the first varargs object is forwarded; any further objects are ignored, and
            // passing none sends null.
            gotoSMActivity(Activity, surveyRequestParams.length > 0 ? surveyRequestParams[0] : null);
        }
    }
}
