// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

public class ElementContainer extends Element {

    private Element _element;

    public ElementContainer(String name, Element element) {
        setName(name);
        _element = element;
    }
}
