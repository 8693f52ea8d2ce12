// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

import org.bytedeco.javacv.Frame;

/** A decoded picture. */
public record IVideoPicture(Frame frame) {
}
