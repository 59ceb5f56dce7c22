package com.renletro.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A JSON value; objects are JsonObject. Backed by fastjson.
 */
public abstract class JsonValue {

    /** Parses a JSON object text; null or blank text gives an empty object. */
    public static JsonObject parse(String text) {
        JSONObject o = text == null || text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
        return new JsonObject(o == null ? new JSONObject() : o);
    }

    public abstract String toJsonString();
}
