/*
 * Shows one email field whose button asks CGAccount to reset the password for a well-formed
 * address. The outcome comes back through two static callbacks that WindowManager forwards to. A
 * static isClick flag guards the request: the click sets it before calling resetPassword, and
 * either callback clears it. Until then, further clicks with a valid address do nothing. The
 * success callback builds a dialog from its own layout that closes through its button rather than
 * a tap outside.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public class ResetPasswordWindow extends BaseWindow
{
    /**
     * Static, so it is shared by every instance and keeps its value when the window is created
     * again. It is false until the first valid click.
     */
    private static boolean isClick;
    private static final View view;
    
    static {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // An activity must be current when the class is first used.
        view = ((LayoutInflater)currentActivity.getBaseContext().getSystemService("layout_inflater")).inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_reset_password"), null);
    }
    
    public ResetPasswordWindow() {
        super(ResetPasswordWindow.view, WindowId.ResetPassword);
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final Button button = (Button)ResetPasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_reset_button"));
        final EditText emailField = (EditText)ResetPasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_reset_email_field"));
        // A null transformation method shows the button label exactly as written.
        button.setTransformationMethod(null);
        // Cleared because the shared view keeps text from an earlier instance.
        emailField.setText("");
        emailField.requestFocus();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailField.getText().toString();
                if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Ignore repeated clicks until the pending request has been answered
                    if (!ResetPasswordWindow.isClick) {
                        ResetPasswordWindow.isClick = true;
                        CGAccount.getInstance().resetPassword(email);
                    }
                    // Returns whether or not a request was sent, so a blocked click shows no
                    // toast.
                    return;
                }
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_invalid_email"), 0).show();
                    }
                });
            }
        });
    }
    
    /**
     * Clears the flag before showing the long toast, so the user can try again.
     */
    public static void onResetPasswordError(final CGError cgError) {
        ResetPasswordWindow.isClick = false;
        Toast.makeText(ContextUtils.getCurrentActivity(), CGError.getLocalizedErrorMsg(cgError.getErrCode()), 1).show();
    }
    
    /**
     * The argument is not read. The flag is cleared first, so another reset can be requested
     * later.
     */
    public static void onResetPasswordPending(final String s) {
        ResetPasswordWindow.isClick = false;
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final View dialogView = LayoutInflater.from(ContextUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(currentActivity, "dd_reset_password_success_dialog"), null);
        // The id "enter" is looked up in the dialog's own layout, not in the window's view.
        final Button button = (Button)dialogView.findViewById(ResourceUtils.getId(currentActivity, "enter"));
        final AlertDialog dialog = new AlertDialog.Builder(ContextUtils.getCurrentActivity()).setView(dialogView).create();
        // The dialog stays open when the user taps outside it; only the button below dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
