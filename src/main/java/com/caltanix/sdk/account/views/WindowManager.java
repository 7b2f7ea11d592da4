/*
 * Keeps a single stack of account windows and decides which one is on screen. Pushing hides the
 * current top and shows the new window centred in the activity's content view; popping dismisses
 * the top and shows the one below again. Account callbacks for login, bind, password change and
 * reset arrive here and either change the stack, pass on to the static handlers in the window
 * classes, or log and toast failures. Activity pause and resume hide and show the top window
 * again. An mIsLogin flag, set from outside, keeps MainLogin hidden during resume.
 */
package com.caltanix.sdk.account.views;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.Iterator;
import java.util.Stack;

public class WindowManager
{
    private static final String LOG_TAG;
    /**
     * The single instance, created when the class loads, together with its logger.
     */
    private static final WindowManager instance;
    private static CGLogUtil mLogUtil;
    /**
     * Set through setIsLogin. It is cleared by onLoginSuccess, or by onLoginError when MainLogin
     * is on top.
     */
    private boolean mIsLogin;
    /**
     * The top element is the window meant to be visible. pushWindow hides the lower ones rather
     * than removing them.
     */
    private Stack<BaseWindow> windowStack;
    
    static {
        LOG_TAG = "WindowManager";
        instance = new WindowManager();
        WindowManager.mLogUtil = new CGLogUtil("account", LOG_TAG);
    }
    
    private WindowManager() {
        this.mIsLogin = false;
        this.windowStack = new Stack<BaseWindow>();
    }
    
    private void displayWindow(final BaseWindow baseWindow) {
        // Gravity 17 is Gravity.CENTER with no offset. The anchor is the current activity's
        // content view, so an activity must be current.
        baseWindow.showAtLocation(ContextUtils.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content), 17, 0, 0);
    }
    
    public static WindowManager getInstance() {
        return WindowManager.instance;
    }
    
    /**
     * Scans the whole stack by WindowId, not just the top.
     */
    private boolean isWindowInStack(final WindowId windowId) {
        final Iterator<BaseWindow> iterator = this.windowStack.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id.equals(windowId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Calls hide on every window, including lower ones that are already hidden, then empties the
     * stack.
     */
    protected void clearWindows() {
        final Iterator<BaseWindow> iterator = this.windowStack.iterator();
        while (iterator.hasNext()) {
            iterator.next().hide();
        }
        this.windowStack.clear();
    }
    
    public boolean getIsLogin() {
        return this.mIsLogin;
    }
    
    public int getStackSize() {
        return this.windowStack.size();
    }
    
    public boolean isBindAccountWithEmailInStack() {
        return this.isWindowInStack(WindowId.BindAccountWithEmail);
    }
    
    public boolean isChangePasswordInStack() {
        return this.isWindowInStack(WindowId.ChangePassword);
    }
    
    /**
     * The email login window also counts as a main login.
     */
    public boolean isMainLoginInStack() {
        return this.isWindowInStack(WindowId.MainLogin) || this.isWindowInStack(WindowId.EmailLogin);
    }
    
    public boolean isResetPasswordInStack() {
        return this.isWindowInStack(WindowId.ResetPassword);
    }
    
    public boolean isUserCenterInStack() {
        return this.isWindowInStack(WindowId.UserCenter);
    }
    
    /**
     * Each check calls back on the window that is on top at that moment if the named window is
     * anywhere in the stack. When both BindAccountWithEmail and UserCenter are present, back is
     * called twice.
     */
    public void onBindAccountError(final CGError cgError) {
        if (this.isBindAccountWithEmailInStack() && !this.windowStack.empty()) {
            this.windowStack.peek().back();
        }
        if (this.isUserCenterInStack() && !this.windowStack.empty()) {
            this.windowStack.peek().back();
        }
        WindowManager.mLogUtil.logToTerminal(WindowManager.mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onBindAccountError").eTag("account-bind-callback").currentState("fail").errorCode(cgError.getErrCode()).logs("onBindAccountError error ： " + cgError.toJsonString()).build());
        Toast.makeText(ContextUtils.getCurrentActivity(), CGError.getLocalizedErrorMsg(cgError.getErrCode()), 1).show();
    }
    
    /**
     * The first peek follows a true isWindowInStack, which implies the stack is not empty.
     */
    public void onBindAccountSuccess() {
        if (this.isBindAccountWithEmailInStack()) {
            this.windowStack.peek().back();
        }
        if (this.isUserCenterInStack()) {
            this.windowStack.peek().back();
        }
        Toast.makeText(ContextUtils.getCurrentActivity(), ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__account_bind_success"), 1).show();
    }
    
    /**
     * These pass the callback on to the static handlers of the window classes.
     */
    public void onChangePasswordError(final CGError cgError) {
        ChangePasswordWindow.onChangePasswordError(cgError);
    }
    
    public void onChangePasswordPending(final String changePasswordPending) {
        ChangePasswordWindow.onChangePasswordPending(changePasswordPending);
    }
    
    /**
     * The window check is skipped on an empty stack, because Stack.peek throws EmptyStackException on an empty one.
     */
    public void onLoginError(final CGError cgError) {
        // Shows the main login window again only when it is on top and a login was marked as in
        // progress, then clears the flag.
        if (!this.windowStack.empty() && this.windowStack.peek().id.equals(WindowId.MainLogin) && this.mIsLogin) {
            this.windowStack.peek().showAtLocation(ContextUtils.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content), 17, 0, 0);
            this.mIsLogin = false;
        }
        WindowManager.mLogUtil.logToTerminal(WindowManager.mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onLoginError").eTag("account-login-callback").currentState("fail").errorCode(cgError.getErrCode()).logs("onLoginError error ： " + cgError.toJsonString()).build());
        Toast.makeText(ContextUtils.getCurrentActivity(), CGError.getLocalizedErrorMsg(cgError.getErrCode()), 1).show();
    }
    
    /**
     * Clears the flag, then hides and removes every window.
     */
    public void onLoginSuccess() {
        this.mIsLogin = false;
        this.clearWindows();
    }
    
    public void onLogout() {
        this.clearWindows();
    }
    
    /**
     * Only the top window is hidden, since pushWindow already hid the lower ones.
     */
    public void onPause() {
        WindowManager.mLogUtil.logToTerminal(WindowManager.mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("onPause").build());
        if (this.windowStack.size() == 0) {
            return;
        }
        this.windowStack.peek().hide();
    }
    
    public void onResetPasswordError(final CGError cgError) {
        ResetPasswordWindow.onResetPasswordError(cgError);
    }
    
    public void onResetPasswordPending(final String resetPassword) {
        ResetPasswordWindow.onResetPasswordPending(resetPassword);
    }
    
    public void onResume() {
        WindowManager.mLogUtil.logToTerminal(WindowManager.mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("onResume()").build());
        // Looked up before the empty-stack test, so an activity must be current even when there is
        // nothing to show.
        final View contentView = ContextUtils.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (this.windowStack.size() == 0) {
            return;
        }
        // The content view is not attached yet; retry later
        if (!contentView.isShown()) {
            // Example: while the content view is not shown, onResume runs again every 1500 ms
            // until the view is shown or the stack is empty. The Handler uses the calling thread's
            // Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WindowManager.this.onResume();
                }
            }, 1500L);
            return;
        }
        final BaseWindow baseWindow = this.windowStack.peek();
        // MainLogin stays hidden while mIsLogin is true; onLoginError is the path that shows it
        // again.
        if (baseWindow.id.equals(WindowId.MainLogin) && this.mIsLogin) {
            return;
        }
        baseWindow.showAtLocation(contentView, 17, 0, 0);
    }
    
    /**
     * Dismisses the top before popping it, then displays the new top, which pushWindow had hidden.
     * Does nothing on an empty stack.
     */
    protected void popWindow() {
        if (this.windowStack.isEmpty()) {
            return;
        }
        this.windowStack.peek().dismiss();
        this.windowStack.pop();
        if (!this.windowStack.isEmpty()) {
            this.displayWindow(this.windowStack.peek());
        }
    }
    
    /**
     * Hides the old top first, then pushes and displays the new window.
     */
    protected void pushWindow(final BaseWindow baseWindow) {
        if (!this.windowStack.isEmpty()) {
            this.windowStack.peek().hide();
        }
        this.windowStack.add(baseWindow);
        this.displayWindow(baseWindow);
    }
    
    public void setIsLogin(final boolean mIsLogin) {
        this.mIsLogin = mIsLogin;
    }
    
    /**
     * Each of these helpers maps to one WindowId and goes through showWindow's top-of-stack check.
     */
    public void showAccountMismatch() {
        this.showWindow(WindowId.AccountMismatch);
    }
    
    public void showBind() {
        this.showWindow(WindowId.BindAccount);
    }
    
    public void showChangePassword() {
        this.showWindow(WindowId.ChangePassword);
    }
    
    public void showEmailAccount() {
        this.showWindow(WindowId.EmailLogin);
    }
    
    public void showLogin() {
        this.showWindow(WindowId.MainLogin);
    }
    
    public void showSwitchAccount() {
        this.showWindow(WindowId.SwitchAccount);
    }
    
    public void showSwitchToBoundAccount() {
        this.showWindow(WindowId.SwitchToBoundAccount);
    }
    
    public void showUserCenter() {
        this.showWindow(WindowId.UserCenter);
    }
    
    /**
     * Only the top is compared. Example: with MainLogin below EmailLogin, showWindow(MainLogin)
     * still creates and pushes another MainLogin window.
     */
    protected void showWindow(final WindowId windowId) {
        if (!this.windowStack.isEmpty() && this.windowStack.peek().id.equals(windowId)) {
            return;
        }
        this.pushWindow(BaseWindow.createWindowById(windowId));
    }
}
