/*
 * Lists the error codes the web bridge reports, each with a Chinese description, with JSON output
 * through toJsonString and JSON input through toJson. Both factory methods return the
 * CGSWBErrorNone constant itself after overwriting its code and desc, so that constant carries the
 * last values set.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public enum CGSWebError {
    //0 无错误 非错误
    CGSWBErrorNone(0,"无错误"),

    CGSWBErrorParamFormatInvalid(5000,"参数格式错误"),
    CGSWBErrorParamMissing(5001,"缺少参数"),
    CGSWBErrorOpenAppOrURLFailed(5002,"打开APP或者浏览器失败"),
    CGSWBErrorNativeMethodNotImplemented(5003,"Native 功能未实现"),

    // 存储
    CGSWBErrorSaveDataFailed(5004,"存储数据失败"),
    CGSWBErrorDeleteDataFailed(5005,"删除数据失败"),

    CGSWBErrorSelectAlbumImageFailed(5006,"选择相册图片发生错误"),
    CGSWBErrorCancelSelectAlbumImage(5007,"用户放弃选择图片"),

    CGSWBErrorSaveImageToAlbumFailed(5008,"存储图片到相册失败"),
    CGSWBErrorFileNotExist(5009,"文件不存在"),
    CGSWBErrorReadFileFailed(5010,"读取文件失败"),
    CGSWBErrorURLStringInvalid(5011,"url 字符串无效"),
    CGSWBErrorDeleteFileFailed(5012,"删除文件失败"),
    CGSWBErrorNetWorkFailed(5013,"网络错误"),
    CGSWBErrorGetDataFailed(5014,"读取数据失败"),
    CGSWBErrorInvalidParam(5015,"选择文件出错"),

    CGSWBErrorChooseFileFailed(5016,"选择文件出错"),
    CGSWBErrorChooseFileCancelFailed(5017,"用户取消选择文件"),
    CGSWBErrorUploadFileFailed(5018,"上传文件失败"),
    CGSWBErrorChooseFileOverSizeFailed(5019,"选择文件超出大小限制");




    /**
     * No constant sets this, so it stays empty unless setDomain is called; toJsonString does not
     * write it.
     */
    String domain = "";
    int code;
    String desc;

    CGSWebError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static CGSWebError createCGSWBError(int code, String desc) {
        CGSWebError error = CGSWBErrorNone;
        error.setCode(code);
        error.setDesc(desc);
        return error;
    }

    /**
     * Reads the code and desc members of a JSON object; a non-object element, a missing member or
     * a wrong type is caught and printed, and the method returns null.
     */
    public static CGSWebError toJson(JsonElement jsonObject) {
        CGSWebError error =  null;
        try {
            JsonObject obj = jsonObject.getAsJsonObject();
            error = CGSWebError.createCGSWBError(obj.get("code").getAsInt(),obj.get("desc").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getDomain() {
        return domain;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Produces an object with only code and desc, for example code 5001 for
     * CGSWBErrorParamMissing; domain is left out.
     */
    public String toJsonString() {
        JsonObject obj = new JsonObject();
        obj.addProperty("code",code);
        obj.addProperty("desc",desc);
        return obj.toString();
    }
}
