// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class VideoFrame extends Element {

    private int _width;
    private int _height;
    private int _fps;
    private String _sourceID;

    public VideoFrame setWidth(int width) {
        _width = width;
        return this;
    }

    public VideoFrame setHeight(int height) {
        _height = height;
        return this;
    }

    public VideoFrame setFPS(int fps) {
        _fps = fps;
        return this;
    }

    public VideoFrame setSourceID(String sourceID) {
        _sourceID = sourceID;
        return this;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public int getFPS() {
        return _fps;
    }
}
