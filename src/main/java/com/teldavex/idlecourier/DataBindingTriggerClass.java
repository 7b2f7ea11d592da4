/*
 * Declares an empty public class with no fields or methods.
 */
package com.teldavex.idlecourier;

public class DataBindingTriggerClass {
}
