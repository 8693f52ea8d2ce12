// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;
import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.IOException;
import java.util.List;

public class IMediaReader {

    private final FFmpegFrameGrabber _grabber;

    public IMediaReader(String path) {
        _grabber = new FFmpegFrameGrabber(path);
    }

    public void open() throws IOException {
        _grabber.start();
    }

    public IContainer getContainer() {
        // Lists no streams here; Xuggler's container lists the file's streams.
        return new IContainer(_grabber.getLengthInTime(), List.of());
    }

    public void close() throws IOException {
        _grabber.close();
    }
}
