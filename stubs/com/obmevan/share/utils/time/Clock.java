// Stand-in for the host program.
package com.obmevan.share.utils.time;

public interface Clock {

    interface Pausable extends Clock {
    }
}
