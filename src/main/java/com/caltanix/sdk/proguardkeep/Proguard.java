package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes whose names and members must survive shrinking: the game and reflection reach
 * them by name. It declares nothing.
 */
public interface Proguard {
}
