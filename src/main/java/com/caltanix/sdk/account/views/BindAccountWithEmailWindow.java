/*
 * Shows a form that takes an email address and a password typed twice, checks them locally and,
 * when they pass, asks CGAccount to bind an Email-type account with them. The layout is inflated
 * once into a static view, so every instance reuses the same widgets. Each constructor clears the
 * fields, focuses the email field and installs a new click handler. The checks run in a fixed
 * order (email format, then password length, then confirmation), and the first failure shows a
 * short toast and stops.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindAccountWithEmailWindow extends BaseWindow
{
    /**
     * Shortest accepted password, in characters: a 5-character password is rejected, and a
     * 6-character one goes on to the confirmation check.
     */
    private static final int MIN_PASSWORD_LEN = 6;
    /**
     * Inflated once in the static block and shared by all instances, so text and listeners from
     * one construction stay until the next construction overwrites them.
     */
    private static final View view;
    
    static {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // Runs on first use of the class and needs a current activity at that moment. The layout
        // is tied to the application context.
        view = ((LayoutInflater)currentActivity.getApplicationContext().getSystemService("layout_inflater")).inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_bind_account_with_email"), null);
    }
    
    public BindAccountWithEmailWindow() {
        super(BindAccountWithEmailWindow.view, WindowId.BindAccountWithEmail);
        // The click handler uses the activity that is current at construction time for resources
        // and toasts, even if another activity is current when the button is pressed.
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText)BindAccountWithEmailWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_email_field"));
        final EditText passwordField = (EditText)BindAccountWithEmailWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText)BindAccountWithEmailWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_confirm_password_field"));
        final Button button = (Button)BindAccountWithEmailWindow.view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_bind_with_email_button"));
        // Cleared because the shared view keeps whatever was typed into an earlier instance.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        emailField.requestFocus();
        // setOnClickListener replaces any listener that a previous instance left on the same
        // shared button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();
                // Any address that fails this test falls through to the invalid-email toast at the
                // end of the handler.
                if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Length is checked before the match, so a short password gets the length
                    // message even when the confirmation also differs. The toast duration 0 is
                    // Toast.LENGTH_SHORT.
                    if (password.length() < BindAccountWithEmailWindow.MIN_PASSWORD_LEN) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_min_password_len"), 0).show();
                            }
                        });
                        return;
                    }
                    // Example: password "secret1" with confirmation "secret1" goes on to bind,
                    // while a confirmation of "secret2" or an empty one shows the not-match toast.
                    if (!confirmPassword.isEmpty() && confirmPassword.equals(password)) {
                        // A new map with the keys "email" and "password" is built on each click
                        // and passed to CGAccount with the Email type. The handler does not wait
                        // for or handle the outcome.
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("email", email);
                        params.put("password", password);
                        CGAccount.getInstance().bind(CGAccountType.Email, params);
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
                        Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_invalid_email"), 0).show();
                    }
                });
            }
        });
    }
}
