package serialization;

import com.google.gson.FieldNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key a field is written and read under, as Gson's SerializedName names it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonFieldName {
    String value();

    /** Gson's field naming by this annotation, as Gson names a field by SerializedName. */
    FieldNamingStrategy NAMING = field -> {
        JsonFieldName name = field.getAnnotation(JsonFieldName.class);
        return name != null ? name.value() : field.getName();
    };
}
