// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Range extends Element {

    private int _min;
    private int _max;
    private int _value;

    public Range(int min, int max) {
        _min = min;
        _max = max;
        _value = min;
    }

    public Range setValue(int value) {
        _value = value;
        return this;
    }

    public int getValue() {
        return _value;
    }
}
