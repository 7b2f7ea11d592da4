/*
 * Holds 55 public static mutable String fields, slot1 through slot53 plus slot100 and slot110. The
 * class has no methods and assigns none of them, so each field reads null until other code sets
 * it. Any value written is shared process-wide through the class itself.
 */
package com.caltanix.sdk.model.compliancesuite.slots;

/**
 * Holder of public static string fields.
 */
public class ConfigSlots {

    /**
     * The names run 1 to 53 without gaps, then jump to 100 and 110; code that reads a slot must
     * use these exact names, because there are no fields in between.
     */
    public static String slot1;
    public static String slot2;
    public static String slot3;
    public static String slot4;
    public static String slot5;
    public static String slot6;
    public static String slot7;
    public static String slot8;
    public static String slot9;
    public static String slot10;
    public static String slot11;
    public static String slot12;
    public static String slot13;
    public static String slot14;
    public static String slot15;
    public static String slot16;
    public static String slot17;
    public static String slot18;
    public static String slot19;
    public static String slot20;
    public static String slot21;
    public static String slot22;
    public static String slot23;
    public static String slot24;
    public static String slot25;
    public static String slot26;
    public static String slot27;
    public static String slot28;
    public static String slot29;
    public static String slot30;
    public static String slot31;
    public static String slot32;
    public static String slot33;
    public static String slot34;
    public static String slot35;
    public static String slot36;
    public static String slot37;
    public static String slot38;
    public static String slot39;
    public static String slot40;
    public static String slot41;
    public static String slot42;
    public static String slot43;
    public static String slot44;
    public static String slot45;
    public static String slot46;
    public static String slot47;
    public static String slot48;
    public static String slot49;
    public static String slot50;
    public static String slot51;
    public static String slot52;
    public static String slot53;
    public static String slot100;
    public static String slot110;
}
