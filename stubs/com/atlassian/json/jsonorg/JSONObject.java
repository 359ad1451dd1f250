package com.atlassian.json.jsonorg;

/**
 * Stand-in of Atlassian's org.json repackaging for running the plug-in without Confluence: hands every
 * call to an org.json object.
 */
public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this.json = new org.json.JSONObject();
    }

    public JSONObject(JSONTokener tokener) {
        try {
            this.json = new org.json.JSONObject(tokener.tokener);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public static String quote(String text) {
        return org.json.JSONObject.quote(text);
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String key, Object value) {
        try {
            json.put(key, unwrap(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        return value instanceof JSONArray ? ((JSONArray) value).json : value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
