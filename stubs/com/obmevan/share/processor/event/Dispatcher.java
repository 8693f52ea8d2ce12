// Stand-in for the host program.
package com.obmevan.share.processor.event;

public interface Dispatcher {

    void send(String event, Object body);
}
