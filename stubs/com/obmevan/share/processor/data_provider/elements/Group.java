// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;

public class Group extends Element {

    private List<Element> _elements;

    public static Group of(Element[] elements) {
        Group group = new Group();
        group._elements = Arrays.asList(elements);
        return group;
    }

    public Optional<Element> findElementByID(String id) {
        for (Element element : _elements) {
            if (id.equals(element.getID())) {
                return Optional.of(element);
            }
        }
        return Optional.absent();
    }
}
