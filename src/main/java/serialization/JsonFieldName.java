package serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key a field is written and read under, as Gson's SerializedName names it. A Gson built
 * with {@link #NAMING} reads it; a field without it keeps its Java name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonFieldName {
    String value();

    FieldNamingStrategy NAMING = field -> {
        JsonFieldName name = field.getAnnotation(JsonFieldName.class);
        return name != null ? name.value() : FieldNamingPolicy.IDENTITY.translateName(field);
    };
}
