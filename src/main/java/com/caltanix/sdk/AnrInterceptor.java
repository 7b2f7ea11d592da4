/*
 * Gives the ANR watchdog an extra wait taken from the application's ANR duration, in seconds times
 * 1000, minus the interval passed in. For example, 5 and 1000 give 4000.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;

public class AnrInterceptor implements ANRWatchDog.ANRInterceptor {

    public final CGSDKApplication application;

    public AnrInterceptor(CGSDKApplication application) {
        this.application = application;
    }

    @Override
    public long intercept(long timeoutInterval) {

        long interceptTimeout = (application.duration_anr_error * 1000) - timeoutInterval;
        return interceptTimeout;
    }

}
