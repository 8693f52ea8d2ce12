// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.mediatool;

public final class ToolFactory {

    public static IMediaReader makeReader(String path) {
        return new IMediaReader(path);
    }
}
