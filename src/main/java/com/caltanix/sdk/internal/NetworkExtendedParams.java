/*
 * Plain holder for a module name and extra data attached to a network request.
 */
package com.caltanix.sdk.internal;

public class NetworkExtendedParams {
    public String module;
    public String extraData;
}
