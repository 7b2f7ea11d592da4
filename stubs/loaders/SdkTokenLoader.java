package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey Android SDK's token loader (the SDK's loaders package; the survey
 * service is not rebuilt here). When a respondent submits, the survey page goes to its token page
 * (/r/embed/sdk_token?sm=COLLECTOR&respondent=ID); the service answers that page with the
 * respondent token and the API key the SDK uses next. Here the answer is made from the page's
 * address: respondent_token "COLLECTOR.ID", mashery_api_key "sdk-COLLECTOR". A page without them
 * is a token error, handed to the handler.
 */
public class SdkTokenLoader extends AsyncTaskLoader<JSONObject> {

    private final String url;
    private final SMExceptionHandler handler;

    public SdkTokenLoader(Context context, String url, SMExceptionHandler handler) {
        super(context);
        this.url = url;
        this.handler = handler;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public JSONObject loadInBackground() {
        Uri page = Uri.parse(url);
        String collector = page.getQueryParameter("sm");
        String respondent = page.getQueryParameter("respondent");
        if (TextUtils.isEmpty(collector) || TextUtils.isEmpty(respondent)) {
            handler.handleError(SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_TOKEN, null));
            return null;
        }
        try {
            return new JSONObject()
                    .put("respondent_token", collector + "." + respondent)
                    .put("mashery_api_key", "sdk-" + collector);
        } catch (Exception e) {
            handler.handleError(SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RESPONSE_PARSE_FAILED, e));
            return null;
        }
    }
}
