package com.caltanix.sdk.bean.base;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.webviewutil.CGSWebError;

/** The answer a bridge handler gives the page: success "1" or "0", the result or the error. */
public class BaseResponse<T> implements Proguard {
    public String success;
    public T result;
    public CGSWebError error;
}
