package com.renletro.json;

import com.alibaba.fastjson.JSONObject;

/**
 * A JSON object over a fastjson JSONObject. Nested objects come back as JsonObject views that
 * share the same map, so a change through a view shows in the whole document.
 */
public class JsonObject extends JsonValue {
    public final JSONObject map;

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(JSONObject map) {
        this.map = map;
    }

    public JsonObject getObject(String key) {
        JSONObject o = map.getJSONObject(key);
        return o == null ? null : new JsonObject(o);
    }

    public JsonObject put(String key, Object value) {
        map.put(key, value instanceof JsonObject ? ((JsonObject) value).map : value);
        return this;
    }

    /** The value, with a nested object as a JsonObject. */
    public Object get(String key) {
        Object v = map.get(key);
        return v instanceof JSONObject ? new JsonObject((JSONObject) v) : v;
    }

    public Integer getInt(String key) {
        return map.getInteger(key);
    }

    public String getString(String key) {
        return map.getString(key);
    }

    @Override
    public String toJsonString() {
        return map.toJSONString();
    }
}
