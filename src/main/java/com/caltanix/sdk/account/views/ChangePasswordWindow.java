/*
 * Shows a form for the old password, the new password and a repeat of the new one, checks them
 * when the button is pressed, and passes a pair that passes the checks to
 * CGAccount.changePassword. The layout is inflated once into a static view shared by all
 * instances, and each constructor clears the fields and registers the click handler again. The two
 * static callbacks are reached through WindowManager.onChangePasswordError and
 * onChangePasswordPending. They only show long toasts, on whichever activity is current when they
 * are called.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public class ChangePasswordWindow extends BaseWindow
{
    /**
     * Applied to all three fields, including the old password.
     */
    private static final int MIN_PASSWORD_LEN = 6;
    private static final View view;
    
    static {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // Inflated with the activity's base context, whereas the bind window uses the application
        // context. An activity must be current when the class is first used.
        view = ((LayoutInflater)currentActivity.getBaseContext().getSystemService("layout_inflater")).inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_change_password"), null);
    }
    
    public ChangePasswordWindow() {
        super(ChangePasswordWindow.view, WindowId.ChangePassword);
        // The click handler uses this captured activity for its resource lookups and toasts.
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final EditText oldPasswordField = (EditText)ChangePasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_old_password_field"));
        final EditText newPasswordField = (EditText)ChangePasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_new_password_field"));
        final EditText confirmPasswordField = (EditText)ChangePasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_re_enter_new_password_field"));
        final Button button = (Button)ChangePasswordWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_change_password_button"));
        // The old password is masked as it is typed.
        oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Cleared because the shared view keeps text from an earlier instance.
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final String oldPassword = oldPasswordField.getText().toString();
                final String newPassword = newPasswordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();
                // If any of the three fields is empty, every other check is skipped and the
                // handler ends at the final toast, which shows the minimum-length message.
                if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty()) {
                    // Example: old "abc123", new "abcdef" and confirmation "abcde" fail here,
                    // because the confirmation has five characters, before the match is checked.
                    if (oldPassword.length() < MIN_PASSWORD_LEN || newPassword.length() < MIN_PASSWORD_LEN || confirmPassword.length() < MIN_PASSWORD_LEN) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_min_password_len"), 0).show();
                            }
                        });
                        return;
                    }
                    // The outer branch has already required a non-empty confirmation, so equality
                    // with the new password decides the result. Old and new passwords are not
                    // compared with each other.
                    if (!confirmPassword.isEmpty() && confirmPassword.equals(newPassword)) {
                        CGAccount.getInstance().changePassword(oldPassword, newPassword);
                        return;
                    }
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_password_not_match"), 0).show();
                        }
                    });
                    return;
                }
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_min_password_len"), 0).show();
                    }
                });
            }
        });
    }
    
    /**
     * The message is looked up from the error code. Duration 1 is Toast.LENGTH_LONG.
     */
    public static void onChangePasswordError(final CGError cgError) {
        Toast.makeText(ContextUtils.getCurrentActivity(), CGError.getLocalizedErrorMsg(cgError.getErrCode()), 1).show();
    }
    
    /**
     * The argument is not read; a fixed localized message is shown.
     */
    public static void onChangePasswordPending(final String s) {
        Toast.makeText(ContextUtils.getCurrentActivity(), ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__account_change_password_changed"), 1).show();
    }
}
