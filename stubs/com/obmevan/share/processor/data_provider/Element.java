// Stand-in for the host program.
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class Element {

    public enum TYPE { ASSET, AUDIO_FORMAT, VIDEO_FRAME }

    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ClassKeepingFactory()).create();

    private String _name;
    private String _id;

    public void setName(String name) {
        _name = name;
    }

    public void setID(String id) {
        _id = id;
    }

    public String getID() {
        return _id;
    }

    public StringMimeType to(String mime) {
        return new StringMimeType(mime, GSON.toJson(this, Element.class));
    }

    // --- JSON ----------------------------------------------------------------
    /** Writes every element as {"class": ..., "value": ...} so it reads back as the same class. */
    private static final class ClassKeepingFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            if (!Element.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            final TypeAdapter<JsonElement> json = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    JsonObject object = new JsonObject();
                    object.addProperty("class", value.getClass().getName());
                    object.add("value", delegate(value.getClass()).toJsonTree(value));
                    json.write(out, object);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonObject object = json.read(in).getAsJsonObject();
                    try {
                        return delegate(Class.forName(object.get("class").getAsString())).fromJsonTree(object.get("value"));
                    } catch (ClassNotFoundException ex) {
                        throw new IOException(ex);
                    }
                }

                @SuppressWarnings("unchecked")
                private TypeAdapter<T> delegate(Class<?> c) {
                    return (TypeAdapter<T>) gson.getDelegateAdapter(ClassKeepingFactory.this, TypeToken.get(c));
                }
            }.nullSafe();
        }
    }

    /** Turns an {@link ElementMap} into text and back. */
    public interface Serializer {

        Optional<StringMimeType> mapToString(ElementMap map);

        Optional<ElementMap> mapFromString(StringMimeType mime);

        final class Default implements Serializer {
            @Override
            public Optional<StringMimeType> mapToString(ElementMap map) {
                return Optional.of(new StringMimeType("application/json", GSON.toJson(map, ElementMap.class)));
            }

            @Override
            public Optional<ElementMap> mapFromString(StringMimeType mime) {
                return Optional.fromNullable(GSON.fromJson(mime.getText(), ElementMap.class));
            }
        }
    }

    public static final class Factory {
        public static Optional<Element> from(StringMimeType mime) {
            return Optional.fromNullable(GSON.fromJson(mime.getText(), Element.class));
        }
    }
}
