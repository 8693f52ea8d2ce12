// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Primitive extends Element {

    private Object _value;

    public Primitive(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }

    public String asString() {
        return String.valueOf(_value);
    }
}
