/*
 * Defines the SDK's error values and renders them for callers. Each instance pairs a fixed numeric
 * code with an optional extra text and payment detail, and turns the code into a localized message
 * only when asked. The named constants are created once at class load, while fromCode and
 * createUnKnowError make fresh objects. A message lookup runs through getLocalizedErrorMsg into
 * readMessage, which turns the code into a resource name and falls back to the 9999 message.
 * toJsonString repeats that lookup on each call, so its text depends on the context active at that
 * moment.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The SDK's error: a code, an optional extra text, and for CD-key exchanges the key and cargo it
 * failed for. The named errors are shared instances: setExtra and setPaymentError change the shared
 * object (callers rely on that), while fromCode and createUnKnowError build new ones.
 *
 * <p>Each code has a message in the string resource "fp__error_" + the code in four digits
 * ("fp__error_0" for 0). A code without a resource gets the message of 9999. Codes that servers
 * send (for example passport errors) come in through createUnKnowError or fromCode and keep their
 * own number. A few named errors share a code where they mean the same thing.
 */
public class CGError implements Proguard {

    /**
     * This code's message stands in for any code without its own resource. The fallback stops
     * here, so if the 9999 resource is missing or empty, the message is null or empty.
     */
    private static final int INTERNAL_ERROR_CODE = 9999;
    /**
     * readMessage appends the padded code to this prefix: 1101 gives fp__error_1101 and 42 gives
     * fp__error_0042.
     */
    private static final String RESOURCE_PREFIX = "fp__error_";

    // 0: no specific cause
    public static final CGError ErrorUnspecific = new CGError(0);
    /**
     * This has the same code as ErrorUnspecific but is a separate object. There is no equals
     * override, so the two differ by identity while getErrCode returns 0 for both.
     */
    public static final CGError SurveyMonkeyUnknown = new CGError(0);

    // 01xx: config server
    public static final CGError FailedToConnectToConfigServer = new CGError(100);
    public static final CGError FailedToParseConfig = new CGError(101);
    public static final CGError InvalidConfigRequestData = new CGError(102);
    public static final CGError ProConfigEmptyError = new CGError(103);
    public static final CGError ProConfigWrongEnviroment = new CGError(104);

    // 11xx: account (passport) and social sign-in
    public static final CGError UserNotLoggedIn = new CGError(1101);
    public static final CGError UserAlreadyLoggedIn = new CGError(1102);
    public static final CGError LoginFailed = new CGError(1103);
    public static final CGError WrongLoginParams = new CGError(1104);
    public static final CGError UnknownAccountType = new CGError(1105);
    public static final CGError FailedToConnectToAccountServer = new CGError(1106);
    public static final CGError FailedToParseAccountResponse = new CGError(1107);
    public static final CGError InvalidPlatformToken = new CGError(1108);
    public static final CGError FailedToBindWithSocialID = new CGError(1109);
    public static final CGError AccountBoundToOther = new CGError(1110);
    public static final CGError FacebookAccountBoundToOther = new CGError(1111);
    public static final CGError GoogleAccountBoundToOther = new CGError(1112);
    public static final CGError NaverAccountBoundToOther = new CGError(1113);
    public static final CGError TwitterAccountBoundToOther = new CGError(1114);
    public static final CGError GetSocialBindINfoError = new CGError(1115);
    public static final CGError EmailInvalid = new CGError(1116);
    /**
     * WrongEmail and EmailInvalid both carry 1116 and share its message. Each constant is its own
     * object, so setExtra on one leaves the other's extra unchanged.
     */
    public static final CGError WrongEmail = new CGError(1116);
    public static final CGError PasswordLength = new CGError(1117);
    public static final CGError FacebookSDKNotInited = new CGError(1118);
    public static final CGError FacebookNotLoggedIn = new CGError(1119);
    public static final CGError FacebookUserCanceledAction = new CGError(1120);
    public static final CGError FacebookException = new CGError(1121);
    public static final CGError FacebookAskNullPermissionNullError = new CGError(1122);
    public static final CGError FacebookNeedUserFriendsPermission = new CGError(1123);
    public static final CGError FacebookGetUserDataFailed = new CGError(1124);
    public static final CGError FacebookGetFriendsDataFailed = new CGError(1125);
    public static final CGError FacebookSendRequestError = new CGError(1126);
    public static final CGError FacebookGetPayloadFailed = new CGError(1127);
    public static final CGError FacebookAppUnInstallError = new CGError(1128);
    /**
     * This shares 1128 with FacebookAppUnInstallError, so handling that looks only at the code
     * cannot tell the two apart.
     */
    public static final CGError AppNotInStalled = new CGError(1128);
    public static final CGError CGErrorUploadImgFail = new CGError(1129);
    public static final CGError CGErrorUploadImgNotExists = new CGError(1130);
    public static final CGError CGErrorUploadImgTooBig = new CGError(1131);
    public static final CGError GoogleSignInModeUnInit = new CGError(1132);
    public static final CGError GoogleSignInUserCancel = new CGError(1133);
    public static final CGError IpStateLocked = new CGError(1150);

    // 12xx: SDK state and parameters
    public static final CGError SdkNotInstall = new CGError(1200);
    public static final CGError CGModuleNotInstall = new CGError(1201);
    public static final CGError CGMethodNotImplemented = new CGError(1202);
    public static final CGError CGFunctionExecuting = new CGError(1203);
    public static final CGError CGParamsError = new CGError(1204);
    /**
     * Like CGParamsError this carries 1204, and the pair below both carry 1205. Comparing aliases
     * with == gives false even though their codes and messages match.
     */
    public static final CGError ParamsError = new CGError(1204);
    public static final CGError CGParamsMissing = new CGError(1205);
    public static final CGError MissingRequiredParams = new CGError(1205);
    public static final CGError CGActivityIsNull = new CGError(1206);
    public static final CGError CGUnConfiguredFPCS = new CGError(1207);
    public static final CGError FileIsNotImage = new CGError(1208);

    // 21xx: payment, web shop, links
    public static final CGError InitGoogleIabFailed = new CGError(2100);
    public static final CGError InitCdKeyFailed = new CGError(2101);
    public static final CGError CdKeyIsEmptyFailed = new CGError(2102);
    public static final CGError CdKeyGameSendProductsFailed = new CGError(2103);
    public static final CGError OpenWebShopConfigError = new CGError(2104);
    public static final CGError OpenWebShopUrlIsNull = new CGError(2105);
    public static final CGError DynamicLinkBuildFail = new CGError(2106);
    public static final CGError OpenAppFailed = new CGError(2107);
    public static final CGError SurveyMonkeyInternalServerError = new CGError(2108);

    // 22xx: Google Play purchases
    public static final CGError InitGoogleIabFailedUnLogin = new CGError(2200);
    public static final CGError GoogleIabConnectionFailed = new CGError(2201);
    public static final CGError GoogleBillingProductListIsNullFormGame = new CGError(2202);
    public static final CGError GoogleBillingClientIsNull = new CGError(2203);
    public static final CGError GoogleBillingServiceTimeOut = new CGError(2204);
    public static final CGError GoogleServiceUnavailableToPurchase = new CGError(2205);
    public static final CGError GoogleBillingUnavailableOnDevice = new CGError(2206);
    public static final CGError GoogleBillingServiceDisConnect = new CGError(2207);
    public static final CGError GoogleIabUserCanceled = new CGError(2208);
    public static final CGError GoogleIabFailedToBuy = new CGError(2209);
    public static final CGError GoogleIabAlreadyOwned = new CGError(2210);
    public static final CGError GoogleIabItemUnavailable = new CGError(2211);
    public static final CGError UnsuccessfulPaymentUnLogin = new CGError(2212);
    public static final CGError UnsuccessfulPaymentCurrencyUnAvailable = new CGError(2213);
    public static final CGError GoogleBillingBuyingSKUNotInDetailList = new CGError(2214);
    public static final CGError GoogleBillingRequestSKUDetailListIsNull = new CGError(2215);
    public static final CGError FailedToConnectPaymentServer = new CGError(2216);
    public static final CGError UnsuccessfulPaymentResponsedata = new CGError(2217);
    public static final CGError GoogleBillingConsumeForInApp = new CGError(2218);
    public static final CGError GoogleBillingConsumeForSub = new CGError(2219);

    // 24xx-25xx: Google Play services and achievements
    public static final CGError DeviceUnSupportGoogleService = new CGError(2400);
    public static final CGError GoogleConnectionFailed = new CGError(2401);
    public static final CGError GoogleGetAccessTokenFailed = new CGError(2402);
    public static final CGError LoadAchievementDataFailed = new CGError(2403);
    public static final CGError OpenAchievementUIFailed = new CGError(2404);
    public static final CGError UnlockAchievementFailed = new CGError(2405);
    public static final CGError IncrementAchievementFailed = new CGError(2406);
    public static final CGError SetAchievementStepsFailed = new CGError(2500);
    public static final CGError RevealHiddenAchievementFailed = new CGError(2501);
    public static final CGError CGErrorUpdateFileFailed = new CGError(2502);

    // 26xx: minor privacy (age)
    public static final CGError InvalidAgeRuleInitialization = new CGError(2600);
    public static final CGError InvalidAgeRuleVersion = new CGError(2601);
    public static final CGError InvalidAgeTag = new CGError(2602);
    public static final CGError InvalidCountryCode = new CGError(2603);
    public static final CGError SetAgeTagAlreadySet = new CGError(2604);
    public static final CGError SetAgeTagFailed = new CGError(2605);
    public static final CGError SendParentsAuthEmailFailed = new CGError(2606);
    public static final CGError SendParentsAuthEmailNotAllowed = new CGError(2607);

    // 30xx: domain connectivity
    public static final CGError DomainConnectivityChecksFailed = new CGError(3000);
    public static final CGError SingleDomainConnectivityChecksFailed = new CGError(3001);
    public static final CGError AllDomainConnectivityChecksFailed = new CGError(3002);
    public static final CGError DomainConnectivityCheckIPFailed = new CGError(3003);

    // 31xx: advertising, then SurveyMonkey
    public static final CGError AdInitError = new CGError(3100);
    public static final CGError AdUnsupportedMediationType = new CGError(3101);
    public static final CGError AdUnsupportedAdType = new CGError(3102);
    public static final CGError AdmobIdNullError = new CGError(3103);
    /**
     * Three mediation-specific constants share 3103. A receiver that sees only the code or the
     * JSON, which carries code, message and extra, cannot tell which network's id was missing.
     */
    public static final CGError MaxIdNullError = new CGError(3103);
    public static final CGError MopubIdNullError = new CGError(3103);
    public static final CGError AdPreloadUnitIdEmpty = new CGError(3104);
    public static final CGError AdPreloadBufferSizeUnset = new CGError(3105);
    public static final CGError AdPreloadFailed = new CGError(3106);
    public static final CGError AdmobLoadingAdFail = new CGError(3107);
    /**
     * This shares 3107 with AdmobLoadingAdFail, and the two show-failure constants below share
     * 3109 in the same way.
     */
    public static final CGError MaxLoadingAdFail = new CGError(3107);
    public static final CGError AdShowBeforeAdLoaded = new CGError(3108);
    public static final CGError AdmobShowAdFail = new CGError(3109);
    public static final CGError MaxShowAdFail = new CGError(3109);
    public static final CGError AdmobShowAdFailNotLogin = new CGError(3110);
    public static final CGError SurveyMonkeyToken = new CGError(3111);
    public static final CGError SurveyMonkeyBadConnection = new CGError(3112);
    public static final CGError SurveyMonkeyResponseParseFailed = new CGError(3113);
    public static final CGError SurveyMonkeyCollectorClosed = new CGError(3114);
    public static final CGError SurveyMonkeyRetrievingResponse = new CGError(3115);
    public static final CGError SurveyMonkeySurveyDeleted = new CGError(3116);
    public static final CGError SurveyMonkeyResponseLimitHit = new CGError(3117);
    public static final CGError SurveyMonkeyRespondentExitedSurvey = new CGError(3118);
    public static final CGError SurveyMonkeyNonExistentLink = new CGError(3119);

    // 32xx: Firebase remote config
    public static final CGError RemoteConfigFetchFail = new CGError(3200);
    public static final CGError RemoteConfigActivateFail = new CGError(3201);
    public static final CGError RemoteConfigFetchAndActivateFail = new CGError(3202);
    public static final CGError RemoteConfigTemplateFail = new CGError(3203);

    // 39xx: customer support and consent
    public static final CGError CGTalvizaModuleInitializing = new CGError(3900);
    public static final CGError CGTalvizaModuleNotSupportedForUse = new CGError(3901);
    public static final CGError CGErrorCMPRuleParseFailed = new CGError(3902);

    // 9999: internal; also the message of any code without its own
    public static final CGError ReflectionError = new CGError(9999);

    /**
     * Set once at construction. It alone picks the message resource and fills errorCode in the
     * JSON.
     */
    private final int errCode;
    /**
     * Holds free text next to the code, such as a server's message passed to createUnKnowError.
     * When it is null, toJsonString leaves the key out. On a shared constant the value stays until
     * the next setExtra, so it holds whatever the last caller wrote.
     */
    private String extra;
    /**
     * Set only through setPaymentError and written by toJsonString as the nested paymentError
     * object.
     */
    private PaymentError paymentError;

    /**
     * Because the constructor is private, instances come only from the constants here,
     * createUnKnowError and fromCode.
     */
    private CGError(int errCode) {
        this.errCode = errCode;
    }

    /**
     * The CD key and cargo of the exchange that failed, so the game can match the error to its
     * request.
     */
    public static class PaymentError implements Proguard {
        /**
         * toJsonString writes both fields exactly as given, with no null check of its own.
         */
        public final String cdkey;
        public final String throughCargo;

        public PaymentError(String cdkey, String throughCargo) {
            this.cdkey = cdkey;
            this.throughCargo = throughCargo;
        }
    }

    /**
     * A new error for a code that has no named instance (or a server's code); msg becomes the
     * extra.
     */
    public static CGError createUnKnowError(int code, String msg) {
        // The code is kept as given and msg becomes the extra, but the message still comes from
        // the resource for that code. For example, server code 40001 looks for fp__error_40001
        // and, without it, falls back to the 9999 message.
        CGError error = new CGError(code);
        error.extra = msg;
        return error;
    }

    /**
     * A new error with this code and no extra, never a shared instance.
     */
    public static CGError fromCode(int code) {
        // fromCode returns a fresh object. fromCode(1101) has the code of UserNotLoggedIn but is
        // not == to it, and setExtra on it changes no constant.
        return new CGError(code);
    }

    /**
     * The message of the code in the current language, from the string resources: the 9999
     * message when the code has none, and null without a context.
     */
    public static String getLocalizedErrorMsg(int code) {
        // The context is fetched from ContextConstantUtils at call time, so a call made before any
        // context is set gets null. Later calls can give different text as the active context
        // changes.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return null;
        }
        String msg = readMessage(context, code);
        // TextUtils.isEmpty treats null and "" alike, so a code whose resource is empty also falls
        // back. The code != 9999 check stops 9999 from being read twice.
        if (TextUtils.isEmpty(msg) && code != INTERNAL_ERROR_CODE) {
            msg = readMessage(context, INTERNAL_ERROR_CODE);
        }
        return msg;
    }

    private static String readMessage(Context context, int code) {
        // Codes 1 to 9999 are zero-padded to four digits under Locale.US, which keeps the digits
        // ASCII whatever the default locale. Other codes are used as is: 7 becomes 0007, while 0
        // stays 0, -3 stays -3 and 12345 stays 12345.
        String suffix = code > 0 && code < 10000 ? String.format(Locale.US, "%04d", code) : String.valueOf(code);
        try {
            return ResourceUtils.getString(context, RESOURCE_PREFIX + suffix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compare errors by this value rather than by instance, because constants that share a code
     * are distinct objects.
     */
    public int getErrCode() {
        return errCode;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Changes this instance only. On a named constant, every later user of that constant sees the
     * new extra until someone sets it again.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Shared the same way as setExtra. Once set on a constant, the payment detail stays in that
     * constant's JSON until setPaymentError is called again, for example with null.
     */
    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * For example {"errorCode":1101,"errorMsg":"The user is not logged in.","extra":"..."}.
     * "extra" and "paymentError" ({"cdkey":…,"throughCargo":…}) are left out when unset.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errCode);
        // The message is looked up on every call, so it reflects the context at serialization time
        // rather than when the error was created.
        json.addProperty("errorMsg", getLocalizedErrorMsg(errCode));
        // Only null leaves the key out; an empty extra string is still written.
        if (extra != null) {
            json.addProperty("extra", extra);
        }
        if (paymentError != null) {
            JsonObject payment = new JsonObject();
            payment.addProperty("cdkey", paymentError.cdkey);
            payment.addProperty("throughCargo", paymentError.throughCargo);
            json.add("paymentError", payment);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Does no resource lookup, so it works without a context. The payment detail is not
        // included here.
        return "CGError{errCode=" + errCode + ", extra='" + extra + "'}";
    }
}
