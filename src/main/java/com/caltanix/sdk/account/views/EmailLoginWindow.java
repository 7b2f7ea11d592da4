/*
 * Shows an email-and-password login form. It checks the address format and the password length,
 * and when both pass it calls CGAccount.login with an Email-type parameter map. A separate link
 * asks WindowManager to open the reset-password window on top of this one. The layout is inflated
 * once into a static view shared by every instance, and each constructor clears the fields,
 * focuses the email field and replaces both click listeners. This window reports that the user may
 * close it.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class EmailLoginWindow extends BaseWindow
{
    /**
     * Assigned the value 6 in the static block, after the view is inflated.
     */
    private static final int MIN_PASSWORD_LEN;
    private static final View view;
    
    static {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // An activity must be current when the class is first used, because the base context and
        // resource ids come from it.
        view = ((LayoutInflater)currentActivity.getBaseContext().getSystemService("layout_inflater")).inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_email_login"), null);
        MIN_PASSWORD_LEN = 6;
    }
    
    public EmailLoginWindow() {
        super(EmailLoginWindow.view, WindowId.EmailLogin);
        // The click handlers use this captured activity for resources and toasts.
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText)EmailLoginWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_email_field"));
        final EditText passwordField = (EditText)EmailLoginWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_password_field"));
        final Button button = (Button)EmailLoginWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_email_login_button"));
        final TextView resetPasswordClickable = (TextView)EmailLoginWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_reset_password_clickable"));
        // A null transformation method shows the button label as written, without any caps
        // transformation the theme would apply.
        button.setTransformationMethod(null);
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                // The email is checked first, so an invalid address combined with a short password
                // reports only the address. This form has no confirmation field.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_invalid_email"), 0).show();
                        }
                    });
                    return;
                }
                // Example: "12345" (five characters) is refused, and "123456" goes on to login.
                if (password.length() < EmailLoginWindow.MIN_PASSWORD_LEN) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_min_password_len"), 0).show();
                        }
                    });
                    return;
                }
                // The map uses the keys "email" and "password" and is built fresh on each valid
                // click. The handler fires the request and returns without handling the outcome.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                CGAccount.getInstance().login(CGAccountType.Email, params);
            }
        });
        resetPasswordClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showWindow hides this window and pushes the reset window, unless the reset
                // window is already on top.
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }
    
    /**
     * Tells the base class that the user is allowed to close this window.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }
}
