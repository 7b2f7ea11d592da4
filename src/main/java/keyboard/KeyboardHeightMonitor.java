package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's layout for the soft keyboard: the part of the window's root view the
 * visible frame leaves uncovered at the bottom is the keyboard's height. Each change is reported.
 */
public class KeyboardHeightMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int heightDiff);
    }

    private final Activity activity;
    private KeyboardHeightListener listener;
    private int lastHeight = -1;

    public KeyboardHeightMonitor(Activity activity) {
        this.activity = activity;
    }

    public void setKeyboardHeightListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int heightDiff = Math.max(0, root.getHeight() - visible.bottom);
        if (heightDiff != lastHeight) {
            lastHeight = heightDiff;
            if (listener != null) {
                listener.onKeyboardHeightChanged(heightDiff);
            }
        }
    }
}
