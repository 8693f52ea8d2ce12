// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata extends Element {

    private Map<String, Object> _values = new LinkedHashMap<>();

    public Metadata() {
    }

    public Metadata(String key, Object value) {
        put(key, value);
    }

    public Metadata put(String key, Object value) {
        _values.put(key, value);
        return this;
    }
}
