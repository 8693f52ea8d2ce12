// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.concurrent.TimeUnit;

public class Timestamp extends Element {

    private long _value;
    private TimeUnit _unit;

    public Timestamp(long value, TimeUnit unit) {
        _value = value;
        _unit = unit;
    }
}
