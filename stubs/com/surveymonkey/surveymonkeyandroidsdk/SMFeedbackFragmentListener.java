package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/** Stand-in for the SurveyMonkey Android SDK (survey service; not rebuilt here): see loaders/SdkTokenLoader. */
public interface SMFeedbackFragmentListener {
    void onFetchRespondentSuccess(JSONObject surveyResponse);

    void onFetchRespondentFailure(SMError error);
}
