package com.atlassian.json.jsonorg;

import java.util.Map;

/**
 * Stand-in of Atlassian's org.json repackaging for running the plug-in without Confluence: hands every
 * call to an org.json array.
 */
public class JSONArray {

    final org.json.JSONArray json = new org.json.JSONArray();

    public JSONArray put(Map<?, ?> value) {
        try {
            json.put(value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
