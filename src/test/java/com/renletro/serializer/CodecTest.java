/*
 * Registers NumberCodec, StringCodec and JsonValueSerializer in fastjson's SerializeConfig and
 * ParserConfig and checks the text they write and the values they read back. This includes
 * truncating decimals, reading numbers from quoted strings, keeping leading zeros, reading null
 * and throwing on int overflow.
 */
package com.renletro.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.renletro.support.JsonValueSerializer;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import springfox.documentation.spring.web.json.Json;

public class CodecTest {

    @Test
    public void codecsWriteThroughSerializeConfig() {
        SerializeConfig config = new SerializeConfig();
        config.put(Integer.class, NumberCodec.INSTANCE);
        config.put(Short.class, NumberCodec.INSTANCE);
        config.put(String.class, StringCodec.INSTANCE);
        // A Json value goes through JsonValueSerializer, so it is written as raw JSON instead of a
        // quoted string.
        config.put(Json.class, JsonValueSerializer.INSTANCE);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("i", 7);
        m.put("s", (short) 3);
        m.put("t", "a\"b");
        m.put("raw", new Json("{\"x\":[1,2]}"));
        assertEquals("{\"i\":7,\"s\":3,\"t\":\"a\\\"b\",\"raw\":{\"x\":[1,2]}}", JSON.toJSONString(m, config));
        // With WriteClassName, a Short is written with an S suffix so its type survives.
        assertEquals("[3S]", JSON.toJSONString(Arrays.asList((short) 3), config, SerializerFeature.WriteClassName));
    }

    @Test
    public void codecsReadThroughParserConfig() {
        ParserConfig config = new ParserConfig();
        config.putDeserializer(Integer.class, NumberCodec.INSTANCE);
        config.putDeserializer(AtomicInteger.class, NumberCodec.INSTANCE);
        config.putDeserializer(String.class, StringCodec.INSTANCE);
        config.putDeserializer(StringBuilder.class, StringCodec.INSTANCE);
        assertEquals(Integer.valueOf(12), JSON.parseObject("12", Integer.class, config));
        // The fraction is dropped toward zero: -2.7 becomes -2.
        assertEquals(Integer.valueOf(-2), JSON.parseObject("-2.7", Integer.class, config));
        // A quoted number is also accepted as an AtomicInteger.
        assertEquals(5, JSON.<AtomicInteger>parseObject("\"5\"", AtomicInteger.class, config).get());
        assertNull(JSON.parseObject("null", Integer.class, config));
        // A bare number read as a String keeps its leading zeros.
        assertEquals("0012", JSON.parseObject("0012", String.class, config));
        assertEquals("ab", JSON.parseObject("\"ab\"", StringBuilder.class, config).toString());
        try {
            // 99999999999 is beyond the int range, so parsing throws JSONException.
            JSON.parseObject("99999999999", Integer.class, config);
            fail();
        } catch (JSONException e) {
            assertTrue(e.getMessage().contains("int value overflow"));
        }
    }
}
