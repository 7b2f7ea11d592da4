package id;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stands in for Gson's TypeToken under the obfuscated name the account code uses
 * (new a_2<T>(){}.e() = getType()): it captures the type argument of its anonymous subclass.
 */
public abstract class a_2<T> {
    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type e() {
        return type;
    }
}
