/*
 * Builds and runs the modal update dialog for one UpdateSession. The constructor inflates a layout
 * looked up by resource name and fills in texts, using config values when they are non-empty and
 * default string resources otherwise. It also wires the close button, primary button, back key and
 * cancel events to a DialogActionListener. The owner decides what the primary button does, and
 * calls showDownloadingState, showPausedState, showFailedState and updateProgress as the download
 * changes. Each of those calls does nothing once the dialog is no longer showing.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.Locale;

final class UpdateDialog {

    /**
     * Implemented by the owner, which receives primary clicks and close or cancel requests. The
     * dialog is passed in so the owner can reach its session.
     */
    interface DialogActionListener {
        void onPrimaryClicked(UpdateDialog dialog);
        void onDismissRequested(UpdateDialog dialog);
    }

    private final UpdateSession session;
    private final Dialog dialog;
    private final TextView contentView;
    private final TextView primaryButton;
    private final View progressGroup;
    private final ProgressBar progressBar;
    private final TextView percentText;
    private final TextView sizeText;
    private final DialogActionListener listener;

    UpdateDialog(UpdateSession session, Activity activity, DialogActionListener listener) {
        this.session = session;
        this.listener = listener;
        UIUtils.setScaleFactor(activity);
        // The style, the layout and every view id are looked up by name at runtime through
        // ResourceUtils.
        dialog = new Dialog(activity, ResourceUtils.getStyleId(activity, "CGAppUpdateDialogTheme"));
        View root = LayoutInflater.from(activity)
                .inflate(ResourceUtils.getLayoutId(activity, "cg_app_update_dialog"), null, false);
        dialog.setContentView(root);
        // Outside taps and the back key do not dismiss the dialog. It closes through the close
        // button or through code.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView title = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_title"));
        contentView = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_content"));
        ImageView close = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_close"));
        primaryButton = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_primary"));
        progressGroup = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_progress_group"));
        progressBar = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_progress"));
        percentText = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_percent"));
        sizeText = root.findViewById(ResourceUtils.getId(activity, "cg_app_update_size"));

        title.setText(TextUtils.isEmpty(session.config.getTitle())
                ? ResourceUtils.getString(activity, "cg_app_update_default_title")
                : session.config.getTitle());
        contentView.setText(TextUtils.isEmpty(session.config.getContent())
                ? ResourceUtils.getString(activity, "cg_app_update_default_content")
                : session.config.getContent());
        primaryButton.setText(getInitialButtonText(activity));

        // A forced update hides the close button, leaving the primary button as the only control.
        if (session.config.isForceUpdate()) {
            close.setVisibility(View.GONE);
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before the dialog is dismissed.
                    notifyCancelled();
                    dialog.dismiss();
                }
            });
        }
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, primary clicks do nothing.
                if (UpdateDialog.this.listener != null) {
                    UpdateDialog.this.listener.onPrimaryClicked(UpdateDialog.this);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // Consume the back key release so the dialog stays open.
                    return true;
                }
                return false;
            }
        });
        // Any cancel() made in code is routed to the same dismiss request the close button sends.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyCancelled();
            }
        });
    }

    void show() {
        dialog.show();
        applyWindowStyle();
    }

    void dismissIfShowing() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    UpdateSession getSession() {
        return session;
    }

    /**
     * The button shows the pause text, so it also gets the pause background and text colour. The
     * paused and failed states return it to the primary style.
     */
    void showDownloadingState() {
        setPrimaryButtonText(getPauseButtonText());
        updatePrimaryButtonStyle(true);
        setContentText(getDownloadingText());
    }

    void showPausedState() {
        setPrimaryButtonText(getResumeButtonText());
        updatePrimaryButtonStyle(false);
        setContentText(getPausedText());
    }

    void showFailedState() {
        setPrimaryButtonText(getRetryButtonText());
        updatePrimaryButtonStyle(false);
        setContentText(getFailedText());
    }

    /**
     * Does nothing while the dialog is hidden or when progress is null. The first real update
     * reveals the progress group.
     */
    void updateProgress(CGAppUpdateProgress progress) {
        if (!isShowing() || progress == null) {
            return;
        }
        progressGroup.setVisibility(View.VISIBLE);
        // The percent is scaled back to per-mille for the bar, so 45.5 becomes 455. The label
        // rounds to a whole percent: Math.round(45.5f) gives 46.
        progressBar.setProgress(Math.round(progress.getPercent() * 10));
        percentText.setText(String.format(Locale.US, "更新进度 %d%%",
                Math.round(progress.getPercent())));
        // findViewById returns null when the layout has no view with this id, so the size line is
        // optional.
        if (sizeText != null) {
            sizeText.setText(formatSize(progress.getDownloadedBytes())
                    + "/" + formatSize(progress.getTotalBytes()));
        }
    }

    /**
     * Each text getter prefers a non-empty config value and otherwise reads a named string
     * resource through the session's context.
     */
    private String getPauseButtonText() {
        return TextUtils.isEmpty(session.config.getPauseButtonText())
                ? ResourceUtils.getString(session.context, "cg_app_update_pause")
                : session.config.getPauseButtonText();
    }

    private String getResumeButtonText() {
        return TextUtils.isEmpty(session.config.getResumeButtonText())
                ? ResourceUtils.getString(session.context, "cg_app_update_resume")
                : session.config.getResumeButtonText();
    }

    private String getRetryButtonText() {
        return TextUtils.isEmpty(session.config.getRetryButtonText())
                ? ResourceUtils.getString(session.context, "cg_app_update_retry")
                : session.config.getRetryButtonText();
    }

    private String getDownloadingText() {
        return TextUtils.isEmpty(session.config.getDownloadingContent())
                ? ResourceUtils.getString(session.context, "cg_app_update_downloading")
                : session.config.getDownloadingContent();
    }

    private String getPausedText() {
        return TextUtils.isEmpty(session.config.getPausedContent())
                ? ResourceUtils.getString(session.context, "cg_app_update_paused")
                : session.config.getPausedContent();
    }

    private String getFailedText() {
        return TextUtils.isEmpty(session.config.getFailedContent())
                ? ResourceUtils.getString(session.context, "cg_app_update_failed")
                : session.config.getFailedContent();
    }

    /**
     * Skips the update once the dialog has been dismissed, so callbacks that arrive afterwards do
     * not touch hidden views.
     */
    private void setContentText(String text) {
        if (isShowing()) {
            contentView.setText(text);
        }
    }

    private void setPrimaryButtonText(String text) {
        if (isShowing()) {
            primaryButton.setText(text);
        }
    }

    private void updatePrimaryButtonStyle(boolean pauseAction) {
        if (!isShowing()) {
            return;
        }
        primaryButton.setBackgroundResource(ResourceUtils.getDrawableId(session.context,
                pauseAction ? "cg_app_update_pause_button" : "cg_app_update_primary_button"));
        // The pause action gets its own background and text colour; every other state uses the
        // primary background with the other colour.
        primaryButton.setTextColor(Color.parseColor(pauseAction ? "#07C261" : "#FFFFFF"));
    }

    /**
     * Uses binary megabytes with one decimal place. For example, 5,242,880 bytes gives "5.0M",
     * 1024 bytes gives "0.0M", and zero or a negative value gives "0B".
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "0B";
        }
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }

    /**
     * Shared by the close button and the cancel listener.
     */
    private void notifyCancelled() {
        if (listener != null) {
            listener.onDismissRequested(this);
        }
    }

    /**
     * Takes the activity because it runs inside the constructor, alongside the other constructor
     * lookups.
     */
    private String getInitialButtonText(Activity activity) {
        return TextUtils.isEmpty(session.config.getInitialButtonText())
                ? ResourceUtils.getString(activity, "cg_app_update_now")
                : session.config.getInitialButtonText();
    }

    /**
     * The transparent window background leaves only the inflated layout drawing a background.
     * WRAP_CONTENT sizes the window to that layout rather than to the theme's width.
     */
    private void applyWindowStyle() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
