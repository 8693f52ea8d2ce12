// Stand-in for the host program.
package com.obmevan.share.utils.json.parsing;

public class StringMimeType {

    private final String _mime;
    private final String _text;

    public StringMimeType(String mime, String text) {
        _mime = mime;
        _text = text;
    }

    public String getText() {
        return _text;
    }

    public boolean isValid() {
        return _text != null && !_text.isEmpty();
    }
}
