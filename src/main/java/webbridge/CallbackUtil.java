/*
 * Turns SDK outcomes into JSON replies for a web page bridge: each public method fills a
 * BaseResponse, serializes it with one shared Gson, logs it and hands it to sendToJs. Failures
 * carry success "0" and a CGSWebError; successes carry "1" and a result object.
 */
package webbridge;

import app.strings.StringTable;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebErrorSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import logging.Logger2;
import jsbridge.BridgeResponder;

public class CallbackUtil {
    /**
     * The registered serializer controls how the error field of BaseResponse is written, and the
     * instance is shared by all methods.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(CGSWebError.class, new CGSWebErrorSerializer()).create();

    // Hands the JSON response to the web page; only logs when there is no callback to receive it
    private static void sendToJs(BridgeResponder callBack, String res) {
        if (callBack == null) {
            Logger2.log("CallbackUtil", "callback", "CallBackFunction is null, msg:" + res);
            return;
        }
        callBack.respond(res);
    }

    public static void callbackCgError(BridgeResponder callBack, CGError error) {
        // A null error still produces a reply, as an invalid-params error, so the callback still
        // receives a failure response.
        if (error == null) {
            callbackError(callBack, createInvalidParamsError("CGError is null"));
            return;
        }
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.success = "0";
        baseResponse.error = CGSWebError.createCGSWBError(error.getErrCode(), error.getExtra());

        String message = gson.toJson(baseResponse);
        // Converting to CGSDKError lets the logger receive the same error type that callbackError
        // passes.
        CGSDKError err = CGSDKError.createError(error);
        Logger2.logError("CallbackUtil", StringTable.get(1008), "error:" + message, err);
        sendToJs(callBack, message);
    }

    public static void callbackError(BridgeResponder callBack, CGSDKError error) {
        if (error == null) {
            // Substituting an invalid-params error keeps the getUniCode and getUniMsg calls below
            // from dereferencing null.
            error = createInvalidParamsError("CGSDKError is null");
        }
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.success = "0";
        baseResponse.error = CGSWebError.createCGSWBError(error.getUniCode(), error.getUniMsg());

        String message = gson.toJson(baseResponse);
        Logger2.logError("CallbackUtil", "callbackError", "error:" + message, error);
        sendToJs(callBack, message);
    }

    public static void callbackSuccess(BridgeResponder callBack, JsonObject result) {

        BaseResponse baseResponse = new BaseResponse();
        baseResponse.success = "1";
        // Gson skips null fields by default, so an empty object keeps a result field in the reply.
        baseResponse.result = result == null ? new JsonObject() : result;

        String message = gson.toJson(baseResponse);
        Logger2.log("CallbackUtil", "callbackSuccess", "res:" + message);
        sendToJs(callBack, message);
    }

    private static CGSDKError createInvalidParamsError(String msg) {
        CGSDKError err = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
        err.setUniContext(msg);
        return err;
    }
}
