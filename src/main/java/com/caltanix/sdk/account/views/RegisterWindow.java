/*
 * Shows a registration form with email, password and confirmation fields, and calls
 * CGAccount.register when all three pass the local checks. The layout is inflated once into a
 * static view that every instance reuses. Each constructor clears the fields and replaces the
 * click handler. Failures are reported with short toasts, in the order email, then length, then
 * confirmation, and the window reports that the user may close it.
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
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

// 注册界面
public class RegisterWindow extends BaseWindow
{
    /**
     * Minimum password length: a 5-character password gets the length toast.
     */
    private static final int MIN_PASSWORD_LEN = 6;
    private static final View view;

    static {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // Shared by every instance, and needs a current activity when the class is first used.
        view = ((LayoutInflater)currentActivity.getBaseContext().getSystemService("layout_inflater")).inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_register"), null);	// 对应UI布局
    }
    
    public RegisterWindow() {
        super(RegisterWindow.view, WindowId.Register);

        // The click handler uses this captured activity for its toasts and string lookups.
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // Inside the constructor, view refers to the static RegisterWindow.view field.
        final EditText emailField = (EditText)view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_email_field"));
        final EditText passwordField = (EditText)view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText)view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_confirm_password_field"));
        final Button button = (Button)view.findViewById(ResourceUtils.getId(currentActivity, "fp__account_register_button"));
        button.setTransformationMethod(null);	// 不显示字符样式
		
		// 初始化
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        
		// 注册按钮响应事件
        button.setOnClickListener(new View.OnClickListener() {
            // Inside this method the parameter named view hides the static layout field; the
            // handler uses only the captured fields.
            @Override
            public void onClick(final View view) {
                // 获取输入的邮箱、密码和密码确认信息
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();

                // 验证信息是否合法，并提供toast提示
                if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Length is checked before the confirmation, so a short password with a
                    // mismatched confirmation shows only the length message.
                    if (password.length() < MIN_PASSWORD_LEN) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, ResourceUtils.getString(currentActivity, "fp__account_error_min_password_len"), 0).show();
                            }
                        });
                        return;
                    }
                    // Example: "abcdef" confirmed as "abcdef" registers, while "abcdeg" shows the
                    // not-match toast. Registration takes the email and password directly rather
                    // than a parameter map.
                    if (!confirmPassword.isEmpty() && confirmPassword.equals(password)) {
						// 注册
                        CGAccount.getInstance().register(email, password);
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
                // Reached for an empty or malformed address, whatever the passwords are.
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
     * Tells the base class that the user may close this window.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }
}
