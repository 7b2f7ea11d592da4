package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * Account operations keyed by CGAccountType and a string map of auth parameters. Every method
 * returns void, so results must come back by other means, such as the CGCallback, listener or
 * TokenCallBack parameters some methods take.
 */
public interface IPeresenter {

    /**
     * 根据 authType authParams 进行登录
     *
     * @param cgAccountType cgAccountType
     * @param authParams    authParams
     */
    void login(CGAccountType cgAccountType, Map<String, String> authParams);

    /**
     * 根据 authType authParams 进行token认证
     *
     * @param cgAccountType cgAccountType
     * @param authParams    authParams
     */
    void authenticate(CGAccountType cgAccountType, Map<String, String> authParams);
    
    /**
     * 根据 authType authParams 进行token绑定(传入参数带token)
     *
     * @param cgAccountType cgAccountType
     * @param authParams    authParams
     */
    void bind(CGAccountType cgAccountType, Map<String, String> authParams);

    /**
     * 根据 authType authParams 先进行token认证，若认证失败则进行token登录
     *
     * @param cgAccountType cgAccountType
     * @param authParams authParams
     */
    void tryLogin(CGAccountType cgAccountType, Map<String, String> authParams);


    /**
     * 重置密码
     * 
     * @param oldParams oldParams
     * @param newParams newParams
     */
    void changePassword(String oldParams, String newParams);

    /**
     * 根据 authType 拉起 sdk登录方式
     *
     * @param cgAccountType cgAccountType
     */
    void tryBindElseLogin(CGAccountType cgAccountType);

    /**
     * 可选调用引导方法，根据 authTypes 引导用户绑定或者登录
     *
     * @param cgAccountType cgAccountType
     */
    void bindOrLoginWithConfirm(CGAccountType cgAccountType);

    /**
     * 发送手机验证码
     *
     * @param phoneNumber 手机号
     * @param regionCode  手机区号
     */
    void sendSmsCodeOnListener(final String phoneNumber, final String regionCode, final String scene, final CGAccount.SendSmsCodeListener listener);

    /**
     * CGAccount 关闭
     */
    void deActive();

    /**
     * 更新social数据
     * @param userinfoJson userinfoJson
     */
    void socialUserInfoUpdate(JSONObject userinfoJson);

    /**
     * reLogin social 数据
     */
    void socialReLogin();

    /**
     * 绑定Google PGS头像
     */
    void bindPGS();

    /**
     * 检测游客信息是否存在PFId
     */
    void checkSocialwithFpid(String pfId, CGCallback cb);

    /**
     * 绑定/下通过社媒登录返回的头像信息回传到传奇
     */
    void bindSocialInfo(boolean showGuide);

    /**
     * Needs both the MobileLoginBean and an access token. The outcome reaches the caller only
     * through tokenCallBack, since nothing is returned.
     */
    void getTokenMobile(MobileLoginBean mobileLoginBean, String accessToken, TokenCallBack tokenCallBack);

    /**
     * Splits the result into two paths: success carries the token as a String, failure carries a
     * CGError instead.
     */
    interface TokenCallBack {
        void onTokenCallBackSuccess(String token);

        void onTokenCallBackError(CGError error);
    }
}
