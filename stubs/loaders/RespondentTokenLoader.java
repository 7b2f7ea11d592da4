package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey Android SDK's respondent loader (the SDK's loaders package; the
 * survey service is not rebuilt here): the service's answer for a respondent token, the completed
 * response under "data". A token not made by SdkTokenLoader for this key ("COLLECTOR.ID" with key
 * "sdk-COLLECTOR") is an error retrieving the response.
 */
public class RespondentTokenLoader extends AsyncTaskLoader<JSONObject> {

    private final String respondentToken;
    private final String apiKey;
    private final SMExceptionHandler handler;

    public RespondentTokenLoader(Context context, String respondentToken, String apiKey, SMExceptionHandler handler) {
        super(context);
        this.respondentToken = respondentToken;
        this.apiKey = apiKey;
        this.handler = handler;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public JSONObject loadInBackground() {
        int dot = respondentToken == null ? -1 : respondentToken.indexOf('.');
        if (dot < 0 || !("sdk-" + respondentToken.substring(0, dot)).equals(apiKey)) {
            handler.handleError(SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RETRIEVING_RESPONSE, null));
            return null;
        }
        try {
            JSONObject data = new JSONObject()
                    .put("collector_hash", respondentToken.substring(0, dot))
                    .put("respondent_id", respondentToken.substring(dot + 1))
                    .put("response_status", "completed");
            return new JSONObject().put("data", data);
        } catch (Exception e) {
            handler.handleError(SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RESPONSE_PARSE_FAILED, e));
            return null;
        }
    }
}
