/*
 * Writes a springfox Json object into fastjson output as the raw text returned by value(), with no
 * quoting or escaping, so that text must already be valid JSON.
 */
package com.renletro.support;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements ObjectSerializer {
    public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();

    @Override
    public void write(JSONSerializer serializer
            , Object object
            , Object fieldName
            , Type fieldType
            , int features) {
        Json json = (Json) object;
        serializer.getWriter().write(json.value());
    }
}
