package com.caltanix.sdk.utils;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.regex.Pattern;

public class LibStringUtil implements Proguard {

    private static final Pattern MORE_DIGIT_VERSION = Pattern.compile("\\d+(\\.\\d+)+");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * A version of two or more dot-separated numbers, such as "1.2" or "1.2.3"; not "1" or "1.2-beta".
     */
    public static boolean isMoreDigitVersion(String version) {
        return !TextUtils.isEmpty(version) && MORE_DIGIT_VERSION.matcher(version).matches();
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email).matches();
    }
}
