/*
 * StringMatcher that rejects every value, whatever the pattern.
 */
package util.prompt;

public class NeverMatcher implements StringMatcher {

    @Override
    public boolean matches(String str, String patternStr) {
        return false;
    }
}
