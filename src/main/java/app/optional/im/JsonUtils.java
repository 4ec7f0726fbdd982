/*
 * Provides the single Gson that the converters and param readers share. It is built without
 * serializeNulls, so null fields are left out of the JSON it writes.
 */
package app.optional.im;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * The bridge's one Gson. Whole numbers read into a Map or Object come back as Long.
 */
public class JsonUtils {
    public static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
}
