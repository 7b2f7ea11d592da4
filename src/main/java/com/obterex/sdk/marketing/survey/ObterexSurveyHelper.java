/*
 * Runs SurveyMonkey feedback surveys for the game and reports the outcome to one registered
 * listener. initialize creates the SurveyMonkey client and must run before startSurveyActivity,
 * which launches the survey activity with a fixed request code and blocks further launches while
 * one is pending. The host must route its activity results to onActivityResult, which clears the
 * pending flag and turns the result into either a success callback or an ObterexError. That
 * error's extra holds the SurveyMonkey domain, description and survey hash. The survey hash, start
 * time and pending flag are the state kept between launch and result.
 */
package com.obterex.sdk.marketing.survey;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSurveyHelper extends BaseMarketingHelper {

	public static final String LOG_TAG = ObterexSurveyHelper.class.getSimpleName();
	private static final String SUB_MODULE_VERSION = String.format("%s.%s", "3.3.2.7", Integer.valueOf(0));
	/**
	 * Single shared instance; the private constructor keeps callers on getInstance.
	 */
	public static final ObterexSurveyHelper instance = new ObterexSurveyHelper();
	private static CGLogUtil mLogUtil = new CGLogUtil("marketing",LOG_TAG);
	/**
	 * Passed when launching and matched in onActivityResult to pick out this module's result.
	 */
	private static final int SM_REQUEST_CODE = 11133;

	/**
	 * Intent extra key under which a failed result carries its SMError.
	 */
	private static final String SM_ERROR = "smError";
	private static final String SM_RESPONDENT = "smRespondent";

	/**
	 * {@link com.surveymonkey.surveymonkeyandroidsdk.views.SMFeedbackActivity} has finished and submit the collector successfully.
	 */
	private static final int RESULT_OK = 0xFFFFFFFF;

	/**
	 * Null until initialize runs; startSurveyActivity uses the moduleInitialized check so it is
	 * not touched earlier.
	 */
	private SurveyMonkey mSurveyMonkey;
	/**
	 * Hash of the survey last launched; it is reported on success and stored under "hash" in error
	 * extras.
	 */
	private String mSurveyHash;
	private long start_time;
	/**
	 * True from a launch until the matching result arrives; while it is true, new launches return
	 * silently.
	 */
	private boolean isExcuting;
	private boolean moduleInitialized = false;

	private ObterexSurveyHelper() {

	}

	public static ObterexSurveyHelper getInstance() {
		return instance;
	}

	/*
	 * SurveyMonkey error codes
	 * */
	private static final int ERROR_CODE_TOKEN = 1;
	private static final int ERROR_CODE_BAD_CONNECTION = 2;
	private static final int ERROR_CODE_RESPONSE_PARSE_FAILED = 3;
	private static final int ERROR_CODE_COLLECTOR_CLOSED = 4;
	private static final int ERROR_CODE_RETRIEVING_RESPONSE = 5;
	private static final int ERROR_CODE_SURVEY_DELETED = 6;
	private static final int ERROR_CODE_RESPONSE_LIMIT_HIT = 7;
	private static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;
	private static final int ERROR_CODE_NONEXISTENT_LINK = 9;
	private static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 10;


	public interface OnSurveyFinishedListener extends Proguard {
		void OnSurveySubmitSuccess(String surveyHash);
		void OnSurveySubmitFail(ObterexError error);
	}

	/**
	 * The listener is static, so one is shared across the class. A new registration replaces the
	 * old one, and null turns callbacks off, leaving only the logs.
	 */
	public void registerSurveyFinishedListener(OnSurveyFinishedListener listener) {
		ObterexSurveyHelper.surveyFinishedListener = listener;
	}

	private static OnSurveyFinishedListener surveyFinishedListener = null;

	public OnSurveyFinishedListener getSurveyFinishedListener() {
		return surveyFinishedListener;
	}

	@Override
	public void initialize(JSONObject params) throws Exception {
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());
		// Calling again replaces the client; params are not read.
		mSurveyMonkey = new SurveyMonkey();
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("obterex survey init!").build());
    	moduleInitialized = true;
	}

	@Override
	public boolean isUserLoginRequired() {
		return false;
	}

	/**
	 * Customer finished filling out the survey.
	 *
	 * @param requestCode only {@link #SM_REQUEST_CODE} is handled
	 * @param resultCode  {@link Activity#RESULT_OK} if everything went ok,
	 *                    otherwise there is an error, which you can find inside data Intent
	 * @param data        {@link Intent} with inside information of internal error
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored here.
		if(requestCode == SM_REQUEST_CODE){
			//===================时间测试
			mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("onActivityResult").eTag("survey-load-finished").logs("duration time: "+(System.currentTimeMillis()-start_time)).build());
			OnSurveyFinishedListener listener = getSurveyFinishedListener();
			// Cleared before any callback so a listener may start another survey from inside it.
			isExcuting = false;
			// A missing Intent is reported as SurveyMonkeyDataException even when resultCode is
			// RESULT_OK.
			if (data != null) {
				if(resultCode == RESULT_OK) {
					notifySurveySuccessful(listener, mSurveyHash);
				}else {
					SMError errorFromSM = (SMError) data.getSerializableExtra(SM_ERROR);
					notifySurveryError(listener, errorFromSM);
				}
			}else{
				dispatchError(listener, ObterexError.SurveyMonkeyDataException, null);
			}
		}
	}

	private void notifySurveySuccessful(OnSurveyFinishedListener listener, String surveyHash){
		if (listener != null) {
			listener.OnSurveySubmitSuccess(surveyHash);
		}
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("submit successful:%s",mSurveyHash)).build());
	}

	private void notifySurveryError(OnSurveyFinishedListener listener, SMError error){
		// Codes 1 to 10 each map to one ObterexError; any other code matches no case, so the
		// listener gets no callback.
		switch (error.errorCode){
			case ERROR_CODE_TOKEN:
				dispatchError(listener, ObterexError.SurveyMonkeyToken, error);
				break;
			case ERROR_CODE_BAD_CONNECTION:
				dispatchError(listener, ObterexError.SurveyMonkeyBadConnection, error);
				break;
			case ERROR_CODE_RESPONSE_PARSE_FAILED:
				dispatchError(listener, ObterexError.SurveyMonkeyResponseParseFailed, error);
				break;
			case ERROR_CODE_COLLECTOR_CLOSED:
				dispatchError(listener, ObterexError.SurveyMonkeyCollectorClosed, error);
				break;
			case ERROR_CODE_RETRIEVING_RESPONSE:
				dispatchError(listener, ObterexError.SurveyMonkeyRetrievingResponse, error);
				break;
			case ERROR_CODE_SURVEY_DELETED:
				dispatchError(listener, ObterexError.SurveyMonkeySurveyDeleted, error);
				break;
			case ERROR_CODE_RESPONSE_LIMIT_HIT:
				dispatchError(listener, ObterexError.SurveyMonkeyResponseLimitHit, error);
				break;
			case ERROR_CODE_RESPONDENT_EXITED_SURVEY:
				dispatchError(listener, ObterexError.SurveyMonkeyRespondentExitedSurvey, error);
				break;
			case ERROR_CODE_NONEXISTENT_LINK:
				dispatchError(listener, ObterexError.SurveyMonkeyNonExistentLink, error);
				break;
			case ERROR_CODE_INTERNAL_SERVER_ERROR:
				dispatchError(listener, ObterexError.SurveyMonkeyInternalServerError, error);
				break;
		}
	}

	private void dispatchError(OnSurveyFinishedListener listener, ObterexError obterexError, SMError smError){
		// With an SMError the extra holds domain, description and hash; with null, as for a
		// missing Intent, it holds only hash. The resulting string replaces any extra already set
		// on the error object.
		JSONObject extra = new JSONObject();
		try {
			if (smError != null) {
				extra.put("domain", smError.getDomain());
				extra.put("description", smError.getDescription());
			}
			extra.put("hash", mSurveyHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		obterexError.setExtra(extra.toString());
		if (listener != null) {
			listener.OnSurveySubmitFail(obterexError);
		}
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("error code:" + obterexError.getErrCode() + ",error body：" + obterexError.toJsonString()).build());
	}

	/**
	 * @param surveyHash 一个surveyHash对应一个问卷
	 * @param params 配置参数
	 */
	public void startSurveyActivity(Activity activity, String surveyHash, JSONObject... params) {
		// The checks run in this order: an uninitialized module logs and returns, a pending survey
		// returns silently, and an empty hash fails at once with SurveyMonkeyUnknown without
		// setting an extra.
		if(!moduleInitialized){
			mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("[Obterex error]: survey module isn`t inited")).build());
			return;
		}
		if(isExcuting){
			return;
		}
		if (TextUtils.isEmpty(surveyHash)) {
			OnSurveyFinishedListener listener = getSurveyFinishedListener();
			if (listener != null) {
				listener.OnSurveySubmitFail(ObterexError.SurveyMonkeyUnknown);
			}
			return;
		}
		// Stored before launch so the result handlers can report which survey it was.
		mSurveyHash = surveyHash;
		 mSurveyMonkey.startSMFeedbackActivityForResult(activity, SM_REQUEST_CODE, surveyHash, params);
		// Set only after the launch call, so an exception from that call leaves the helper free
		// for another attempt.
		isExcuting = true;
		start_time = System.currentTimeMillis();
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("invoke survey hash:%s,pass param:%s", surveyHash, params!=null?params.toString():null)).build());
	}
}
