// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.messages;

import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.List;
import java.util.Map;

public class OutputMessage {

    private final StringMimeType _element;
    private List<String> _tags;
    private Map<String, Object> _metadata;

    public OutputMessage(StringMimeType element) {
        _element = element;
    }

    public OutputMessage withTags(List<String> tags) {
        _tags = tags;
        return this;
    }

    public OutputMessage withMetadata(Map<String, Object> metadata) {
        _metadata = metadata;
        return this;
    }

    @Override
    public String toString() {
        return "OutputMessage{tags=" + _tags + ", metadata=" + _metadata + ", element=" + _element.getText() + "}";
    }
}
