/*
 * Converts passport account-info JSON into a CGAccountInfo and writes it back out as a JSON
 * string. parseAccountInfo reads identity fields, social bindings, a removal record and compliance
 * flags, and creates empty DeleteInfo and Compliance holders when those sections are missing.
 * toJsonString writes only non-null fields, with the removal record built by getDeleteObject. The
 * output shape differs from the input: social entries become flat {type, nick_name} objects and
 * the removal record sits under "delete_info", so parseAccountInfo cannot read toJsonString output
 * back in full. The nested types are plain value holders with getters and setters.
 */
package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAccountInfo implements Proguard {
    private String fpid;
    private String email;
    private String mobile;
    private List<SocialDetail> socialDetail;
    private CGAccountInfo.DeleteInfo deleteInfo;
    private Compliance compliance;

    public CGAccountInfo() {
    }

    /**
     * Returns an empty object when deleteInfo is null. Otherwise code is always written, and
     * codeGeneral is converted back to an int via statusToInt. After a parse, missing time keys
     * hold "" rather than null, so they are still written as empty strings.
     */
    private JsonObject getDeleteObject() {
        // delete info
        JsonObject deleteObj = new JsonObject();
        if (this.deleteInfo == null) {
            return deleteObj;
        }

        deleteObj.addProperty("code", this.deleteInfo.getCode());

        if (this.deleteInfo.getCodeGeneral() != null)
            deleteObj.addProperty("code_general", CGAccountRemoveGeneralStatus.statusToInt(this.deleteInfo.getCodeGeneral()));

        if (this.deleteInfo.getDelayTime() != null)
            deleteObj.addProperty("delay_time", this.deleteInfo.getDelayTime());

        if (this.deleteInfo.getSurplusTime() != null)
            deleteObj.addProperty("surplus_time", this.deleteInfo.getSurplusTime());

        if (this.deleteInfo.getApplicationTime() != null)
            deleteObj.addProperty("application_time", this.deleteInfo.getApplicationTime());

        if (this.deleteInfo.getDeleteTime() != null)
            deleteObj.addProperty("delete_time", this.deleteInfo.getDeleteTime());

        return deleteObj;
    }

    /**
     * A null input gives null; otherwise an object is always returned. An exception, for example a
     * null element in social_detail whose keys() call then fails, is logged as a rum error. The
     * partly filled object is still returned, with every field set after the failing point left
     * null.
     */
    public static CGAccountInfo parseAccountInfo(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        CGAccountInfo ret = new CGAccountInfo();

        try {
            // optString returns "" for missing keys, so these three fields are never null after
            // parsing.
            ret.setFpid(jsonObject.optString("fpid"));
            ret.setEmail(jsonObject.optString("email"));
            ret.setMobile(jsonObject.optString("mobile"));

            JSONArray socialDetailArray = jsonObject.optJSONArray("social_detail");
            List<SocialDetail> list = new ArrayList<>();

            if (socialDetailArray != null) {
                for (int i = 0; i < socialDetailArray.length(); ++i) {
                    JSONObject array = socialDetailArray.optJSONObject(i);
                    // Each entry is expected to be a single-key object whose key names the account
                    // type. For example, {"mobile":{"nick_name":"A","social_id":"123"}} gives the
                    // mobile type and nick name "A". Only the first key is read.
                    String type = array.keys().next();
                    JSONObject cur = array.optJSONObject(type);

                    SocialDetail curObj = new SocialDetail();
                    // A non-object value under the key still adds a SocialDetail with null type
                    // and nick name, so list positions stay aligned with the array.
                    if (cur != null) {
                        curObj.setType(CGAccountType.fromString(type));
                        curObj.setNickName(cur.optString("nick_name"));

                        // A mobile binding's social_id replaces the top-level mobile read above.
                        if ("mobile".equals(type)) {
                            ret.setMobile(cur.optString("social_id"));
                        }
                    }

                    list.add(curObj);
                }
            }

            ret.setSocialDetail(list);

            // remove_user_global is preferred; remove_user is only consulted when the global
            // section is absent or not an object.
            JSONObject deleteObj = jsonObject.optJSONObject("remove_user_global");
            if (deleteObj == null) {
                deleteObj = jsonObject.optJSONObject("remove_user");
            }

            // DeleteInfo is always set. Without a removal section, code stays 0 and the text
            // fields stay null. A section that lacks code yields -99, and missing times yield "".
            DeleteInfo deleteInfo = new DeleteInfo();

            if (deleteObj != null) {
                deleteInfo.setCode(deleteObj.optInt("code", -99));
                deleteInfo.setCodeGeneral(CGAccountRemoveGeneralStatus.getStatusFromInt(deleteObj.optInt("code_general", -99)));
                deleteInfo.setDelayTime(deleteObj.optString("delay_time"));
                deleteInfo.setSurplusTime(deleteObj.optString("surplus_time"));
                deleteInfo.setApplicationTime(deleteObj.optString("application_time"));
                deleteInfo.setDeleteTime(deleteObj.optString("delete_time"));
            }

            ret.setDeleteInfo(deleteInfo);

            JSONObject compliance = jsonObject.optJSONObject("compliance");
            // Compliance is always set, and any missing flag reads as 0.
            Compliance compliance1 = new Compliance();

            if (compliance != null) {
                compliance1.setAdult(compliance.optInt("adult_status"));
                compliance1.setAgePhase(compliance.optInt("age_phase"));
                compliance1.setConsentStatus(compliance.optInt("consent_status"));
                compliance1.setAaStatus(compliance.optInt("aa_status", 0));
            }

            ret.setCompliance(compliance1);
        } catch (Exception ex) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountInfo", CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .methodName("getAccountInfo")
                    .logLevel(CGLog.LogLevel.e)
                    .logs("getAccountInfo Exception:" + ex.getMessage()).build());
        }

        return ret;
    }

    public Compliance getCompliance() {
        return compliance;
    }

    public DeleteInfo getDeleteInfo() {
        return deleteInfo;
    }

    public String getEmail() {
        return email;
    }

    public String getFpid() {
        return fpid;
    }

    public String getMobile() {
        return mobile;
    }

    public List<SocialDetail> getSocialDetail() {
        return socialDetail;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    public void setDeleteInfo(DeleteInfo deleteInfo) {
        this.deleteInfo = deleteInfo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setSocialDetail(List<SocialDetail> socialDetail) {
        this.socialDetail = socialDetail;
    }

    /**
     * Writes only non-null fields and skips null social entries. Account types are turned back
     * into strings via fromAccountType.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();

        if (this.fpid != null) {
            json.addProperty("fpid", this.fpid);
        }

        if (this.email != null) {
            json.addProperty("email", this.email);
        }

        if (this.mobile != null) {
            json.addProperty("mobile", this.mobile);
        }

        if (this.socialDetail != null) {
            JsonArray array = new JsonArray();
            for(CGAccountInfo.SocialDetail socialDetail : this.socialDetail) {
                if (socialDetail != null) {
                    JsonObject obj = new JsonObject();

                    if(socialDetail.getType() != null){
                        obj.addProperty("type", CGAccountType.fromAccountType(socialDetail.getType()));
                    }

                    if(socialDetail.getNickName() != null){
                        obj.addProperty("nick_name", socialDetail.getNickName());
                    }

                    array.add(obj);
                }
            }

            json.add("social_detail",array);
        }

        if (this.deleteInfo != null) {
            json.add("delete_info", getDeleteObject());
        }


        // All four flags are written whenever compliance exists, so a 0 here looks the same as a
        // flag that was absent in the parsed input.
        if (this.compliance != null) {
            JsonObject obj = new JsonObject();
            obj.addProperty("adult_status", this.compliance.getAdult());
            obj.addProperty("age_phase", this.compliance.getAgePhase());
            obj.addProperty("consent_status", this.compliance.getConsentStatus());
            obj.addProperty("aa_status", this.compliance.getAaStatus());

            json.add("compliance", obj);
        }

        return json.toString();
    }

    public static class SocialDetail {
        private CGAccountType type;
        private String nickName;

        public SocialDetail() {
        }

        public String getNickName() {
            return this.nickName;
        }

        public CGAccountType getType() {
            return this.type;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setType(CGAccountType type) {
            this.type = type;
        }
    }

    /**
     * Time values are kept as the raw strings the server sent; nothing here parses them.
     */
    public static class DeleteInfo {
        private int code;
        private CGAccountRemoveGeneralStatus codeGeneral;
        private String delayTime;
        private String surplusTime;
        private String applicationTime;
        private String deleteTime;

        public DeleteInfo() {
        }

        public String getApplicationTime() {
            return this.applicationTime;
        }

        public int getCode() {
            return this.code;
        }

        public CGAccountRemoveGeneralStatus getCodeGeneral() {
            return this.codeGeneral;
        }

        public String getDelayTime() {
            return this.delayTime;
        }

        public String getDeleteTime() {
            return this.deleteTime;
        }

        public String getSurplusTime() {
            return this.surplusTime;
        }

        public void setApplicationTime(String applicationTime) {
            this.applicationTime = applicationTime;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setCodeGeneral(CGAccountRemoveGeneralStatus codeGeneral) {
            this.codeGeneral = codeGeneral;
        }

        public void setDelayTime(String delayTime) {
            this.delayTime = delayTime;
        }

        public void setDeleteTime(String deleteTime) {
            this.deleteTime = deleteTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }
    }

    public static class Compliance {
        private int adult;
        private int agePhase;
        private int consentStatus;
        private int aaStatus;

        public Compliance() {
        }

        public int getAaStatus() {
            return aaStatus;
        }

        public int getAdult() {
            return this.adult;
        }

        public int getAgePhase() {
            return this.agePhase;
        }

        public int getConsentStatus() {
            return this.consentStatus;
        }

        public void setAaStatus(int aaStatus) {
            this.aaStatus = aaStatus;
        }

        public void setAdult(int adult) {
            this.adult = adult;
        }

        public void setAgePhase(int agePhase) {
            this.agePhase = agePhase;
        }

        public void setConsentStatus(int consentStatus) {
            this.consentStatus = consentStatus;
        }
    }
}
