/*
 * Keeps a visible flag that callers set themselves and forwards dismiss to a registered close
 * callback. launch only starts the activity and leaves the flag unchanged.
 */
package daldazo;

import android.app.Activity;

import com.caltanix.sdk.social.daldazo.ui.DALDAZOActivity;

import listener.OnCloseCallback;

/**
 * 页面开关状态管理器。
 */
public class DaldazoPageController {

    private boolean visible = false;

    private OnCloseCallback callback;

    public void dismiss() {
        // With no callback set, dismiss does nothing.
        if (callback != null) callback.onClose();
    }

    public boolean isVisible() {
        return visible;
    }

    public void launch(Activity activity) {
        DALDAZOActivity.start(activity);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCallback(OnCloseCallback callback) {
        this.callback = callback;
    }
}
