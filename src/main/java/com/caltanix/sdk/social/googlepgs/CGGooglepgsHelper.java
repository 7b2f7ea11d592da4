/*
 * Connects the SDK's social-login layer to Google Play Games sign-in. The class keeps one shared
 * instance that holds the client id, a signed-in flag and the last login callback between calls.
 * initialize checks that Play services are available, starts the games SDK and reads client_id,
 * then sets mSocialSigned from an asynchronous authentication check. login and userUpdate both
 * finish in handleSignInResult, which requests a server auth code and then the current player. The
 * callback receives a SocialUser JSON that carries the code under "auth_code". Until initialize
 * succeeds, login only reports GoogleSignInModeUnInit.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import eb.AuthenticationResult;
import eb.PlayGames;
import eb.PlayGamesSdk;

import java.util.HashMap;

import org.json.JSONObject;

public class CGGooglepgsHelper extends BaseSocialHelper {
    private static final String LOG_TAG = "CGGooglepgsHelper";
    /**
     * Formats to "8.5.6.0.0"; initialize logs it as the module version.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
    /**
     * Created eagerly when the class loads; getInstance hands every caller this same object, so
     * all fields below are shared.
     */
    private static final CGGooglepgsHelper instance = new CGGooglepgsHelper();

    /**
     * Set from the "client_id" config entry in initialize, and passed to requestServerSideAccess
     * on each handleSignInResult call.
     */
    private String clientId;
    /**
     * Overwritten by every login call; only login's not-initialized error path reads it, while the
     * async paths use the callback parameter directly.
     */
    private CGCallback loginCallback;
    public static CGGooglepgsHelper getInstance() {
        return instance;
    }

    /**
     * Starts false and becomes true when initialize's isAuthenticated check or a successful signIn
     * succeeds; logout leaves it unchanged.
     */
    private boolean mSocialSigned = false;

    /**
     * Runs two async steps in sequence: first the server auth code, then the player profile inside
     * the first listener. It needs clientId, so it only runs after initialize has succeeded.
     */
    private void handleSignInResult(final CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("handleSignInResult start").build());

        final Activity activity = ContextConstantUtils.getCurrentActivity();

        // Request a server auth code, then fetch the current player's profile
        PlayGames.getGamesSignInClient(activity).requestServerSideAccess(clientId, true)
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // If the auth-code request fails, the player lookup never starts and the
                    // callback gets GoogleGetAccessTokenFailed instead.
                    boolean isSuccessful = task.isSuccessful();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("handleSignInResult onComplete"+isSuccessful).build());
                    if (isSuccessful) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("handleSignInResult onComplete isSuccessful in").build());
                        // Captured as final so the nested player listener can put the code into
                        // the user's extras.
                        final String result = task.getResult();
                        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                            @Override
                            public void onComplete(Task<Player> task) {
                                // A failed player lookup still ends in onSuccess, with an
                                // all-empty user but the auth code kept, so callers must tolerate
                                // an empty player id.
                                if (task.isSuccessful()){
                                    Player player = task.getResult();
                                    String full_name = player.getDisplayName();
                                    // Stays null when the player has no icon image.
                                    String picture_url = null;
                                    if (player.hasIconImage()){
                                        picture_url = player.getIconImageUrl();
                                    }
                                    // Only whether the code is null is logged, never its value.
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("idToken:"+(result == null ? "null" : "<redacted>")+" display name:"+full_name).build());

                                    // Player id, picture URL and display name fill the first three
                                    // fields; the remaining three are passed as empty strings.
                                    SocialUser user = new SocialUser(player.getPlayerId(), picture_url, full_name, "", "", "");

                                    HashMap<String, Object> extra = new HashMap<>();

                                    extra.put("auth_code", result);

                                    user.setExtraParams(extra);
                                    callback.onSuccess(user.toJson());
                                } else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("handleSignInResult getCurrentPlayer isSuccessful false").build());
                                    SocialUser user = new SocialUser("", "", "", "", "", "");
                                    HashMap<String, Object> extra = new HashMap<>();

                                    extra.put("auth_code", result);

                                    user.setExtraParams(extra);
                                    callback.onSuccess(user.toJson());

                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("handleSignInResult getCurrentPlayer callback.onSuccess end").build());
                                }
                            }
                        });
                    } else {
                        // This error carries a fixed detail text and is also sent as an RUM error
                        // log with its error code.
                        CGError CGError = com.caltanix.sdk.CGError.GoogleGetAccessTokenFailed;
                        CGError.setExtra("requestServerSideAccess token fail");
                        callback.onError(CGError);

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logType(CGLog.LogType.rum)
                            .subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                            .errorCode(CGError.getErrCode())
                            .logLevel(CGLog.LogLevel.e)
                            .logs("handleSignInResult getCurrentPlayer onComplete detail:"+ CGError.toJsonString()).build());
                    }
                }
            });
    }

    /**
     * Only logs on a mismatch and never throws, so initialize goes on with any id; for example
     * "abc.apps.googleusercontent.com " passes after trimming, while "abc" only produces the log
     * message.
     */
    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs(message).build());
        }
    }

    /**
     * Returns the cached flag without querying Play Games again.
     */
    public boolean canGoogleSilentLogin(){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("canGoogleSilentLogin:"+mSocialSigned).build());
        return mSocialSigned;
    }


    @Override
    public String getPlatformName() {
        return "google-pgs";
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel
                (CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(String.format("Module:%s,Version:%s",
                LOG_TAG,SUB_MODULE_VERSION)).build());

        // Later calls return here once initialization has succeeded, so the config read and the
        // authentication check run only once.
        if (isHelperInitialized()) {
            return;
        }
        this.helperConfig = helperConfig;
        // When Play services are missing, initialize returns without throwing and the helper stays
        // uninitialized, so login reports GoogleSignInModeUnInit.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity()) != ConnectionResult.SUCCESS)
        {
            CGError error = com.caltanix.sdk.CGError.DeviceUnSupportGoogleService;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .eTag("social-init")
                    .errorCode(error.getErrCode())
                    .logs("initialize:"+ error.toJsonString()).build());

            helperInitialized = false;
            return;
        }

        PlayGamesSdk.initialize(ContextConstantUtils.getActiveContext());
        JSONObject social_config = helperConfig;
        // getString throws if "client_id" is absent; the exception leaves initialize after
        // PlayGamesSdk.initialize has run but before helperInitialized is set.
        clientId = social_config.getString("client_id");
        validateServerClientID(clientId);

        // This is set before the async check below finishes, so a login made right away may still
        // see mSocialSigned as false and go through signIn.
        helperInitialized = true;

        PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity()).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // A failed task counts as not authenticated, and the short-circuit keeps getResult
                // from being called on it.
                boolean isAuthenticated =
                        (task.isSuccessful() && task.getResult().isAuthenticated());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                        .logType(CGLog.LogType.rum)
                        .subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("initialize")
                        .eTag("social-Play-Game-status")
                        .logs("isAuthenticated:"+isAuthenticated).build());

                if (isAuthenticated){
                     mSocialSigned = true;
                } else {
                     mSocialSigned = false;
                }
            }
        });
    }

    @Override
    public boolean isUserLoggedIn() {
        return mSocialSigned;
    }

    @Override
    public void login(final CGCallback callback) {
        loginCallback = callback;

        // Without initialization, clientId is unset and the Play Games calls below would have no
        // configuration.
        if (!isHelperInitialized()) {
            loginCallback.onError(com.caltanix.sdk.CGError.GoogleSignInModeUnInit);
            return;
        }
        // An already-authenticated player skips the interactive signIn and goes straight to
        // fetching the auth code and profile.
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("Googlepgs already SignIn ").build());
            handleSignInResult(callback);
            return;
        }


        PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity()).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // As in initialize, a failed task counts as not authenticated.
                boolean isAuthenticated =
                        (task.isSuccessful() && task.getResult().isAuthenticated());

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                        .logType(CGLog.LogType.rum)
                        .subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("initialize")
                        .eTag("social-Play-Game-signIn")
                        .logs("signIn isAuthenticated:"+isAuthenticated).build());

                if (isAuthenticated){
                    mSocialSigned=true;
                    handleSignInResult(callback);
                }else {
                    // A failed sign-in leaves mSocialSigned as it was and sends
                    // GoogleConnectionFailed to the callback.
                    callback.onError(CGError.GoogleConnectionFailed);
                }
            }
        });
    }

    @Override
    public void logout() {
        // Only writes a log line; no sign-out request is made and mSocialSigned stays as it was.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("Google SignIn logout fail").build());
    }


    @Override
    public void userUpdate(CGCallback callback) {
        // Refreshes the user by running the same code-and-profile chain as login, without signing
        // in again.
        if (isUserLoggedIn()) {
            this.handleSignInResult(callback);
        } else {
            callback.onError(com.caltanix.sdk.CGError.UserNotLoggedIn);
        }
    }
}
