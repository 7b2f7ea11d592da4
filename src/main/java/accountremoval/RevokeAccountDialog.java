/*
 * Shows the dialog that lets a user with a pending account removal withdraw it, and reports
 * outcomes through CGRemoveAccountManager.notifyRevokeAccountRemoval. All work is posted to the
 * current activity's UI thread; with no current activity nothing runs and no result is sent. Four
 * checks run in order: region, login, removal state and timing data. The first failure reports a
 * RemovalResult with status Unknown and code -99 and stops. When all pass, a fullscreen dialog
 * renders the timing, and its buttons either close it, report that removal continues, or ask the
 * manager to revoke and relay the result.
 */
package accountremoval;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountErrors;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

public class RevokeAccountDialog {
    /**
     * isRemoveAccount picks the dialog's second exit: true shows the close button and hides the
     * continue-removal button, false does the opposite; the revoke button is shown in both cases.
     */
    public static void showRevokeAccountView(final boolean isRemoveAccount) {
        final Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if (null != currentActivity) {
            // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
            // otherwise, so every check, notification and view call below happens on the UI
            // thread.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemovalResult result;
                    CGError error;
                    // The revoke view is only offered when ContextConstantUtils.IS_CHINA is set
                    if (!ContextConstantUtils.IS_CHINA) {
                        // Each early exit fills the same shape: the current user's fpid, Unknown
                        // status, code -99 and an error naming the failed check, so listeners tell
                        // the failures apart only by the error.
                        result = new RemovalResult();
                        result.fpid = ContextConstantUtils.getUserId();
                        result.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                        result.removeCode = -99;
                        result.error = CGError.CGMethodNotImplemented;
                        CGRemoveAccountManager.getInstance().logEvent("showRevokeAccountView start Request ," +
                                "But the Chinese version does not support it :" + result.error.toJsonString(), null, CGError.ParamsError);
                        CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                        return;
                    }
                    // Login is checked after the region check, so a user outside the revoke region
                    // gets CGMethodNotImplemented even when logged out.
                    if(!CGAccount.getInstance().isUserLoggedIn()) {
                        error = CGError.UserNotLoggedIn;
                        CGRemoveAccountManager.getInstance().log("showRevokeAccountView error:" + error.toJsonString());
                        result = new RemovalResult();
                        result.fpid = ContextConstantUtils.getUserId();
                        result.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                        result.removeCode = -99;
                        result.error = error;
                        CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                        return;
                    }

                    // The static CGRemoveAccountManager.generalStatus is compared from the
                    // Removing side, so a null status also counts as not removing and reports
                    // accountNotRemovingError.
                    if(!CGAccountRemoveGeneralStatus.Removing.equals(CGRemoveAccountManager.generalStatus)){
                        error = AccountErrors.accountNotRemovingError();
                        CGRemoveAccountManager.getInstance().logEvent("revokeAccountRemoval error:" + error.toJsonString(), null, error);
                        result = new RemovalResult();
                        result.fpid = ContextConstantUtils.getUserId();
                        result.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                        result.removeCode = -99;
                        result.error = error;
                        CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                        return;
                    }
                    // A null timing reports removalTimingMissingError, because the message below
                    // needs all three timing values.
                    RemovalTiming timing = CGRemoveAccountManager.getInstance().getDetailInfo();
                    if (null == timing) {
                        result = new RemovalResult();
                        result.fpid = ContextConstantUtils.getUserId();
                        result.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                        result.removeCode = -99;
                        result.error = AccountErrors.removalTimingMissingError();
                        CGRemoveAccountManager.getInstance().logEvent("showRevokeAccountView error:" + result.error.toJsonString(), null, result.error);
                        CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                        return;
                    }
                    final Dialog dialog;
                    CGRemoveAccountManager.getInstance().log("showRevokeAccountView start:");
                    // The local named deleteTime holds timing.applicationTime and fills the
                    // submission-time slot; timing.deleteTime fills the final-deletion slot.
                    String deleteTime = timing.applicationTime;
                    // Arguments: final deletion time, application time, remaining days
                    String warning = String.format("<font color=#e64340>永久注销时间：%s</font><br/><br/><font color=#878D96>您于%s提交了注销账号的申请，" +
                            "该账号下全部权益和信息将于</font><font color=#e64340>%s天</font><font color=#878D96>后被删除，且无法恢复。</font><br/><br/><font color=#878D96>您是否要撤回" +
                            "注销，继续游玩游戏？</font>",
                            timing.deleteTime,deleteTime,timing.surplusTime);
                    // Layout, view ids, the revoke string and both styles are looked up by name
                    // through ResourceUtils, so these names must match the packaged resources.
                    View dialogView = LayoutInflater.from(currentActivity)
                            .inflate(ResourceUtils.getLayoutId(currentActivity, "dd_removal_account_dialog"), null);
                    TextView title = dialogView.findViewById(ResourceUtils.getId(currentActivity, "title_tx"));
                    final TextView leftBtn = dialogView.findViewById(ResourceUtils.getId(currentActivity, "left_tv"));
                    final TextView rightBtn = dialogView.findViewById(ResourceUtils.getId(currentActivity, "right_tv"));
                    TextView desc = dialogView.findViewById(ResourceUtils.getId(currentActivity, "warning_tx"));
                    final ImageButton btn = dialogView.findViewById(ResourceUtils.getId(currentActivity, "close_button"));
                    // The title and left-button text are fixed Chinese strings, while the revoke
                    // label comes from the fp__account_revoke resource.
                    title.setText("提示");
                    leftBtn.setText("继续注销");
                    leftBtn.setVisibility(isRemoveAccount?View.GONE:View.VISIBLE);
                    btn.setVisibility(isRemoveAccount?View.VISIBLE:View.GONE);
                    rightBtn.setText(ResourceUtils.getString(currentActivity,"fp__account_revoke"));
                    desc.setText(Html.fromHtml(warning));
                    dialog = new Dialog(currentActivity, ResourceUtils.
                            getStyleId(currentActivity, "fp__dialog_fullscreen"));
                    dialog.setContentView(dialogView);
                    dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(currentActivity, "popwin_anim"));
                    // Touches outside the dialog do not dismiss it, so a stray tap cannot skip the
                    // choice.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

                    // The fullscreen flag plus hidden navigation and immersive-sticky mode keep
                    // the dialog from bringing the system bars back over the activity.
                    Window window = dialog.getWindow();
                    if(window != null){
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
                    }
                    dialog.show();
                    // Listeners are set after show(). This works because the code runs on the UI
                    // thread, which delivers no click until this Runnable returns.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The close button only dismisses and tells the manager the view
                            // closed; unlike the other two buttons, this listener sends no
                            // RemovalResult itself.
                            dialog.dismiss();
                            CGRemoveAccountManager.getInstance().onRevokeViewClosed();
                        }
                    });
                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Choosing to continue removal is reported as a failed revoke,
                            // carrying continueRemovalError with the usual Unknown status and code
                            // -99.
                            RemovalResult result = new RemovalResult();
                            result.fpid = ContextConstantUtils.getUserId();
                            result.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                            result.removeCode = -99;
                            result.error = AccountErrors.continueRemovalError();
                            CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                            CGRemoveAccountManager.getInstance().logEvent("showRevokeAccountView continue to log out",
                                    null, result.error);
                            // The notification is sent before dismiss, so listeners hear of the
                            // choice while the dialog is still showing.
                            dialog.dismiss();
                            CGRemoveAccountManager.getInstance().onRevokeViewClosed();
                        }
                    });
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CGRemoveAccountManager.getInstance().log("showRevokeAccountView revokeAccountRemoval");
                            // The dialog stays open while the revoke request runs; it is dismissed
                            // only once the callback delivers a result.
                            CGRemoveAccountManager.getInstance().revokeAccountRemovalWithCallback(new CGRemoveAccountManager.RevokeCallback() {
                                @Override
                                public void onRevoked(RemovalResult result) {
                                    // A null result leaves the dialog open and reports nothing, so
                                    // the user can press revoke again.
                                    if (null != result) {
                                        dialog.dismiss();
                                        CGRemoveAccountManager.getInstance().onRevokeViewClosed();
                                        // The result is forwarded unchanged whether it succeeded
                                        // or failed; only the toast text depends on whether
                                        // result.error is set.
                                        CGRemoveAccountManager.getInstance().notifyRevokeAccountRemoval(result);
                                        if(null!=result.error){
                                            ToastUtil.getInstance().toastMessage("账号注销撤回失败!");
                                        }else{
                                            ToastUtil.getInstance().toastMessage("账号注销已撤回!");
                                        }
                                        // Logged on success as well; result.error
                                        // is then null.
                                        CGRemoveAccountManager.getInstance().logEvent("showRevokeAccountView revokeAccountRemoval " +
                                                        "callback:"+ result.toJson(),
                                                null, result.error);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

}
