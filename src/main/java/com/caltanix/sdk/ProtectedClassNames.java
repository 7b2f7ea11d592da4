/*
 * Holds arrays of fully qualified class names: one lists a single datalink helper class and two
 * are empty.
 */
package com.caltanix.sdk;

public class ProtectedClassNames {

    public static final String[] datalinkHelperNames = {"com.caltanix.sdk.marketing.bytedancedatalink.CGBytedanceDatalinkHelper"};

    public static final String[] emptyNamesB = {};

    public static final String[] emptyNamesC = {};

}
