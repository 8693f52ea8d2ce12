// Stand-in for the host program.
package com.obmevan.share.processor.event;

public class Event<T> {

    private final T _body;

    public Event(T body) {
        _body = body;
    }

    public T getBody() {
        return _body;
    }
}
