// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

import java.util.List;

/** A media file: its duration in microseconds and the coders of its streams. */
public record IContainer(long getDuration, List<IStreamCoder> streamCoders) {
}
