/*
 * Converts objects to and from JSON strings with one lenient Jackson ObjectMapper, configured in a
 * static block before any use. It also stores objects in an Android Bundle as JSON text under a
 * key and reads them back. Every conversion catches its exceptions and returns null on failure.
 */
package com.bratelor.anandaR.helper;

import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    private static ObjectMapper mapper;

    public static ObjectMapper getObjectMapper() {
        return mapper;
    }

    static {

        mapper = new ObjectMapper();
        // Accepts unquoted field names, single-quoted strings and unknown properties, so
        // {name:'x', extra:1} still binds to a class that has only a name field.
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static void addObjectToBundle(Bundle bundle,Object object,String key) {

        String value = toString(object);
        bundle.putString(key, value);
    }

    public static String toString(Object object) {

        String json = null;

        try {
            json =  mapper.writeValueAsString(object);
        } catch (Exception e) {

        }

        return json;
    }

    public static <T> T fromString(String value, Class<T> myClass) {
        T result = null;

        try {
            result = mapper.readValue(value, myClass);
        } catch (Exception e) {
        }

        return result;
    }


    public static <T> T fromString(String value, TypeReference<T> typeReference) {
        T result = null;

        try {
            result = mapper.readValue(value, typeReference);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * A missing key leaves value null; fromString catches any resulting exception, so the call
     * returns null instead of throwing.
     */
    public static <T> T getObjectFromBundle(Bundle bundle,String key,Class<T> myClass) {

        T myObject;
        String value = bundle.getString(key);
        myObject = fromString(value, myClass);
        return myObject;
    }
}
