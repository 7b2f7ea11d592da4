/*
 * An empty final class with no members and no behaviour of its own.
 */
package com.caltanix.sdk;

public final class EmptyHolder {
}
