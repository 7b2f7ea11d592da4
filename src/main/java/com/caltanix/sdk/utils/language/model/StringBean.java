package com.caltanix.sdk.utils.language.model;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK's own strings in the game language. Each field is named as the app string resource
 * that holds its default text, and as the key of the downloaded language pack.
 */
public class StringBean extends BaseLanguageModel {
    public String fp__account_login_welcome;

    /**
     * The string named key: this bean's field of that name when it holds text, else the app
     * string resource of that name.
     */
    public String getResourceString(String key) {
        String value = null;
        try {
            Field field = StringBean.class.getDeclaredField(key);
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                value = (String) field.get(this);
            }
        } catch (NoSuchFieldException e) {
            // not a pack string: only the app resource can hold it
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(value)) {
            value = ResourceUtils.getString(ContextConstantUtils.getActiveContext(), key);
        }
        return value;
    }
}
