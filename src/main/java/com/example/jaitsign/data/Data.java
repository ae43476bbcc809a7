package com.example.jaitsign.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One row of a list (a patient, a record, a temp save): field name to value.
 */
public class Data implements Serializable {
    private HashMap<String, String> map = new HashMap<>();

    public String get(String key) {
        return map.get(key);
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public Data DeepCopy() {
        Data copy = new Data();
        copy.map = new HashMap<>(map);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Data && map.equals(((Data) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
