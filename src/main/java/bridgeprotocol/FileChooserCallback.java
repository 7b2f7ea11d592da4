package bridgeprotocol;

import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonElement;

/** The answer of the file picker the page opened: the chosen file, or why there is none. */
public interface FileChooserCallback {
    void onSuccess(JsonElement result);

    void onFailure(CGSWebError error);
}
