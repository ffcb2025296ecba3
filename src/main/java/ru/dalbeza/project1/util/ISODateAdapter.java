package ru.dalbeza.project1.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson adapter for every Date in the server's JSON. Reading accepts the ISO-8601 forms DateParser
 * knows, with or without a fraction and a zone; writing gives "yyyy-MM-dd'T'HH:mm:ss" in UTC, the
 * form the server sends.
 */
public class ISODateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(format.format(src));
    }

    /**
     * JSON null and "" give null; any other text that is not an ISO-8601 date fails the parse.
     */
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        String value = json.getAsString();
        if (StringUtil.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return DateParser.parse(value);
        } catch (InvalidDateException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
    }
}
