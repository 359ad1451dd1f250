package com.atlassian.json.jsonorg;

/**
 * Stand-in of Atlassian's org.json repackaging for running the plug-in without Confluence: a JSON
 * source read by org.json.
 */
public class JSONTokener {

    final org.json.JSONTokener tokener;

    public JSONTokener(String source) {
        this.tokener = new org.json.JSONTokener(source);
    }
}
