package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK's FacebookDialogBase: show checks the content, then starts the
 * dialog's Facebook screen for a result (the subclass's action and request code). The answer
 * comes back through the app's CallbackManager: canceled is the user closing the dialog, OK is
 * the user completing it, which the subclass turns into the result.
 */
public abstract class FacebookDialogBase<CONTENT, RESULT> {

    protected final Activity activity;
    private final int requestCode;
    private final String action;
    private FacebookCallback<RESULT> callback;
    private CONTENT shown;

    protected FacebookDialogBase(Activity activity, int requestCode, String action) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.action = action;
    }

    /** Why the content cannot be shown, or null. */
    protected abstract String invalid(CONTENT content);

    /** The result of the user completing the dialog for this content. */
    protected abstract RESULT complete(CONTENT content, Intent data);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return true;
            }
            try {
                callback.onSuccess(complete(shown, data));
            } catch (FacebookException e) {
                callback.onError(e);
            }
            return true;
        });
    }

    public void show(CONTENT content) {
        String problem = invalid(content);
        if (problem != null) {
            if (callback != null) {
                callback.onError(new FacebookException(problem));
            }
            return;
        }
        shown = content;
        activity.startActivityForResult(new Intent(action).putExtra("content", String.valueOf(content)), requestCode);
    }
}
