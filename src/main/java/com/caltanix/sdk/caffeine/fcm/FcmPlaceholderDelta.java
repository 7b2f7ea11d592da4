/*
 * An empty final class; it declares no state and no methods.
 */
package com.caltanix.sdk.caffeine.fcm;

public final class FcmPlaceholderDelta {
}
