/*
 * Carries an SDK error either as a wrapped CGError or as a numeric uniCode with a message, plus
 * optional cause and context text, and renders it as JSON or as text. Error enums such as
 * CGAppUpdateErrors build it through createError(IErrorCode), which copies the code and message,
 * and then add a cause.
 */
package com.caltanix.sdk.error;

import common.strings.StringTable;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import payment.VerifyInfoImpl;

public class CGSDKError implements Proguard {
    public VerifyInfoImpl paymentErrorInfo;
    /**
     * When set, its own JSON is the base object in toJsonString, and the uni fields are added next
     * to its keys.
     */
    public CGError cgError;
    public int uniCode;
    public String uniMsg;
    public String uniCause;
    public String uniContext;

    public CGSDKError(){
    }

    public CGSDKError(int code, String msg) {
        this.uniCode = code;
        this.uniMsg = msg;
    }

    public CGSDKError(int code, String msg, VerifyInfoImpl data) {
        this.uniCode = code;
        this.uniMsg = msg;
    }

    public CGSDKError(CGError cgError) {
        this.cgError = cgError;
    }

    /**
     * Reads getCode and getMessage once; the fields are plain copies, so setting them later does
     * not touch the enum.
     */
    public CGSDKError(IErrorCode errorCode){
        this.uniCode = errorCode.getCode();
        this.uniMsg = errorCode.getMessage();
    }

    public static CGSDKError createError(int code, String msg) {
        return new CGSDKError(code, msg);
    }

    public static CGSDKError createError(int code, String msg, VerifyInfoImpl data) {
        return new CGSDKError(code, msg, data);
    }

    public static CGSDKError createError(CGError cgError) {
        return new CGSDKError(cgError);
    }

    public static CGSDKError createError(IErrorCode errorCode){
        return new CGSDKError(errorCode);
    }

    public CGError getCgError() {
        return cgError;
    }

    public VerifyInfoImpl getPaymentErrorInfo() {
        return null;
    }

    public String getUniCause() {
        return uniCause;
    }

    public int getUniCode() {
        return uniCode;
    }

    public String getUniContext() {
        return uniContext;
    }

    public String getUniMsg() {
        return uniMsg;
    }

    public void setCgError(CGError cgError) {
        this.cgError = cgError;
    }

    public void setPaymentErrorInfo(VerifyInfoImpl paymentErrorInfo) {
    }

    public void setUniCause(String uniCause) {
        this.uniCause = uniCause;
    }

    public void setUniCode(int uniCode) {
        this.uniCode = uniCode;
    }

    public void setUniContext(String uniContext) {
        this.uniContext = uniContext;
    }

    public void setUniMsg(String uniMsg) {
        this.uniMsg = uniMsg;
    }

    /**
     * Builds the object in steps: a base from cgError or errorCode 0, then uniCode and uniMsg
     * every time, and uniContext and uniCause only when non-empty.
     */
    public String toJsonString(){

        JsonObject jo = new JsonObject();
        try{
            // If cgError's JSON fails to parse or is not an object, the error is logged and jo
            // stays the empty object with no errorCode, so the result still holds the uni fields.
            if(this.cgError != null){
                jo = JsonParser.parseString(cgError.toJsonString()).getAsJsonObject();
            } else {
                jo.addProperty("errorCode", 0);
            }
        }catch (Exception e){
            Log.e("CGSDKError",  "CGSDKError.toJsonString: " + e.getMessage());
        }

        // E.g. no cgError, uniCode 201230021 and cause "bad" give errorCode 0, uniCode 201230021,
        // uniMsg "Invalid update argument" and uniCause "bad".
        jo.addProperty("uniCode", this.uniCode);
        jo.addProperty("uniMsg", this.uniMsg);
        if(!TextUtils.isEmpty(this.uniContext))
            jo.addProperty("uniContext", this.uniContext);

        if(!TextUtils.isEmpty(this.uniCause))
            jo.addProperty("uniCause", this.uniCause);

        return jo.toString();
    }

    @Override
    public String toString() {
        return "CGSDKError{" +
                "cgError=" + cgError +
                ", uniCode=" + uniCode +
                ", uniMsg='" + uniMsg + '\'' +
                StringTable.get(704) + uniContext + '\'' +
                ", uniCause='" + uniCause + '\'' +
                ", paymentErrorInfo=" + null +
                '}';
    }
}
