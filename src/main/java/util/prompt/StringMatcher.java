/*
 * Strategy for testing a string value against a pattern string.
 */
package util.prompt;

public interface StringMatcher {
    boolean matches(String value, String pattern);
}
