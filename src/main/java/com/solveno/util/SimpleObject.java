package com.solveno.util;

/** An immutable key/value pair, the row type handed to DB. */
public class SimpleObject implements DB.SimpleObject {
    private final String key;
    private final String value;

    public SimpleObject(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
