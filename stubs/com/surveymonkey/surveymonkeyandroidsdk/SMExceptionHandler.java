package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

/** Stand-in for the SurveyMonkey Android SDK (survey service; not rebuilt here): see loaders/SdkTokenLoader. */
public interface SMExceptionHandler {
    void handleError(SMError error);
}
