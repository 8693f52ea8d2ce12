// Stand-in for the host program.
package com.obmevan.share.utils.interfaces;

public interface Callback<T> {

    void on(T value, Object... options);
}
