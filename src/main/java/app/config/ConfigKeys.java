/*
 * Holds fifty-four process-wide string slots as public static fields that any code can read or
 * assign directly, with no accessors, validation or synchronization. None has an initializer, so
 * each reads as null until some other code writes it, and readers must expect that. The fields are
 * neither final nor volatile, so a write on one thread is not guaranteed to be seen by another
 * without outside synchronization.
 */
package app.config;

/**
 * The class declares no constructor, so Java supplies a public no-argument one; an instance
 * carries no state of its own, since every field is static.
 */
public class ConfigKeys {


    /**
     * The numeric suffixes only order the fields; nothing here ties a number to a meaning.
     */
    public static String configValue01;
    public static String configValue02;
    public static String configValue03;
    public static String configValue04;
    public static String configValue05;
    public static String configValue06;
    public static String configValue07;
    public static String configValue08;
    public static String configValue09;
    public static String configValue10;
    public static String configValue11;
    public static String configValue12;
    public static String configValue13;
    public static String configValue14;
    public static String configValue15;
    public static String configValue16;
    public static String configValue17;
    public static String configValue18;
    public static String configValue19;
    public static String configValue20;
    public static String configValue21;
    public static String configValue22;
    public static String configValue23;
    public static String configValue24;
    public static String configValue25;
    public static String configValue26;
    public static String configValue27;
    public static String configValue28;
    public static String configValue29;
    public static String configValue30;
    public static String configValue31;
    public static String configValue32;
    public static String configValue33;
    public static String configValue34;
    public static String configValue35;
    public static String configValue36;
    public static String configValue37;
    public static String configValue38;
    public static String configValue39;
    public static String configValue40;
    public static String configValue41;
    public static String configValue42;
    public static String configValue43;
    public static String configValue44;
    public static String configValue45;
    public static String configValue46;
    public static String configValue47;
    public static String configValue48;
    public static String configValue49;
    public static String configValue50;
    public static String configValue51;
    public static String configValue52;
    public static String configValue53;
    public static String configValue54;
}
