/*
 * Both factory methods start from one shared builder, so the compact Gson and the pretty-printed
 * Gson differ only in indentation. Interface targets go through InterfaceImplFactory, which hands
 * over to Gson's adapter for the class it finds. String targets go through JsonTextStringAdapter
 * wrapped in nullSafe, so a JSON null is read and written as null.
 */
package io.quavomex.adapter.facade.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Creates the Gson instances used to read and write Cockpit JSON. An interface "I<Name>" is read
 * as the class "<Name>Impl", or else "<Name>", of the same package; a String target takes a JSON
 * object or array as its JSON text; dates are written in a form that reads back.
 */
public class GsonCockpit {

    /**
     * SimpleDateFormat pattern with milliseconds and an ISO offset (XXX writes Z or a form such as
     * +01:00), so a Date keeps its millisecond precision when it is written and parsed again.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static Gson createDefault() {
        return builder().create();
    }

    public static Gson createDefaultPrettyPrint() {
        return builder().setPrettyPrinting().create();
    }

    private static GsonBuilder builder() {
        return new GsonBuilder() //
                .registerTypeAdapterFactory(new InterfaceImplFactory()) //
                .registerTypeAdapter(String.class, new JsonTextStringAdapter().nullSafe()) //
                .setDateFormat(DATE_FORMAT);
    }

    private static class InterfaceImplFactory implements TypeAdapterFactory {

        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            String simpleName = rawType.getSimpleName();
            // Returning null lets Gson try its other factories; an interface such as
            // java.util.Iterator also passes this check, but its derived names are not found, so
            // it ends at the null below.
            if (!rawType.isInterface() || !simpleName.startsWith("I")) {
                return null;
            }
            // For IPROCESSProcessDescription in package p this gives
            // "p.PROCESSProcessDescription"; the loop tries "p.PROCESSProcessDescriptionImpl"
            // first and then that name.
            String baseName = rawType.getPackageName() + "." + simpleName.substring(1);
            for (String implName : new String[] { baseName + "Impl", baseName }) {
                try {
                    // Loading with the interface's own class loader finds classes placed beside
                    // it; initialize=true runs the class's static initialization.
                    Class<?> implClass = Class.forName(implName, true, rawType.getClassLoader());
                    // The candidate must implement the interface and must not itself be an
                    // interface, so a type that only matches by name is skipped.
                    if (rawType.isAssignableFrom(implClass) && !implClass.isInterface()) {
                        // Handing over to gson.getAdapter uses the class's normal adapter, so the
                        // value is created as the concrete class with its fields filled.
                        return (TypeAdapter<T>) gson.getAdapter(implClass);
                    }
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            // When neither name fits, null leaves the interface to Gson's other adapters.
            return null;
        }
    }

    private static class JsonTextStringAdapter extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
                // Parsing the whole object or array consumes it and returns compact JSON text, for
                // example {"a": 1} becomes {"a":1}.
                return JsonParser.parseReader(in).toString();
            }
            if (token == JsonToken.BOOLEAN) {
                // A boolean becomes "true" or "false"; nextString would throw on a boolean token.
                return Boolean.toString(in.nextBoolean());
            }
            // nextString also accepts numbers and returns their text, such as "42"; a null never
            // gets here because nullSafe handles it first.
            return in.nextString();
        }
    }
}
