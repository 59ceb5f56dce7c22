/*
 * Writes and reads String values for fastjson, and also builds StringBuffer and StringBuilder
 * targets. write passes the string to writeString, which writes a null as "" when
 * WriteNullStringAsEmpty is enabled. deserialze turns a string literal into the requested type
 * directly and any other JSON value into its toString text, and readStringValue does the same for
 * plain String targets.
 */
package com.renletro.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Type;

public class StringCodec implements ObjectSerializer, ObjectDeserializer {
    public static StringCodec INSTANCE = new StringCodec();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        String strVal = (String) object;
        this.writeString(serializer, strVal);
    }

    public void writeString(JSONSerializer serializer, String value) {
        SerializeWriter out = serializer.out;

        if (value == null) {
            out.writeNull(SerializerFeature.WriteNullStringAsEmpty);
            return;
        }

        out.writeString(value);
    }

    @Override
    public Object deserialze(DefaultJSONParser parser, Type clazz, Object fieldName) {
        // For a StringBuffer target a string literal is taken as it stands, and anything else is
        // parsed and turned into text. So the number 12 becomes a buffer holding "12", and a JSON
        // null returns null.
        if (clazz == StringBuffer.class) {
            JSONLexer lexer = parser.lexer;
            if (lexer.token() == JSONToken.LITERAL_STRING) {
                String val = lexer.stringVal();
                lexer.nextToken(JSONToken.COMMA);
                return new StringBuffer(val);
            }

            Object value = parser.parse();
            if (value == null) {
                return null;
            }
            return new StringBuffer(value.toString());
        }

        // Same steps as the StringBuffer branch, building a StringBuilder instead.
        if (clazz == StringBuilder.class) {
            JSONLexer lexer = parser.lexer;
            if (lexer.token() == JSONToken.LITERAL_STRING) {
                String val = lexer.stringVal();
                lexer.nextToken(JSONToken.COMMA);
                return new StringBuilder(val);
            }

            Object value = parser.parse();
            if (value == null) {
                return null;
            }
            return new StringBuilder(value.toString());
        }

        return readStringValue(parser);
    }

    public static Object readStringValue(DefaultJSONParser parser) {
        Object value;
        JSONLexer lexer = parser.getLexer();

        // An integer literal keeps its source digits through numberString, so 12345678901234567890
        // comes back as that text without passing through a long.
        if (lexer.token() == JSONToken.LITERAL_STRING) {
            value = lexer.stringVal();
            lexer.nextToken(JSONToken.COMMA);
        } else if (lexer.token() == JSONToken.LITERAL_INT) {
            value = lexer.numberString();
            lexer.nextToken(JSONToken.COMMA);
        } else {
            value = parser.parse();
            if (value == null) {
                return null;
            }
            value = value.toString();
        }

        return value;
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }

}
