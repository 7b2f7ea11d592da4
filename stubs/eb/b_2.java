package eb;

/**
 * Stand-in for Play Games' AnnotatedData as the SDK names it (obfuscated eb.b_2): a loaded value
 * (a() = get()) and whether it came from a stale cache (b() = isStale()).
 */
public class b_2<T> {

    private final T data;
    private final boolean stale;

    b_2(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T a() {
        return data;
    }

    public boolean b() {
        return stale;
    }
}
