/*
 * Holds one integer resource identifier as a compile-time constant for shared use.
 */
package app.resources;

public final class ResourceIds {
    public static final int resourceId = 2131361956;
}
