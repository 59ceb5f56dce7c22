/*
 * A Frame whose payload is a JSON document kept in root and encoded with charset. Overriding
 * getData and setData makes Frame's toBytes, calcChecksum and parse work on the serialized JSON
 * text. The document holds a "HEAD" object and a "BODY" value; getHead and put create them when
 * they are missing.
 */
package com.renletro.protocol;

import com.renletro.bluetooth.SrLog;
import com.renletro.json.JsonObject;
import com.renletro.json.JsonValue;

import java.io.UnsupportedEncodingException;

public class JsonFrame extends Frame{
    public String charset = "UTF-8";

    public JsonObject root;

    public JsonFrame(){
        this("UTF-8");
    }

    public JsonFrame(String charset){
        super();
        this.charset = charset;
        this.root = new JsonObject();
    }

    /**
     * An empty HEAD is created and stored when absent, so values later put on the returned object
     * end up in root.
     */
    public final JsonObject getHead(){
        JsonObject head = root.getObject("HEAD");
        if(head == null){
            head = new JsonObject();
            this.root.put("HEAD", head);
        }
        return head;
    }

    public Integer getCode(){
        return this.getHead().getInt("CODE");
    }

    /**
     * BODY is created as an object if it is missing. Putting into a BODY that exists but is not a
     * JsonObject throws.
     */
    public JsonFrame put(String key, Object value){
        JsonValue body = getBody();
        if(body == null){
            body = new JsonObject();
            setBody((JsonObject) body);
        }
        if(!(body instanceof JsonObject))
            throw new RuntimeException("不能将值设置到 JSONArray 对象");
        ((JsonObject) body).put(key, value);
        return this;
    }

    public JsonValue getBody() {
        return (JsonValue) root.get("BODY");
    }

    public JsonFrame setBody(JsonObject body) {
        root.put("BODY", body);
        return this;
    }

    @Override
    public Frame setData(byte... buffer) {
        try {
            // The whole of root is replaced. If the charset is unsupported, the error is logged
            // and root keeps its previous value.
            this.root = JsonValue.parse(new String(buffer, this.charset));
        }
        catch (UnsupportedEncodingException e) {
            SrLog.error("", e.getMessage());
        }
        return this;
    }

    @Override
    public byte[] getData(){
        try {
            // If encoding fails, an empty array is returned, so toBytes would then write a length
            // field of 2 with no payload.
            return root.toJsonString().getBytes(this.charset);
        }
        catch (UnsupportedEncodingException e) {
            SrLog.error("", e.getMessage());
        }
        return new byte[0];
    }
}
