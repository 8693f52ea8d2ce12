// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

public class TextElement extends Element {

    public enum FORMAT { TEXT }

    private String _value;
    private FORMAT _format;

    public TextElement(String name, String value, FORMAT format) {
        setName(name);
        _value = value;
        _format = format;
    }
}
