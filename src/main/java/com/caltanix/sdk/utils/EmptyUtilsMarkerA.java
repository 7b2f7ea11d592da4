/*
 * Declares an empty final class with no fields or methods.
 */
package com.caltanix.sdk.utils;

public final class EmptyUtilsMarkerA {
}
