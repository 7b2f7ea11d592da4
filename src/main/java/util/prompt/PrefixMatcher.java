/*
 * StringMatcher that accepts a value only when it starts with the pattern.
 */
package util.prompt;

public class PrefixMatcher implements StringMatcher {

    @Override
    public boolean matches(String str, String prefix) {
        return str.startsWith(prefix);
    }
}
