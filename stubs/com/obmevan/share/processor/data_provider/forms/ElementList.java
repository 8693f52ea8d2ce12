// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;

public class ElementList extends Element {

    public enum MODE { SINGLE }

    private MODE _mode;
    private List<Element> _elements = new ArrayList<>();

    public ElementList(String name, MODE mode) {
        setName(name);
        _mode = mode;
    }

    public void add(Element element) {
        _elements.add(element);
    }
}
