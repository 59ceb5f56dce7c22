/*
 * Serialises and parses integer numbers for fastjson. write emits a Long as a long and every other
 * Number through intValue, adding a type suffix for Byte and Short when class names are written.
 * deserialze reads an int, float, null or any other token into an Integer, and wraps it for
 * AtomicInteger targets. INSTANCE is a shared instance.
 */
package com.renletro.serializer;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

public class NumberCodec implements ObjectSerializer, ObjectDeserializer {
    public static NumberCodec INSTANCE = new NumberCodec();

    @Override
    public void write(JSONSerializer serializer
            , Object object
            , Object fieldName
            , Type fieldType
            , int features) {
        SerializeWriter out = serializer.out;

        Number numberValue = (Number) object;
        // A null writes 0 when WriteNullNumberAsZero is enabled, and null otherwise.
        if (numberValue == null) {
            out.writeNull(SerializerFeature.WriteNullNumberAsZero);
            return;
        }

        if (object instanceof Long) {
            out.writeLong(numberValue.longValue());
        } else {
            out.writeInt(numberValue.intValue());
        }

        // With WriteClassName on, a Short of 5 writes 5S and a Byte of 5 writes 5B.
        if (out.isEnabled(SerializerFeature.WriteClassName)) {
            Class<?> clazz = numberValue.getClass();
            if (clazz == Byte.class) {
                out.write('B');
            } else if (clazz == Short.class) {
                out.write('S');
            }
        }
    }

    @Override
    public Object deserialze(DefaultJSONParser parser, Type clazz, Object fieldName) {
        JSONLexer lexer = parser.lexer;
        Integer intObj;
        if (lexer.token() == JSONToken.NULL) {
            lexer.nextToken(JSONToken.COMMA);
            return null;
        } else if (lexer.token() == JSONToken.LITERAL_INT) {
            try {
                // intValue throws NumberFormatException past the int range, and this is reported
                // as a JSONException that names the field.
                intObj = lexer.intValue();
            } catch (NumberFormatException e) {
                throw new JSONException("int value overflow, field : " + fieldName, e);
            }
            lexer.nextToken(JSONToken.COMMA);
        } else if (lexer.token() == JSONToken.LITERAL_FLOAT) {
            // A float is truncated toward zero, so 2.9 reads as 2 and -2.9 as -2.
            BigDecimal decimalValue = lexer.decimalValue();
            intObj = decimalValue.intValue();
            lexer.nextToken(JSONToken.COMMA);
        } else {
            // Any other token, such as the quoted string "12", is parsed whole and converted by
            // castToInt.
            intObj = TypeUtils.castToInt(parser.parse());
        }

        if (clazz == AtomicInteger.class) {
            return new AtomicInteger(intObj);
        }

        return intObj;
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }
}
