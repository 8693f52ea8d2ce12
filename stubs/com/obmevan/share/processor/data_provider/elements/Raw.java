// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Raw extends Element {

    private String _json;

    public Raw(String json) {
        _json = json;
    }
}
