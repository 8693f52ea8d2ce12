// Stand-in for the host program.
package com.obmevan.cattura_commons.vos.data_structures;

public interface RefCounted {

    void increment();

    void decrement();
}
