package com.evvelix.mlbluetoothsdk.utility;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a licence date given as epoch seconds, e.g. "Exp": 1893456000 is 2030-01-01 UTC.
 */
public class EpochDateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return new Date(json.getAsLong() * 1000L);
        } catch (RuntimeException e) {
            throw new JsonParseException("Not an epoch date: " + json, e);
        }
    }
}
