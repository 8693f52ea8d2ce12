// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class AudioFormat extends Element {

    private int _sampleRate;

    public AudioFormat setSampleRate(int sampleRate) {
        _sampleRate = sampleRate;
        return this;
    }
}
